/*
 * Turns a ConversationActivity into a View.OnClickListener: create() wraps the activity, and each
 * onClick passes the clicked view straight to its onImageClicked.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the activity's onImageClicked.
 */
final class ConversationActivityImageClickListener
  implements View.OnClickListener
{
  private final ConversationActivity activity;

  private ConversationActivityImageClickListener(ConversationActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Builds a new listener on every call, and callers see only the interface type.
   */
  public static View.OnClickListener create(ConversationActivity activity)
  {
    return new ConversationActivityImageClickListener(activity);
  }

  @Override
  public void onClick(View view)
  {
    this.activity.onImageClicked(view);
  }
}
