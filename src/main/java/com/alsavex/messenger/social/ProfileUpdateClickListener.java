/*
 * Click listener that forwards each click and its view to ProfileUpdateView.onCameraPickClicked.
 * Instances come only from create, because the constructor is private.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class ProfileUpdateClickListener implements View.OnClickListener {

   private final ProfileUpdateView profileUpdateView;

   private ProfileUpdateClickListener(ProfileUpdateView profileUpdateView) {
      this.profileUpdateView = profileUpdateView;
   }

   public static View.OnClickListener create(ProfileUpdateView profileUpdateView) {
      return new ProfileUpdateClickListener(profileUpdateView);
   }

   @Override
   public void onClick(View v) {
      profileUpdateView.onCameraPickClicked(v);
   }
}
