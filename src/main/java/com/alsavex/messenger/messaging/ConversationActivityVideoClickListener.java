/*
 * Turns a ConversationActivity into a View.OnClickListener: create() wraps the activity, and each
 * onClick passes the clicked view straight to its onVideoClicked.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the activity's onVideoClicked.
 */
final class ConversationActivityVideoClickListener
  implements View.OnClickListener
{
  private final ConversationActivity activity;

  private ConversationActivityVideoClickListener(ConversationActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Builds a new listener on every call, and callers see only the interface type.
   */
  public static View.OnClickListener create(ConversationActivity activity)
  {
    return new ConversationActivityVideoClickListener(activity);
  }

  @Override
  public void onClick(View view)
  {
    this.activity.onVideoClicked(view);
  }
}
