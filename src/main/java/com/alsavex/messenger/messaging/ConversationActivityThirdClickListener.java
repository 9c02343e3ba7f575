package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the ConversationActivity it was created for.
 */
final class ConversationActivityThirdClickListener
  implements View.OnClickListener
{
  private final ConversationActivity activity;

  private ConversationActivityThirdClickListener(ConversationActivity paramConversationActivity)
  {
    this.activity = paramConversationActivity;
  }

  public static View.OnClickListener create(ConversationActivity activity)
  {
    return new ConversationActivityThirdClickListener(activity);
  }

  @Override
  public void onClick(View paramView)
  {
    this.activity.onCameraClicked(paramView);
  }
}
