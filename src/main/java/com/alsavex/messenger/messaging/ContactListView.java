/*
 * Searchable, fast-scrolling list of contacts backed by ContactsInfoStore. start registers with
 * EventBus and loads every contact on a background AsyncTask, which sorts them before handing them
 * to the adapter on the main thread; stop unregisters. A conversation-update event reloads the
 * list. A MessageIdEvent treats its messageId as filter text and narrows the last loaded list by
 * word prefix. The contacts field holds that last sorted list and is what every filter runs
 * against, while the adapter may show a filtered subset.
 */
package com.alsavex.messenger.messaging;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneNumberUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.widgets.ItemListAdapter;
import com.alsavex.messenger.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import xyz.danoz.recyclerviewfastscroller.vertical.VerticalRecyclerViewFastScroller;

public class ContactListView extends FrameLayout {
    /**
     * Inflates a ContactListItemView row for each item and binds it with bind, so every row gets
     * the invite or open-conversation behaviour rather than the delete variant.
     */
    public static class ContactAdapter extends ItemListAdapter<ContactsInfo> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContactViewHolder(parent, viewType);
        }

        public class ContactViewHolder extends RecyclerView.ViewHolder {

            public ContactListItemView contactView;
            public ContactViewHolder(ContactListItemView itemView) {
                super(itemView);
                this.contactView = itemView;
            }
        }

        public ContactViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
            // The row layout's root must be a ContactListItemView or this cast fails. attachToRoot
            // is false because RecyclerView adds the view itself.
            ContactListItemView v = (ContactListItemView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.messaging_contact_list_item_view_row, parent, false);
            return new ContactViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            ((ContactViewHolder)holder).contactView.bind(getItem(position));
        }

    }

    private static final String TAG = ContactListView.class.getSimpleName();
    Context context;
    ContactsInfoStore contactsStore;
    private RecyclerView recyclerView;
    ContactAdapter adapter;

    /**
     * Holds the last sorted result of reloadContacts. It starts empty, so a filter that arrives
     * before the first load finds nothing.
     */
    List<ContactsInfo> contacts;


    public ContactListView(Context context) {
        super(context);
        init();
    }

    public ContactListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        this.context = getContext();
        inflate(getContext(), R.layout.messaging_contact_list_view, this);

        recyclerView = (RecyclerView) findViewById(R.id.messaging_contact_list_recycler_view);
        VerticalRecyclerViewFastScroller fastScroller = (VerticalRecyclerViewFastScroller) findViewById(R.id.fast_scroller);
        fastScroller.setRecyclerView(recyclerView);
        // The fast scroller's thumb follows the list only through this scroll listener.
        recyclerView.setOnScrollListener(fastScroller.getOnScrollListener());

        recyclerView.setHasFixedSize(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context);
        recyclerView.setLayoutManager(layoutManager);

        contactsStore = ContactsInfoStore.getInstance(this.context);
        contacts = new ArrayList<>();

        adapter = new ContactAdapter();

        recyclerView.setAdapter(adapter);
    }

    /**
     * Pair every start with a stop: EventBus rejects registering the same subscriber twice, and a
     * view left registered keeps receiving events.
     */
    public void start() {
        EventBus.getDefault().register(this);

        reloadContacts();
    }

    protected void stop() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so reloadContacts starts its AsyncTask from the UI thread as
     * AsyncTask requires.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatBroadcaster.ConversationUpdateEvent event) {
        Log2.log(TAG, "Received contact modified event");
        reloadContacts();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatBroadcaster.MessageIdEvent event) {
        // The event's messageId is used as the search text.
        filterContacts(event.messageId);
    }

    private void filterContacts(final String filter) {
        new AsyncTask<Void, Void, List<ContactsInfo>>() {
            @Override
            protected List<ContactsInfo> doInBackground(Void... params) {
                return runFilter(params);
            }

            @Override
            protected void onPostExecute(List<ContactsInfo> filteredContacts) {
                deliverResults(filteredContacts);
            }

            // Runs off the main thread and reads contacts, which only a reload's onPostExecute
            // replaces.
            protected List<ContactsInfo> runFilter(Void... params) {
                List<ContactsInfo> filteredList;
                if (filter != null && !filter.isEmpty()) {
                    filteredList = new ArrayList<>();
                    for (ContactsInfo contact: contacts) {
                        // Each lowercased name is split on single spaces and matches when any word
                        // starts with the lowercased filter. For example, filter "jo" keeps "Mary
                        // Johnson" through "johnson" but not "Ajoy Das". The break adds a name at
                        // most once.
                        List<String> words = Arrays.asList(contact.displayName.toLowerCase().split(" "));
                        for (String word : words) {
                            if (word.startsWith(filter.toLowerCase())) {
                                filteredList.add(contact);
                                break;
                            }
                        }
                    }
                } else {
                    // A null or empty filter shows the full loaded list.
                    filteredList = contacts;
                }
                return filteredList;
            }

            protected void deliverResults(List<ContactsInfo> filteredContacts) {
                super.onPostExecute(filteredContacts);
                adapter.setItems(filteredContacts, false);
            }
        }.execute();
    }

    private void reloadContacts() {
        new AsyncTask<Void, Void, List<ContactsInfo>>() {
            @Override
            protected List<ContactsInfo> doInBackground(Void... params) {
                return loadContacts(params);
            }

            @Override
            protected void onPostExecute(List<ContactsInfo> filteredContacts) {
                deliverContacts(filteredContacts);
            }

            protected List<ContactsInfo> loadContacts(Void... params) {
                List<ContactsInfo> allContacts = new ArrayList<>();
                allContacts.addAll(contactsStore.getAll());
                // Registered users first, then named contacts before bare phone numbers, then by name
                Collections.sort(allContacts, (first, second) -> {
                    int compare;

                    if(first.isRegisteredUser && !second.isRegisteredUser) {
                        compare = -1;
                    } else if(!first.isRegisteredUser && second.isRegisteredUser) {
                        compare = 1;
                    } else {
                        // isGlobalPhoneNumber finds display names that are only a number. Among
                        // two unregistered contacts, "Ann" sorts before "+15550100". Two ordinary
                        // names fall through to the case-insensitive compare, which puts "bob"
                        // before "Carl".
                        boolean global1 = PhoneNumberUtils.isGlobalPhoneNumber(first.displayName);
                        boolean global2 = PhoneNumberUtils.isGlobalPhoneNumber(second.displayName);

                        if(global1 && !global2) {
                            compare = 1;
                        } else if(!global1 && global2) {
                            compare = -1;
                        } else {
                            // Names that differ only in case compare as 0, and Collections.sort is
                            // stable, so such names keep the order the store returned them in.
                            compare = first.displayName.compareToIgnoreCase(second.displayName);
                        }
                    }
                    return compare;
                });

                return allContacts;
            }

            protected void deliverContacts(List<ContactsInfo> allContacts) {
                super.onPostExecute(allContacts);
                // This runs on the main thread and sets the base list for later filters. It also
                // replaces any filtered list currently shown with the full list.
                contacts = allContacts;
                adapter.setItems(contacts, false);
            }
        }.execute();
    }
}
