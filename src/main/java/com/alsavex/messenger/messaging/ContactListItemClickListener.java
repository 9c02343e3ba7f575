/*
 * Click listener that forwards each click to the invite dialog of the ContactListItemView it
 * wraps.
 */
package com.alsavex.messenger.messaging;

import android.view.View;

final class ContactListItemClickListener
  implements View.OnClickListener
{
  private final ContactListItemView itemView;

  private ContactListItemClickListener(ContactListItemView itemView)
  {
    this.itemView = itemView;
  }

  public static View.OnClickListener create(ContactListItemView view)
  {
    return new ContactListItemClickListener(view);
  }

  @Override
  public void onClick(View view)
  {
    // The clicked view is passed through unchanged.
    this.itemView.showInviteDialog(view);
  }
}
