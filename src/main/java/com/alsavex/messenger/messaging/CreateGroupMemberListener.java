/*
 * Contact-click listener for the selected-members list: a click removes that contact from the
 * CreateGroupView's selection, which also returns it to the available contacts and updates the
 * create button.
 */
package com.alsavex.messenger.messaging;

import com.alsavex.messenger.widgets.ContactListAdapter;

final class CreateGroupMemberListener implements ContactListAdapter.OnContactClickListener {

    private final CreateGroupView createGroupView;

    private CreateGroupMemberListener(final CreateGroupView createGroupView) {
        this.createGroupView = createGroupView;
    }

    public static ContactListAdapter.OnContactClickListener create(
            final CreateGroupView createGroupView) {
        return new CreateGroupMemberListener(createGroupView);
    }

    @Override
    public void onContactClicked(ContactListAdapter.ContactItem item) {
        createGroupView.removeSelectedContact(item);
    }
}
