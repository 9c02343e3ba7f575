/*
 * Binds ContactItem wrappers to ContactListItemView rows and reuses a recycled row when one is
 * passed in.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.messenger.R;
import com.alsavex.messenger.messaging.ContactListItemView;

import java.util.List;

/**
 * Contacts for a ListView or an AutoCompleteTextView (filtered by the start of a word of the name).
 * With a listener, each row shows a delete button that reports the row's contact.
 */
public class ContactListAdapter extends ArrayAdapter<ContactListAdapter.ContactItem> {

    public interface OnContactClickListener {
        void onContactClicked(ContactItem item);
    }

    /**
     * Wraps a contact so that the adapter's text for it is the display name.
     */
    public static class ContactItem {
        public final ContactsInfo contact;

        public ContactItem(ContactsInfo contact) {
            this.contact = contact;
        }

        @Override
        public String toString() {
            // ArrayAdapter's built-in filter matches against toString(), so autocomplete
            // suggestions match on displayName.
            return contact.displayName;
        }
    }

    private final OnContactClickListener listener;

    public ContactListAdapter(Context context, List<ContactItem> items, OnContactClickListener listener) {
        // Passes resource id 0 because getView inflates its own row layout and never uses the base
        // class layout.
        super(context, 0, items);
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Casts a recycled convertView without checking it, so the row layout's root must be a
        // ContactListItemView.
        ContactListItemView view = convertView != null ? (ContactListItemView) convertView
                : (ContactListItemView) LayoutInflater.from(getContext())
                        .inflate(R.layout.messaging_contact_list_item_view_row, parent, false);
        final ContactItem item = getItem(position);
        // The delete flag is true only when a listener exists. The lambda captures this position's
        // item, so a reused row reports the contact it was last bound to.
        view.bindWithDelete(item.contact, listener != null, v -> listener.onContactClicked(item));
        return view;
    }
}
