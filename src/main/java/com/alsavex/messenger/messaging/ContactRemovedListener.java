/*
 * Adapter callback that hands a clicked contact back to AddToGroupView.removeContact, so that
 * removing a selected contact returns it to the suggestions.
 */
package com.alsavex.messenger.messaging;

import com.alsavex.messenger.widgets.ContactListAdapter;

final class ContactRemovedListener
  implements ContactListAdapter.OnContactClickListener
{
  private final AddToGroupView addToGroupView;

  private ContactRemovedListener(AddToGroupView addToGroupView)
  {
    this.addToGroupView = addToGroupView;
  }

  public static ContactListAdapter.OnContactClickListener create(AddToGroupView addToGroupView)
  {
    return new ContactRemovedListener(addToGroupView);
  }

  @Override
  public void onContactClicked(ContactListAdapter.ContactItem contactItem)
  {
    // This is the only link between the selected-contacts adapter and the view's shared adapter
    // state.
    this.addToGroupView.removeContact(contactItem);
  }
}
