/*
 * Builds the flat list of rows a contact picker shows: for each requested type, a header followed
 * by its contact rows; then a no-contacts row if every section is empty; then an invite row unless
 * unregistered contacts were requested. loadItems reads conversations, groups and contacts from
 * their stores in the order of contactTypes, keeps the resulting sections and caches the built
 * list. filterItems later rebuilds from those same sections, so before loadItems a query finds
 * nothing. One shared set of communication IDs keeps an ID in only the earliest of the
 * conversation, group and registered sections. The static compare methods back the three
 * comparator classes.
 */
package com.alsavex.messenger.social;

import android.content.Context;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.messenger.messaging.Conversation;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ContactPickerDataProvider {

    private static final String LOG_TAG = ContactPickerDataProvider.class.getSimpleName();

    private GroupInfoStore groupInfoStore;
    private ContactsInfoStore contactsInfoStore;
    private Context context;
    /**
     * Decides which sections are built and in what order, and so also which section keeps a
     * contact that appears under several types.
     */
    private List<ContactPickerDisplayItem.ContactInfo.ContactType> contactTypes;
    private ConversationInfoStore conversationInfoStore;
    /**
     * Sections from loadItems, in contactTypes order; filterItems filters these instead of
     * querying the stores again.
     */
    private List<ContactSection> sections;
    /**
     * The list returned by loadItems, and by filterItems for an empty query; it starts empty.
     */
    private List<ContactPickerDisplayItem> cachedItems;

    public ContactPickerDataProvider(Context context, List<ContactPickerDisplayItem.ContactInfo.ContactType> contactTypes) {
        this.context = context;
        this.contactTypes = contactTypes;
        conversationInfoStore = ConversationInfoStore.getInstance(this.context);
        groupInfoStore = GroupInfoStore.getInstance(this.context);
        contactsInfoStore = ContactsInfoStore.getInstance(this.context);
        sections = new ArrayList<>();
        cachedItems = new ArrayList<>();
    }

    /**
     * Collects displayName from each selected contact in the same order; an empty selection gives
     * an empty list.
     */
    public static List<String> getDisplayNames(List<ContactPickerDisplayItem.ContactInfo> selectedContacts) {
        List<String> result = new ArrayList<>();
        for (ContactPickerDisplayItem.ContactInfo contact: selectedContacts) {
            result.add(contact.displayName);
        }
        return result;
    }

    /**
     * A fresh ID set is made on each call and filled as each type loads, so earlier types claim
     * shared IDs first.
     */
    public List<ContactPickerDisplayItem> loadItems() {
        HashSet<String> addedContacts = new HashSet<>();
        for (ContactPickerDisplayItem.ContactInfo.ContactType contactType: contactTypes) {
            sections.add(new ContactSection(contactType, loadContactsForType(contactType, addedContacts)));
        }

        cachedItems = buildItemList(sections);
        return cachedItems;
    }

    /**
     * A null or empty query returns the cached list itself. Otherwise each section is filtered and
     * the rows are rebuilt, so headers appear only for sections that still have matches.
     */
    public List<ContactPickerDisplayItem> filterItems(String filterQuery) {
        List<ContactPickerDisplayItem> result = cachedItems;
        if (filterQuery != null && !filterQuery.isEmpty()) {
            List<ContactSection> copy = new ArrayList<>();
            for (ContactSection section : sections) {
                copy.add(new ContactSection(section.contactType, filterContacts(filterQuery, section.contacts)));
            }
            result = buildItemList(copy);
        }
        return result;
    }

    private List<ContactPickerDisplayItem.ContactInfo> filterContacts(String filterQuery, List<ContactPickerDisplayItem.ContactInfo> contactsList) {

        List<ContactPickerDisplayItem.ContactInfo> result = new ArrayList<>();

        // Example: query "Jo" becomes " jo", which matches " mary jones" and " john" but not "
        // bojo", because the space must come right before the match.
        String lowercaseQuery =  " " + filterQuery.toLowerCase();

        for (ContactPickerDisplayItem.ContactInfo contact: contactsList) {

            //Prefixing space so that the query only matches at the start of a word in the name
            String lowercaseName = " " + contact.displayName.toLowerCase();

            if (lowercaseName.contains(lowercaseQuery)) {
                result.add(contact);
            }
        }

        return  result;
    }

    /**
     * Rows come from the given sections, but the invite decision reads the contactTypes field, so
     * filtered lists keep or drop the invite row the same way the full list does.
     */
    private List<ContactPickerDisplayItem> buildItemList(List<ContactSection> sections) {
        List<ContactPickerDisplayItem> result = new ArrayList<>();
        for (ContactSection section: sections) {
            result.addAll(buildSectionItems(section.contactType, section.contacts));
        }

        // No section had contacts, for example when a query matches nothing, so a single
        // no-contacts row stands in; the invite row may still follow it.
        if(result.size() == 0) {
            result.add(ContactPickerDisplayItem.ofNoContacts());
        }

        if(!contactTypes.contains(ContactPickerDisplayItem.ContactInfo.ContactType.UNREGISTERED_CONTACT)) {
            result.add(ContactPickerDisplayItem.ofInvite());
        }

        return result;
    }

    private List<ContactPickerDisplayItem> buildSectionItems(ContactPickerDisplayItem.ContactInfo.ContactType contactType, List<ContactPickerDisplayItem.ContactInfo> contacts) {
       List<ContactPickerDisplayItem> result = new ArrayList<>();
        // An empty section yields no rows at all, not even its header.
        if( contacts.size() > 0 ) {
                result.add(ContactPickerDisplayItem.ofSectionHeader(contactType));
                for (ContactPickerDisplayItem.ContactInfo contact: contacts) {
                    result.add(ContactPickerDisplayItem.ofContact(contact));
                }
        }
        return result;
    }

    /**
     * Registered contacts share the ID set. Unregistered contacts get null instead, so they are
     * neither checked against the set nor added to it. Any other type logs an error and returns
     * null.
     */
    private List<ContactPickerDisplayItem.ContactInfo> loadContactsForType(ContactPickerDisplayItem.ContactInfo.ContactType contactType, HashSet<String> addedContacts) {
        List<ContactPickerDisplayItem.ContactInfo> result = null;
        switch (contactType) {
            case CONVERSATION:
            {
                result = loadConversationContacts(addedContacts);

                break;
            }
            case GROUP:
            {
                result = loadGroupContacts(addedContacts);

                break;
            }
            case REGISTERED_CONTACT:
            {
                result = loadContactsFromView("kRegisteredContactsView", addedContacts);
                break;
            }

            case UNREGISTERED_CONTACT:
            {
                result = loadContactsFromView("kUnregisteredContactsView", null);
                break;
            }
            default:
                Log2.error(LOG_TAG, "Invalid contact type");
        }

        return result;
    }

    /**
     * Pending groups and IDs already taken are skipped before sorting, and only the kept
     * conversations record their IDs. Conversation rows get an empty third field and the last
     * activity summary as the final field.
     */
    private List<ContactPickerDisplayItem.ContactInfo> loadConversationContacts(HashSet<String> addedContacts) {

        List<Conversation> conversations = new ArrayList<>();

        for (ConversationInfo conversationInfo : conversationInfoStore.getAll()) {
            Conversation conversation = Conversation.getInstance(conversationInfo.communicationId);
            if (!conversation.isPendingGroup()) {
                if (!addedContacts.contains(conversation.getCommunicationId())) {
                    conversations.add(conversation);
                }
            }
        }

        // Sorts newest first. With seven candidates, subList(5, 7).clear() drops the two oldest
        // from the list in place.
        Collections.sort(conversations,  ConversationRecencyComparator.getInstance());
        // Keep only the five most recent conversations
        if(conversations.size() > 5) {
            conversations.subList(5, conversations.size()).clear();
        }

        List<ContactPickerDisplayItem.ContactInfo> result = new ArrayList<>();
        for (Conversation conversation: conversations) {
            result.add(new ContactPickerDisplayItem.ContactInfo(conversation.getCommunicationId(), conversation.getDisplayName(),
                    "", ContactPickerDisplayItem.ContactInfo.ContactType.CONVERSATION,
                    conversation.getLastActivitySummary()));
            addedContacts.add(conversation.getCommunicationId());
        }
        return result;
    }

    /**
     * Compares o2 to o1 so that later timestamps sort first: a timestamp of 200 comes before 100.
     */
    static int compareConversations(Conversation o1, Conversation o2) {
        return o2.getLastActivityTimestamp().compareTo(o1.getLastActivityTimestamp());
    }

    /**
     * Sorts groups by case-insensitive name, then adds each group not already taken and records
     * its ID. Both optional fields of a group row are null.
     */
    private List<ContactPickerDisplayItem.ContactInfo> loadGroupContacts(HashSet<String> addedContacts) {
        List<GroupInfo> groupInfoList = groupInfoStore.getAll();

        Collections.sort(groupInfoList, GroupNameComparator.getInstance());

        List<ContactPickerDisplayItem.ContactInfo> result = new ArrayList<>();
        for (GroupInfo record: groupInfoList) {
            if (!addedContacts.contains(record.communicationId)) {
                result.add(new ContactPickerDisplayItem.ContactInfo(record.communicationId, record.displayName, null, ContactPickerDisplayItem.ContactInfo.ContactType.GROUP, null));
                addedContacts.add(record.communicationId);
            }
        }

        return result;
    }

    /**
     * Lowercases both names so case does not affect the order: "alice" sorts before "Bob".
     */
    static int compareGroups(GroupInfo o1, GroupInfo o2) {
        return o1.displayName.toLowerCase().compareTo(o2.displayName.toLowerCase());
    }

    /**
     * Each row key in the named view is a communication ID, used to fetch the full contact record;
     * the records are then sorted by name.
     */
    private List<ContactPickerDisplayItem.ContactInfo> loadContactsFromView(String viewName, HashSet<String> addedContacts) {

        List<ContactsInfo> contactsList = new ArrayList<>();

        QueryEnumerator queryEnumerator = contactsInfoStore.getQueryEnumeratorForView(viewName, false);
        while (queryEnumerator.hasNext()) {
            QueryRow row = queryEnumerator.next();
            contactsList.add(contactsInfoStore.get((String) row.getKey()));
        }

        Collections.sort(contactsList, ContactNameComparator.getInstance());

        List<ContactPickerDisplayItem.ContactInfo> result = new ArrayList<>();
        for (ContactsInfo contact: contactsList) {
            // A null set turns off de-duplication. Otherwise an ID already seen, in an earlier
            // section or earlier in this view, is skipped.
            if (addedContacts != null) {
                if (addedContacts.contains(contact.communicationId)) {
                    continue;
                }
                addedContacts.add(contact.communicationId);
            }
            // The row type comes from isRegisteredUser, not from which view was read. phoneNumber
            // fills both the third argument and the last one.
            result.add(new ContactPickerDisplayItem.ContactInfo(contact.communicationId, contact.displayName,
                    contact.phoneNumber, contact.isRegisteredUser == true ? ContactPickerDisplayItem.ContactInfo.ContactType.REGISTERED_CONTACT : ContactPickerDisplayItem.ContactInfo.ContactType.UNREGISTERED_CONTACT, contact.phoneNumber));
        }

        return  result;
    }

    /**
     * Same case-insensitive name order as compareGroups; ContactNameComparator delegates to it.
     */
    static int compareContacts(ContactsInfo i1, ContactsInfo i2) {
        return i1.displayName.toLowerCase().compareTo(i2.displayName.toLowerCase());
    }

    /**
     * Pairs a type with its contact list so that filterItems can rebuild headers for the same
     * types.
     */
    private class ContactSection {
        public ContactSection(ContactPickerDisplayItem.ContactInfo.ContactType contactType, List<ContactPickerDisplayItem.ContactInfo> contacts) {
            this.contactType = contactType;
            this.contacts = contacts;
        }

        public final ContactPickerDisplayItem.ContactInfo.ContactType contactType;
        public final List<ContactPickerDisplayItem.ContactInfo> contacts;
    }
}
