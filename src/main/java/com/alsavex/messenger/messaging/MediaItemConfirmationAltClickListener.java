/*
 * Click listener that starts cropping on the MediaItemConfirmationView it wraps, passing the
 * clicked view along.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class MediaItemConfirmationAltClickListener
  implements View.OnClickListener
{
  private final MediaItemConfirmationView view;

  private MediaItemConfirmationAltClickListener(MediaItemConfirmationView view)
  {
    this.view = view;
  }

  public static View.OnClickListener create(MediaItemConfirmationView view)
  {
    return new MediaItemConfirmationAltClickListener(view);
  }

  @Override
  public void onClick(View view)
  {
    // This handler goes to startCropFromClick, while the other confirmation listener handles
    // cancel.
    this.view.startCropFromClick(view);
  }
}
