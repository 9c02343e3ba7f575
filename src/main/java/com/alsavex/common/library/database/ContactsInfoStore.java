/*
 * Stores ContactsInfo records keyed by phone number, as a singleton built on DataStore. It defines
 * three map views: registered numbers, unregistered numbers, and communication ids. batchUpdate
 * replaces many records in one transaction, updateFoundContact merges registration fields into one
 * record, and getContactInfoForCommunicationId looks up a contact through the id view. getInstance
 * builds the store from Analytics.getContext(), so Analytics.init must have run before the first
 * call.
 */
package com.alsavex.common.library.database;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.util.HashMap;
import java.util.Map;

/**
 * Contacts keyed by E.164 phone number. The views kRegisteredContactsView and
 * kUnregisteredContactsView emit the phone numbers of registered and unregistered contacts.
 */
public class ContactsInfoStore extends DataStore<ContactsInfo> {
    private static final String kRegisteredContactsView = "kRegisteredContactsView";
    private static final String kUnregisteredContactsView = "kUnregisteredContactsView";
    /**
     * This view's keys are communication ids, used to look up a contact from its id.
     */
    private static final String kCommunicationIdView = "kCommunicationIdView";

    private static ContactsInfoStore sInstance;

    /** Returns null if the database could not be opened; a later call retries. */
    public static synchronized ContactsInfoStore getInstance(Context context) {
        if (sInstance == null) {
            // The store is built on Analytics.getContext() whatever context is passed in.
            sInstance = new ContactsInfoStore(Analytics.getContext());
            if (sInstance.getCBDataBase() == null) {
                sInstance = null;
            }
        }
        return sInstance;
    }

    private ContactsInfoStore(Context context) {
        super(context, DatabaseType.CONTACTS_INFO_STORE, ContactsInfo.class);
    }

    @Override
    protected void createViews() {
        createView(kRegisteredContactsView, true);
        createView(kUnregisteredContactsView, false);
        // Couchbase Lite rebuilds a view's index when the version string given with its map
        // changes, so "1" must be raised whenever a map function is edited.
        mCBDataBase.getView(kCommunicationIdView).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                ContactsInfo contact = parseObject(document);
                // Only contacts with an id are emitted, so an unset id never matches a query.
                if (contact.communicationId != null) {
                    emitter.emit(contact.communicationId, null);
                }
            }
        }, "1");
    }

    private void createView(String name, final boolean registered) {
        mCBDataBase.getView(name).setMap(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                ContactsInfo contact = parseObject(document);
                // Each contact appears in exactly one of the two views, chosen by its flag; the
                // emitted key is the phone number and the value is null.
                if (contact.isRegisteredUser == registered) {
                    emitter.emit(contact.phoneNumber, null);
                }
            }
        }, "1");
    }

    /** Stores every entry under its key in one transaction. */
    public void batchUpdate(final Map<String, ContactsInfo> contacts) {
        // Returning true commits the transaction. A failed single update is only logged inside
        // write, so the transaction still commits the rest, and each successful update notifies
        // listeners.
        mCBDataBase.runInTransaction(() -> {
            for (Map.Entry<String, ContactsInfo> entry : contacts.entrySet()) {
                // The object form of update replaces the whole stored record for that key.
                update(entry.getKey(), entry.getValue());
            }
            return true;
        });
    }

    /** Marks the contact as a registered user with the given id, adding it when not yet stored. */
    public void updateFoundContact(String phoneNumber, String communicationId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("phoneNumber", phoneNumber);
        properties.put("communicationId", communicationId);
        properties.put("isRegisteredUser", true);
        // The map form of update merges, so the stored displayName and isContactInUsersPhone keep
        // their values; for a number not yet stored, those fields take their defaults when parsed.
        update(phoneNumber, properties);
    }

    /** The contact with this communication id, or null. */
    public ContactsInfo getContactInfoForCommunicationId(String communicationId) {
        Query query = mCBDataBase.getView(kCommunicationIdView).createQuery();
        // Equal start and end keys select only rows whose key is exactly this id; with the limit
        // of 1, a duplicated id yields just the first match.
        query.setStartKey(communicationId);
        query.setEndKey(communicationId);
        // Prefetch loads each row's document, so getDocumentProperties has the full record to
        // parse.
        query.setPrefetch(true);
        query.setLimit(1);
        try {
            QueryEnumerator rows = query.run();
            return rows.hasNext() ? parseObject(rows.next().getDocumentProperties()) : null;
        } catch (CouchbaseLiteException e) {
            // A failed query is treated as not found and is not logged.
            return null;
        }
    }
}
