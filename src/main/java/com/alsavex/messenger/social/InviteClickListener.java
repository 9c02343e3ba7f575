/*
 * Click listener that passes each click, with its view, to InviteContactActivity.onInviteClick.
 * Instances come only from create, because the constructor is private.
 */
package com.alsavex.messenger.social;

import android.view.View;

final class InviteClickListener implements View.OnClickListener {

   private final InviteContactActivity inviteContactActivity;

   private InviteClickListener(InviteContactActivity inviteContactActivity) {
      this.inviteContactActivity = inviteContactActivity;
   }

   public static View.OnClickListener create(InviteContactActivity inviteContactActivity) {
      return new InviteClickListener(inviteContactActivity);
   }

   @Override
   public void onClick(View v) {
      inviteContactActivity.onInviteClick(v);
   }
}
