/*
 * Click listener that forwards each click and its view to ProfileUpdateView.onResetPhotoClicked.
 * It holds no state besides that view, and instances are built through create.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class ProfileUpdateActionClickListener implements View.OnClickListener {

   private final ProfileUpdateView profileUpdateView;

   private ProfileUpdateActionClickListener(ProfileUpdateView profileUpdateView) {
      this.profileUpdateView = profileUpdateView;
   }

   public static View.OnClickListener create(ProfileUpdateView profileUpdateView) {
      return new ProfileUpdateActionClickListener(profileUpdateView);
   }

   @Override
   public void onClick(View v) {
      profileUpdateView.onResetPhotoClicked(v);
   }
}
