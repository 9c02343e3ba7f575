/*
 * Builds the create-group screen inside a parent view and keeps two contact lists in step:
 * registered contacts load in the background into the autocomplete, picking one moves it into the
 * selected list, and clicking a selected one moves it back. The create button, and the
 * keep-history box when that feature is enabled, show only while the group name is non-empty.
 * Creating collects the selected members' communication ids plus the user's own, submits a
 * CreateGroupTask and finishes the hosting activity, so the parent's context must be a
 * CreateGroupActivity.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.R;
import com.alsavex.messenger.rx.CreateGroupTask;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.widgets.ContactListAdapter;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.List;

public class CreateGroupView {

    private static final String TAG = CreateGroupView.class.getSimpleName();

    private Context context;
    private EditText groupNameInput;
    private AutoCompleteTextView addMemberInput;
    private ListView selectedMembersList;
    private Button createButton;
    private CheckBox keepHistoryCheckBox;
    /**
     * Null until the background contact load finishes; selection can only happen after that,
     * because the autocomplete has no adapter before then, so addSelectedContact and
     * removeSelectedContact never see it null.
     */
    private ContactListAdapter availableContactsAdapter;
    private ContactListAdapter selectedMembersAdapter;
    private ContactsInfoStore contactsStore;

    public CreateGroupView(ViewGroup parent) {
        context = parent.getContext();
        // With attachToRoot true, inflate returns parent itself, so the lookups below search the
        // whole parent.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.messaging_create_group_view, parent, true);
        groupNameInput = (EditText) view.findViewById(R.id.group_name);
        addMemberInput = (AutoCompleteTextView) view.findViewById(R.id.add_member);
        selectedMembersList = (ListView) view.findViewById(R.id.selected_members);
        createButton = (Button) view.findViewById(R.id.action_create_group);
        keepHistoryCheckBox = (CheckBox) view.findViewById(R.id.keep_history);
        // Suggestions appear after a single typed character.
        addMemberInput.setThreshold(1);
        Analytics.getTracker().trackScreen("Messenger", "NewGroupActivity");

        // Sets the state for the empty name before any text listener exists.
        updateCreateButtonState();
        // Set listeners
        groupNameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log2.info(TAG, "Group name changed");
                updateCreateButtonState();
            }
        });
        contactsStore = ContactsInfoStore.getInstance(context);
        addMemberInput.setHint("Getting contacts list ...");
        // Contact loading runs off the main thread; the hint shows it is in progress until
        // onPostExecute replaces it and installs the adapter.
        new AsyncTask<Void, Void, List<ContactListAdapter.ContactItem>>() {
            @Override
            protected List<ContactListAdapter.ContactItem> doInBackground(Void... voids) {
                Log2.info(TAG, "Getting registered contacts");
                List<ContactListAdapter.ContactItem> contactsList = new ArrayList<>();
                // Get the registered contacts
                QueryEnumerator contactsEnum = contactsStore.getQueryEnumeratorForView(
                        "kRegisteredContactsView", false);
                while (contactsEnum.hasNext()) {
                    QueryRow row = contactsEnum.next();
                    // Row keys of the registered-contacts view are contact ids; each full record
                    // is then fetched from the store.
                    String contactId = (String) row.getKey();
                    ContactsInfo contact = contactsStore.get(contactId);
                    contactsList.add(new ContactListAdapter.ContactItem(contact));
                }
                return contactsList;
            }

            @Override
            protected void onPostExecute(List<ContactListAdapter.ContactItem> allContacts) {
                super.onPostExecute(allContacts);
                addMemberInput.setHint("Add member");
                availableContactsAdapter = new ContactListAdapter(context, allContacts, null);
                addMemberInput.setAdapter(availableContactsAdapter);
            }
        }.execute();
        addMemberInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ContactListAdapter.ContactItem selectedItem =
                        (ContactListAdapter.ContactItem) adapterView.getItemAtPosition(i);
                // Clears the typed filter text before moving the chosen contact out of the
                // suggestions.
                addMemberInput.getText().clear();
                addSelectedContact(selectedItem);
            }
        });
        selectedMembersAdapter = new ContactListAdapter(
                context, new ArrayList<ContactListAdapter.ContactItem>(),
                CreateGroupMemberListener.create(this));
        selectedMembersList.setAdapter(selectedMembersAdapter);

        createButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                List<String> contacts = new ArrayList<>();
                for (int i = 0; i < selectedMembersAdapter.getCount(); i++) {
                    ContactListAdapter.ContactItem item = selectedMembersAdapter.getItem(i);
                    // Members without a communication id are skipped; the user's own id is always
                    // added last, so even with no members selected the list holds one entry.
                    if (item.contact.communicationId != null) {
                        Log2.d(TAG, "Adding to group. Name: " + item.contact.displayName);
                        contacts.add(item.contact.communicationId);
                    }
                }
                contacts.add(SelfInfoStore.getSelfCommunicationId(context));
                // Dispatch a message to create group
                TaskExecutor.submitTask(new CreateGroupTask(groupNameInput.getText().toString(),
                        contacts, keepHistoryCheckBox.isChecked()));
                // Close the activity
                ((CreateGroupActivity)context).finish();
            }
        });
    }

    /**
     * INVISIBLE keeps the button's space in the layout while the name is empty, whereas the
     * checkbox collapses with GONE.
     */
    private void updateCreateButtonState() {
        if (groupNameInput.getText().length() > 0) {
            createButton.setVisibility(View.VISIBLE);
            if (Analytics.isKeepHistoryEnabled()) {
                keepHistoryCheckBox.setVisibility(View.VISIBLE);
            } else {
                keepHistoryCheckBox.setVisibility(View.GONE);
            }
        } else {
            createButton.setVisibility(View.INVISIBLE);
            keepHistoryCheckBox.setVisibility(View.GONE);
        }
    }

    /**
     * Moves a contact from the available suggestions to the selected list; the reverse is
     * removeSelectedContact, reached through CreateGroupMemberListener.
     */
    private void addSelectedContact(ContactListAdapter.ContactItem item) {
        Log2.info(TAG, "Selected contact " + item);
        selectedMembersAdapter.add(item);
        availableContactsAdapter.remove(item);
        updateCreateButtonState();
    }

    final void removeSelectedContact(ContactListAdapter.ContactItem item) {
        Log2.info(TAG, "Removed contact " + item);
        selectedMembersAdapter.remove(item);
        availableContactsAdapter.add(item);
        updateCreateButtonState();
    }
}
