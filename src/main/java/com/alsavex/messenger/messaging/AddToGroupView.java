/*
 * Lets the user view a group and, if they are its admin, add contacts to it. The constructor
 * inflates the layout into the parent, shows the group name, and starts a background load of the
 * current member names. For the admin, a second background task fills the autocomplete with
 * registered contacts who are not yet members. Picking a suggestion moves it from availableAdapter
 * to selectedAdapter, and the removal listener moves it back. The button sends the selected ids to
 * an AddToGroupTask and closes the activity. Other users see only the name and the member list.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.R;
import com.alsavex.messenger.rx.AddToGroupTask;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.widgets.ContactListAdapter;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.List;

public class AddToGroupView
{
  private static final String TAG = AddToGroupView.class.getSimpleName();
  private Context context;
  private ContactListAdapter availableAdapter;
  private ContactListAdapter selectedAdapter;
  private TextView groupNameView;
  private AutoCompleteTextView memberInput;
  private ListView selectedMembersList;
  private ListView currentMembersList;
  private Button createGroupButton;
  private View selectedMembersContainer;
  private ContactsInfoStore contactsStore;
  private String groupId;

  public AddToGroupView(ViewGroup parentView, String groupId)
  {
    context = parentView.getContext();

    LayoutInflater layoutInflater = LayoutInflater.from(parentView.getContext());
    // With attachToRoot true, inflate returns the parent itself, so each findViewById below
    // searches the whole parent hierarchy.
    View view = layoutInflater.inflate(R.layout.messaging_add_to_group_view, parentView, true);
    groupNameView = (TextView)view.findViewById(R.id.group_name);
    this.groupId = groupId;
    memberInput = (AutoCompleteTextView)view.findViewById(R.id.add_member);
    selectedMembersList = (ListView)view.findViewById(R.id.selected_members);
    createGroupButton = (Button)view.findViewById(R.id.action_create_group);
    currentMembersList = (ListView)view.findViewById(R.id.current_members);
    selectedMembersContainer = view.findViewById(R.id.selected_members_container);

    // A threshold of 1 shows suggestions as soon as one character is typed.
    memberInput.setThreshold(1);

    // The groupId must name a stored group: displayName, admin and members are read below without
    // null checks.
    final GroupInfo groupInfo = GroupInfoStore.getInstance(context).get(this.groupId);
    groupNameView.setText(groupInfo.displayName);
    contactsStore = ContactsInfoStore.getInstance(context);
    // The member list loads for every user, whether or not the admin branch below runs.
    new GroupMembersLoader(groupInfo).execute(new Void[0]);

    // Only the group admin may add new members
    if (groupInfo.admin.equals(SelfInfoStore.getSelfCommunicationId(context)))
    {
      // This placeholder hint stays until showContacts swaps in "Add member" once the contacts
      // have loaded.
      memberInput.setHint("Getting contacts list ...");

      // This is a raw AsyncTask. doInBackground hands off to the typed loader on a worker thread,
      // and onPostExecute calls showContacts on the UI thread.
      new AsyncTask()
      {
        protected List<ContactListAdapter.ContactItem> loadRegisteredContacts(Void[] params)
        {
          Log2.info(AddToGroupView.TAG, "Getting registered contacts");
          ArrayList contacts = new ArrayList();
          // Each row key of the registered-contacts view is used as the id for a full contact
          // lookup. Anyone whose communicationId is already in the group is skipped, so only
          // non-members are offered.
          QueryEnumerator queryEnumerator = contactsStore.getQueryEnumeratorForView("kRegisteredContactsView", false);
          while (queryEnumerator.hasNext())
          {
            QueryRow row = queryEnumerator.next();
            ContactsInfo contactsInfo = contactsStore.get((String)row.getKey());
            if (!groupInfo.members.contains(contactsInfo.communicationId))
              contacts.add(new ContactListAdapter.ContactItem(contactsInfo));
          }
          return contacts;
        }

        protected void showContacts(List<ContactListAdapter.ContactItem> contacts)
        {
          super.onPostExecute(contacts);
          memberInput.setHint("Add member");
          // availableAdapter is set only here. selectContact and removeContact use it, and they
          // are reached only after a suggestion from this adapter has been picked.
          availableAdapter = new ContactListAdapter(context, contacts, null);
          memberInput.setAdapter(availableAdapter);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
          return loadRegisteredContacts((Void[])params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
          showContacts((List)result);
        }
      }
      .execute(new Void[0]);
      memberInput.setOnItemClickListener(new AdapterView.OnItemClickListener()
      {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
          ContactListAdapter.ContactItem selectedContact = (ContactListAdapter.ContactItem)parent.getItemAtPosition(position);
          // The typed text is cleared so the field is empty for the next search once the pick is
          // moved to the selected list.
          memberInput.getText().clear();
          selectContact(selectedContact);
        }
      });

      // The selected list starts empty. Its listener sends clicks on selected entries to
      // removeContact.
      selectedAdapter = new ContactListAdapter(context, new ArrayList(), ContactRemovedListener.create(this));
      selectedMembersList.setAdapter(selectedAdapter);

      createGroupButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          List newMembers = new ArrayList();
          // Only entries with a non-null communicationId are sent. For example, three selected
          // contacts with one null id produce a list of two ids.
          for (int i = 0; i < selectedAdapter.getCount(); i++)
          {
            ContactListAdapter.ContactItem member = selectedAdapter.getItem(i);
            if (member.contact.communicationId != null)
            {
              Log2.debug(TAG, "Adding to group. Name: " + member.contact.displayName);
              newMembers.add(member.contact.communicationId);
            }
          }
          // The task is queued and the activity closes at once, without waiting for the result.
          // The context must be an AddGroupMembersActivity, or the cast fails.
          TaskExecutor.submitTask(new AddToGroupTask(groupId, newMembers));
          ((AddGroupMembersActivity)context).finish();
        }
      });
      // Nothing is selected yet, so this hides the selection area and the button.
      updateViewVisibility();
    }
    else
    {
      // Non-admins get no input, no selection list and no button.
      createGroupButton.setVisibility(View.GONE);
      memberInput.setVisibility(View.GONE);
      selectedMembersContainer.setVisibility(View.GONE);
    }
  }

  /**
   * When nothing is selected, the container is removed from layout (GONE) but the button keeps its
   * space (INVISIBLE). Both show once at least one contact is selected.
   */
  private void updateViewVisibility()
  {
    if (selectedAdapter.getCount() > 0)
    {
      createGroupButton.setVisibility(View.VISIBLE);
      selectedMembersContainer.setVisibility(View.VISIBLE);
    }
    else
    {
      selectedMembersContainer.setVisibility(View.GONE);
      createGroupButton.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Moves a contact from the suggestions to the selection. This keeps the two adapters disjoint,
   * so a contact cannot be picked twice.
   */
  private void selectContact(ContactListAdapter.ContactItem contactItem)
  {
    Log2.info(TAG, "Selected contact " + contactItem);
    selectedAdapter.add(contactItem);
    availableAdapter.remove(contactItem);
    updateViewVisibility();
  }

  /**
   * The reverse of selectContact: the contact goes back into the suggestions. It is
   * package-private so that ContactRemovedListener can call it.
   */
  final void removeContact(ContactListAdapter.ContactItem contactItem)
  {
    Log2.info(TAG, "Removed contact " + contactItem);
    selectedAdapter.remove(contactItem);
    availableAdapter.add(contactItem);
    updateViewVisibility();
  }

  /**
   * Builds the display names of the current members off the UI thread, then binds them to
   * currentMembersList.
   */
  private class GroupMembersLoader extends AsyncTask
  {
    private GroupInfo group;

    private GroupMembersLoader(GroupInfo group)
    {
      this.group = group;
    }

    protected List<String> loadMemberNames(Void[] params)
    {
      List names = new ArrayList();
      int unknown = 0;
      for (String communicationId : group.members)
      {
        // The local user is shown as "You" rather than looked up as a contact.
        if (communicationId.equals(SelfInfoStore.getSelfCommunicationId(context)))
        {
          names.add("You");
          continue;
        }
        ContactsInfo contactInfo = ContactsInfoStore.getInstance(context).getContactInfoForCommunicationId(communicationId);
        if (contactInfo != null)
        {
          names.add(contactInfo.displayName);
        }
        else
        {
          // Members with no contact record are counted but not named. They are summed into a
          // single trailing line.
          unknown++;
        }
      }
      // One unknown member gives "+ 1 unknown member" and three give "+3 unknown members". With
      // zero, no line is added.
      if (unknown == 1){
        names.add("+ " + unknown + " unknown member");
      }
      else if (unknown > 1){
        names.add("+" + unknown + " unknown members");
      }
      return names;
    }

    protected void showMemberNames(List<String> names)
    {
      super.onPostExecute(names);
      currentMembersList.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected Object doInBackground(Object[] params)
    {
      return loadMemberNames((Void[])params);
    }

    @Override
    protected void onPostExecute(Object result)
    {
      showMemberNames((List)result);
    }
  }
}
