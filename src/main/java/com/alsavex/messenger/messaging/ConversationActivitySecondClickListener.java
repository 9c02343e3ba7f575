package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the activity's onImageClicked.
 */
final class ConversationActivitySecondClickListener
  implements View.OnClickListener
{
  private final ConversationActivity activity;

  private ConversationActivitySecondClickListener(ConversationActivity activity)
  {
    this.activity = activity;
  }

  public static View.OnClickListener create(ConversationActivity activity)
  {
    return new ConversationActivitySecondClickListener(activity);
  }

  @Override
  public void onClick(View view)
  {
    this.activity.onImageClicked(view);
  }
}
