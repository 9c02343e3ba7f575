/*
 * Click listener that sends each click to the cancel handler of the MediaItemConfirmationView it
 * wraps.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class MediaItemConfirmationClickListener
  implements View.OnClickListener
{
  private final MediaItemConfirmationView view;

  private MediaItemConfirmationClickListener(MediaItemConfirmationView view)
  {
    this.view = view;
  }

  public static View.OnClickListener create(MediaItemConfirmationView view)
  {
    return new MediaItemConfirmationClickListener(view);
  }

  @Override
  public void onClick(View view)
  {
    // The clicked view is passed to onCancelClicked unchanged.
    this.view.onCancelClicked(view);
  }
}
