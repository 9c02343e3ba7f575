/*
 * Done callback for ProfileUpdateView that finishes the wrapped ProfileUpdateActivity with
 * success.
 */
package com.alsavex.messenger.messaging;

import com.alsavex.messenger.social.ProfileUpdateView;

final class ProfileUpdateListener
  implements ProfileUpdateView.OnDoneListener
{
  private final ProfileUpdateActivity activity;

  private ProfileUpdateListener(ProfileUpdateActivity activity)
  {
    this.activity = activity;
  }

  public static ProfileUpdateView.OnDoneListener create(ProfileUpdateActivity activity)
  {
    return new ProfileUpdateListener(activity);
  }

  @Override
  public void onDone()
  {
    // Each done event finishes the activity through finishWithSuccess.
    this.activity.finishWithSuccess();
  }
}
