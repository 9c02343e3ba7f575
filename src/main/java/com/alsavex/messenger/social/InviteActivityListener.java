/*
 * Forwards contact picker selection changes to InviteContactActivity so the activity can update
 * its bottom bar. Instances come only from create, because the constructor is private.
 */
package com.alsavex.messenger.social;

import com.alsavex.messenger.widgets.ContactPickerView;

final class InviteActivityListener implements ContactPickerView.OnContactSelectionListener {

   private final InviteContactActivity inviteContactActivity;

   private InviteActivityListener(InviteContactActivity inviteContactActivity) {
      this.inviteContactActivity = inviteContactActivity;
   }

   public static ContactPickerView.OnContactSelectionListener create(InviteContactActivity inviteContactActivity) {
      return new InviteActivityListener(inviteContactActivity);
   }

   @Override
   public void onContactSelectionChanged() {
      // Runs on every selection change and carries no detail about which contact changed.
      inviteContactActivity.updateBottomBarVisibility();
   }
}
