package com.alsavex.messenger.messaging;

import android.view.View;

/**
 * Sends each click on to the ContactListItemView it was created for.
 */
final class ContactListItemClickListener
  implements View.OnClickListener
{
  private final ContactListItemView itemView;

  private ContactListItemClickListener(ContactListItemView paramContactListItemView)
  {
    this.itemView = paramContactListItemView;
  }

  public static View.OnClickListener create(ContactListItemView view)
  {
    return new ContactListItemClickListener(view);
  }

  @Override
  public void onClick(View paramView)
  {
    this.itemView.showInviteDialog(paramView);
  }
}
