/*
 * Turns a ConversationActivity into a View.OnClickListener: create() wraps the activity, and each
 * onClick passes the clicked view straight to its onCameraClicked.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the ConversationActivity it was created for.
 */
final class ConversationActivityCameraClickListener
  implements View.OnClickListener
{
  private final ConversationActivity activity;

  private ConversationActivityCameraClickListener(ConversationActivity activity)
  {
    this.activity = activity;
  }

  /**
   * Builds a new listener on every call, and callers see only the interface type.
   */
  public static View.OnClickListener create(ConversationActivity activity)
  {
    return new ConversationActivityCameraClickListener(activity);
  }

  @Override
  public void onClick(View view)
  {
    this.activity.onCameraClicked(view);
  }
}
