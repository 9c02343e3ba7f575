/*
 * Click listener that forwards each click and its view to ProfileUpdateView.onGalleryPickClicked.
 * It holds only that view, and instances come only from create.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class ProfileUpdateSecondaryClickListener implements View.OnClickListener {

   private final ProfileUpdateView profileUpdateView;

   private ProfileUpdateSecondaryClickListener(ProfileUpdateView profileUpdateView) {
      this.profileUpdateView = profileUpdateView;
   }

   public static View.OnClickListener create(ProfileUpdateView profileUpdateView) {
      return new ProfileUpdateSecondaryClickListener(profileUpdateView);
   }

   @Override
   public void onClick(View v) {
      profileUpdateView.onGalleryPickClicked(v);
   }
}
