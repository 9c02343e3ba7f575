/*
 * Runs the database-backed stores against the test application, mostly through their public update
 * and query calls. A paged list view is followed as writes arrive on the main thread and on other
 * threads. Contacts move between the registered and unregistered views. A store whose database
 * file is blocked returns null until it can open. Trip mode, unread counters, tags and video
 * lookup by path are covered as well. Because the stores are shared singletons, each test keeps to
 * its own keys so that results from other tests cannot spill in.
 */
package com.alsavex.common.library.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.alsavex.common.library.Analytics;
import com.alsavex.gallery.R;
import com.alsavex.messenger.data.DataStoreListView;
import com.alsavex.messenger.data.S3TransferInfoStore;
import com.alsavex.messenger.data.TransferMediaInfoStore;
import com.couchbase.lite.QueryEnumerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stores are process-wide singletons here as in the app, so each test uses its own keys. */
@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {
    /**
     * Set in setUp to the test application, which every store here is opened with.
     */
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Analytics.init(context, false, false, R.raw.experiments_config, 0);
    }

    /**
     * Drains the enumerator, collecting each row's key as a string, so the enumerator passed in is
     * used up afterwards.
     */
    private static List<String> viewKeys(QueryEnumerator rows) {
        List<String> keys = new ArrayList<>();
        while (rows.hasNext()) {
            keys.add((String) rows.next().getKey());
        }
        return keys;
    }

    @Test
    public void listViewLoadsNewestWindowInOrderAndFollowsWrites() throws Exception {
        ContactsInfoStore store = ContactsInfoStore.getInstance(context);
        for (String n : Arrays.asList("+3103", "+3101", "+3102")) {
            // In these constructor calls the third argument and the contact id decide
            // registration; "+3100", passed false and null, stays out of the registered view.
            store.update(n, new ContactsInfo(n, "n" + n, true, "c" + n, true));
        }
        store.update("+3100", new ContactsInfo("+3100", "u", false, null, true));
        final List<String> events = new ArrayList<>();
        // The list pages 2 rows at a time. It reads the registered view between "+31" and "+32",
        // uses the phone number as the sort key, and gives unregistered contacts no key at all.
        DataStoreListView<ContactsInfo> list = new DataStoreListView<>(store, 2, new DataStoreListView.Sorter<ContactsInfo>() {
            public Object startKey() { return "+31"; }
            public Object endKey() { return "+32"; }
            public String getCBSortView() { return "kRegisteredContactsView"; }
            public Object getSortKey(ContactsInfo c) { return c.isRegisteredUser ? c.phoneNumber : null; }
            public int compare(Object k1, Object k2) { return ((String) k1).compareTo((String) k2); }
            public boolean inRange(Object key) { return ((String) key).startsWith("+31"); }
        }, true, new DataStoreListView.UpdateCallback<ContactsInfo>() {
            public void listUpdated(int index) { events.add("updated " + index); }
            public void listAppended(int index) { events.add("appended " + index); }
        });
        List<ContactsInfo> data = list.getDataList();
        assertEquals("+3102", data.get(0).phoneNumber);
        // The newest window of 2 holds the two highest keys, "+3102" and "+3103", in ascending
        // order; "+3101" is left outside.
        assertEquals("+3103", data.get(1).phoneNumber);

        store.update("+3102", new ContactsInfo("+3102", "renamed", true, "c+3102", true));
        // The list returned earlier shows the rename at once, because a write on the main thread
        // updates the row in place.
        assertEquals("renamed", data.get(0).displayName);
        // a write from another thread reaches the list on the main thread only
        Thread writer = new Thread(() -> store.update("+3104", new ContactsInfo("+3104", "new", true, "c", true)));
        writer.start();
        writer.join();
        // The write from the other thread has already finished, yet the list still holds 2 rows
        // until the main looper runs.
        assertEquals(2, data.size());
        shadowOf(Looper.getMainLooper()).idle();
        // "updated 0" comes from the rename and "appended 2" from "+3104", which sorts after every
        // loaded key.
        assertEquals(Arrays.asList("updated 0", "appended 2"), events);
        assertEquals("+3104", list.getDataList().get(2).phoneNumber);

        // older entries written later are not appended; a larger reload takes the newest four, and
        // an entry now outside it changes no row
        for (String n : Arrays.asList("+31025", "+31026", "+31027")) {
            // "+31025" to "+31027" sort between "+3102" and "+3103", because a shorter prefix
            // sorts first, so they are older than the newest row and nothing is appended.
            store.update(n, new ContactsInfo(n, "n" + n, true, "c" + n, true));
        }
        // Reloading with at least 4 rows takes the four highest keys: "+31026", "+31027", "+3103"
        // and "+3104".
        list.ensureMinLoadedMessages(4);
        data = list.getDataList();
        assertEquals("+31026", data.get(0).phoneNumber);
        store.update("+3102", new ContactsInfo("+3102", "renamed again", true, "c+3102", true));
        // "+3102" now lies outside the loaded window, so renaming it changes no row.
        assertEquals("+31026", data.get(0).phoneNumber);
    }

    @Test
    public void contactsLandInTheirViewAndFoundContactsMove() {
        ContactsInfoStore store = ContactsInfoStore.getInstance(context);
        Map<String, ContactsInfo> contacts = new HashMap<>();
        contacts.put("+4101", new ContactsInfo("+4101", "Ann", false, null, true));
        contacts.put("+4102", new ContactsInfo("+4102", "Bob", true, "c4102", true));
        // The batch writes both contacts at once, and each one lands in the view that matches its
        // registration.
        store.batchUpdate(contacts);
        assertTrue(viewKeys(store.getQueryEnumeratorForView("kUnregisteredContactsView", false)).contains("+4101"));
        assertFalse(viewKeys(store.getQueryEnumeratorForView("kRegisteredContactsView", false)).contains("+4101"));
        assertTrue(viewKeys(store.getQueryEnumeratorForView("kRegisteredContactsView", false)).contains("+4102"));

        // Giving the found contact a contact id moves it from the unregistered view to the
        // registered one.
        store.updateFoundContact("+4101", "c4101");
        assertTrue(viewKeys(store.getQueryEnumeratorForView("kRegisteredContactsView", false)).contains("+4101"));
        assertFalse(viewKeys(store.getQueryEnumeratorForView("kUnregisteredContactsView", false)).contains("+4101"));
        // the partial update keeps the other fields
        ContactsInfo found = store.getContactInfoForCommunicationId("c4101");
        assertEquals("Ann", found.displayName);
        assertTrue(found.isContactInUsersPhone);
        // An id with no contact returns null rather than throwing.
        assertNull(store.getContactInfoForCommunicationId("c-none"));
    }

    @Test
    public void storeWhoseDatabaseCannotOpenIsNullUntilItCan() throws Exception {
        // The directory comes from another store's database manager, which is where this store's
        // database is expected too.
        File dir = TransferMediaInfoStore.getInstance(context).getCBDataBase().getManager().getDirectory();
        // A plain file takes the name the store's database would use, so the database cannot be
        // opened there.
        File blocker = new File(dir, "s3_transfer_info_store.cblite2");
        assertTrue(blocker.createNewFile());
        assertNull(S3TransferInfoStore.getInstance());
        assertTrue(blocker.delete());
        // Once the file is gone the next call succeeds, so a failed open is not remembered between
        // calls.
        assertNotNull(S3TransferInfoStore.getInstance());
    }

    @Test
    public void tripModeNeedsFollowersAndEnds() {
        TripInfoStore store = TripInfoStore.getInstance();
        TripInfo trip = new TripInfo("t1");
        trip.caption = "coast";
        store.updateCurrentTrip(trip);
        // A trip that has only a caption does not switch trip mode on.
        assertFalse(store.isTripModeOn());
        trip = store.getCurrentTrip();
        trip.followerCommunicationIdList = Arrays.asList("u2");
        // Adding a follower and writing the trip back is what turns trip mode on, while the
        // caption is kept.
        store.updateCurrentTrip(trip);
        assertTrue(store.isTripModeOn());
        assertEquals("coast", store.getCurrentTrip().caption);
        store.endCurrentTrip();
        assertNull(store.getCurrentTrip());
        // Ending the trip removes it entirely, and trip mode goes off along with it.
        assertFalse(store.isTripModeOn());
    }

    @Test
    public void unreadCountsAndTagsAccumulate() {
        ConversationInfoStore conversations = ConversationInfoStore.getInstance(context);
        conversations.update("u7", new ConversationInfo("u7"));
        conversations.incrementNumUnreadMessages("u7");
        conversations.incrementNumUnreadMessages("u7");
        // Each increment adds 1, so two calls give 2; updateNumUnreadMessages then sets the count
        // directly.
        assertEquals(2, conversations.get("u7").numUnreadMessages);
        conversations.updateNumUnreadMessages("u7", 0);
        assertEquals(0, conversations.get("u7").numUnreadMessages);

        TagsStore tags = TagsStore.getsInstance(context);
        tags.addSharedToTags("v7", Arrays.asList("u7"));
        tags.addSharedFromTags("v7", Arrays.asList("g8"));
        tags.addSharedToTags("v7", Arrays.asList("u9"));
        Tags stored = tags.get("v7");
        // The shared-to tags build up across calls, u7 and then u9 for a total of 2, and stay
        // separate from the shared-from list.
        assertEquals(2, stored.sharedTo.size());
        assertTrue(stored.sharedFrom.contains("g8"));
    }
    @Test
    public void loadedVideoIsStoredAndFoundByPath() throws Exception {
        File video = new File(context.getFilesDir(), "clip.mp4");
        // A path with no file behind it gives null, and nothing is stored for it.
        assertNull(DataUtility.loadVideoInfo(video.getPath(), true));
        assertTrue(video.createNewFile());
        VideoInfo info = DataUtility.loadVideoInfo(video.getPath(), true);
        List<VideoInfo> found = VideoInfoStore.getInstance(context).searchDocumentsFromPath(video.getPath());
        assertEquals(1, found.size());
        // The video info returned for the new file is the same document that a search by its path
        // finds.
        assertEquals(info.getDocid(), found.get(0).getDocid());
    }
}
