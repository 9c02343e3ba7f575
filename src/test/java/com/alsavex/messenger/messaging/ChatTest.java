/*
 * End-to-end tests of one-to-one chat, the chats and contacts lists, groups and task retry, driven
 * through the app's activities and services under Robolectric against running local servers. Each
 * test registers accounts through BackendServicesTest.register, and the account registered last
 * becomes the device's own user. It opens raw Smack connections for the other users and starts
 * SmackService with startChat. Robolectric only records started services, so await both polls a
 * condition and feeds every recorded TaskExecutor intent to the one TaskExecutor built in setUp,
 * which is how submitted tasks run. texts, textViews and shown read what a screen displays by
 * walking its visible TextViews.
 */
package com.alsavex.messenger.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.ConversationInfo;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.BackendServicesTest;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.data.TaskInfo;
import com.alsavex.messenger.data.TaskInfoStore;
import com.alsavex.messenger.messaging.Notifications.IncomingMessageNotification;
import com.alsavex.messenger.rx.CreateGroupTask;
import com.alsavex.messenger.rx.Task;
import com.alsavex.messenger.rx.TaskExecutor;
import com.alsavex.messenger.widgets.ContactListAdapter;
import com.alsavex.messenger.xmpp.SmackService;
import com.alsavex.messenger.xmpp.pubsub.PubSubClient;

import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Chat end to end between this app and a second chat client; needs the stand-in servers (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private Context context;
    /**
     * Built fresh for each test in setUp. It is only created, never started, and runs work only
     * when await hands it an intent.
     */
    private ServiceController<TaskExecutor> tasks;
    /**
     * Set only by startChat, so tests that never start the chat service leave it null.
     */
    private ServiceController<SmackService> chat;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The static instance is cleared so that no test reuses one left behind by an earlier
        // test.
        IncomingMessageNotification.sInstance = null;
        // the device's notification sound, played for a message that arrives in an open conversation
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // This one instance receives every TaskExecutor start intent that await drains during the
        // test.
        tasks = Robolectric.buildService(TaskExecutor.class).create();
    }

    @After
    public void tearDown() {
        // The null check covers tests that never called startChat.
        if (chat != null) chat.destroy();
    }

    /** Idles the main looper and runs the task service for what was submitted, until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        BackendServicesTest.await(() -> {
            // The condition is checked before any tasks run, so a condition that is already true
            // returns without consuming intents.
            if (done.getAsBoolean()) return true;
            // All recorded start intents are drained, and those for other services are dropped. A
            // test that wants to inspect a started service must therefore do so before calling
            // await.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (i.getComponent().getClassName().equals(TaskExecutor.class.getName())) tasks.get().onStartCommand(i, 0, 1);
            }
            return false;
        });
    }

    /** Registers a new user (a fresh number each run) through the app's own flow; returns its id, chat password and number. */
    private String[] register() throws InterruptedException {
        // 2000000 plus a value in [0, 7000000) always gives seven digits from 2000000 to 8999999.
        // A draw of 123, for example, gives "+14152000123".
        String phoneNumber = "+1415" + (2000000 + new Random().nextInt(7000000));
        assertEquals(Arrays.asList(true, true, true), BackendServicesTest.register(phoneNumber));
        // The array order is id, chat password, phone number. It is read right away, because the
        // next registration overwrites SelfInfoStore.
        return new String[] {SelfInfoStore.getSelfCommunicationId(context), SelfInfoStore.getSelfCommunicationPassword(context), phoneNumber};
    }

    private static MessageBody.NormalTextContent text(String[] from, String text) {
        MessageBody.NormalTextContent content = new MessageBody.NormalTextContent(text);
        // Index 0 of a register result is the sender's chat id, and index 2, the phone number,
        // fills fromDigitsId.
        content.fromCommunicationId = from[0];
        content.fromDigitsId = from[2];
        return content;
    }

    private static void send(XMPPTCPConnection from, String to, MessageBody.Content content) throws Exception {
        // The Smack Message class is fully qualified, because the app's data Message is imported
        // under the same name.
        org.jivesoftware.smack.packet.Message stanza = new org.jivesoftware.smack.packet.Message(to + "@localhost",
                JsonUtils.getWriter().writeValueAsString(MessageBody.from(content)));
        stanza.setType(org.jivesoftware.smack.packet.Message.Type.chat);
        from.sendStanza(stanza);
    }

    /** The shown texts under a view, each followed by "|". */
    private static String texts(View view) {
        StringBuilder all = new StringBuilder();
        // For a view whose visible TextViews show "a" and "b", the result is "a|b|". This lets a
        // check like contains("again|") match a whole text's ending.
        for (TextView text : textViews(view, new ArrayList<>())) all.append(text.getText()).append('|');
        return all.toString();
    }

    private static List<TextView> textViews(View view, List<TextView> found) {
        // An invisible or gone view is skipped together with its whole subtree, so hidden texts
        // never count.
        if (view.getVisibility() != View.VISIBLE) return found;
        if (view instanceof TextView) found.add((TextView) view);
        // The instanceof test sits in the loop condition so that a leaf view ends the loop at
        // once. The walk is depth first, with a parent before its children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            textViews(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    private static TextView shown(android.app.Activity activity, String text) {
        for (TextView view : textViews(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // The first visible TextView whose text equals the given string exactly wins, and
            // contentEquals compares the characters of any CharSequence.
            if (text.contentEquals(view.getText())) return view;
        }
        // When nothing matches, the check fails with the missing text instead of returning null.
        throw new AssertionError("not shown: " + text);
    }

    private <T> T result(rx.Observable<T> observable) throws InterruptedException {
        List<T> items = new ArrayList<>();
        // An error from the observable is turned into an AssertionError. Every item emitted is
        // collected, but only the first is returned.
        observable.subscribe(items::add, e -> { throw new AssertionError(e); });
        // The wait goes through await so that any TaskExecutor work the observable needs actually
        // runs.
        await(() -> !items.isEmpty());
        return items.get(0);
    }

    private void startChat() {
        // The service is started with flags 0 and start id 1, and the controller is kept so
        // tearDown can destroy it.
        chat = Robolectric.buildService(SmackService.class).create().startCommand(0, 1);
    }

    @Test
    public void textsGoBothWaysWithStatusUnreadCountAndNotification() throws Exception {
        String[] peer = register();
        BlockingQueue<String> inbox = new LinkedBlockingQueue<>();
        // The peer's connection uses its id and password from the array, and its incoming stanzas
        // land in the inbox as text.
        XMPPTCPConnection peerConnection = BackendServicesTest.connect(peer, inbox);
        register();
        // After the second register call, SelfInfoStore holds the device user, so self is the id
        // the service logs in as.
        String self = SelfInfoStore.getSelfCommunicationId(context);
        startChat();

        // received while the conversation is closed: stored once, counted unread and notified
        MessageBody.NormalTextContent hello = text(peer, "hello");
        send(peerConnection, self, hello);
        // The same content is sent twice and keeps one messageId, so a count of 1 below shows that
        // the duplicate was dropped.
        send(peerConnection, self, hello);
        MessageStore store = MessageStore.getInstance(context);
        await(() -> store.has(hello.messageId));
        Conversation conversation = Conversation.getInstance(peer[0]);
        await(() -> conversation.getCount() == 1);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is the one the incoming-message notification is expected to use.
        await(() -> shadowOf(notifications).getNotification(1) != null);
        assertEquals(1, conversation.getNumUnreadMessages());
        Notification notification = shadowOf(notifications).getNotification(1);
        assertTrue(notification.extras.getCharSequence("android.text").toString().contains("hello"));
        // The notification's channel must already exist in the NotificationManager.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));

        // opening the conversation clears both
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(context, ConversationActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", peer[0])).setup();
        // setup has run the activity through create, start and resume, so opening it has already
        // cleared the unread count and cancelled notification 1.
        assertEquals(0, conversation.getNumUnreadMessages());
        assertNull(shadowOf(notifications).getNotification(1));

        // sent from the screen: shows at once as sending, reaches the peer, then is sent and delivered
        EditText input = screen.get().findViewById(R.id.chat_input);
        input.setText("hi there");
        screen.get().findViewById(R.id.button_chat_send).performClick();
        // The last message is read right after the click, before any network round trip, which is
        // why its status is still SENDING.
        Message sent = conversation.getLastMessage();
        assertEquals(Message.Status.SENDING, sent.messageStatus);
        assertEquals("hi there", MessageBody.toContent(sent.messageBody).getDisplayText());
        String got = inbox.poll(30, TimeUnit.SECONDS);
        assertTrue(got, got.contains("hi there"));
        // After that, the status must move on to SUCCESSFULLY_DELIVERED.
        await(() -> conversation.getLastMessage().messageStatus == Message.Status.SUCCESSFULLY_DELIVERED);

        // an empty text is not sent, neither by the button nor by Enter
        screen.get().findViewById(R.id.button_chat_send).performClick();
        // Enter is pressed with an empty input field, after the button was already clicked with
        // nothing typed.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The count stays at 2, namely "hello" once and "hi there", so neither empty attempt added
        // a message.
        assertEquals(2, conversation.getCount());

        // received while the conversation is open: shown there, not counted, not notified
        MessageBody.NormalTextContent again = text(peer, "again");
        send(peerConnection, self, again);
        // The message is awaited in the open screen's visible texts rather than in the store,
        // which proves it is shown there.
        await(() -> texts(screen.get().findViewById(R.id.messaging_conversation_view)).contains("again|"));
        // The count is now 3: "hello", "hi there" and "again".
        assertEquals(3, conversation.getCount());
        assertEquals(0, conversation.getNumUnreadMessages());
        assertNull(shadowOf(notifications).getNotification(1));
        screen.pause().stop().destroy();
        peerConnection.disconnect();
    }

    @Test
    public void chatsListNewestFirstArchiveWithUndoFetchedGroupsAndContacts() throws Exception {
        String[] self = register();
        // The result helper awaits the create-group observable, running any tasks it submits, and
        // the response carries the new group's communication id.
        Api.CreateGroupResponse group = result(BackendUtils.constructCreateGroupObservable("Climbers", Arrays.asList(self[0]), false));
        // Both ids are unique per run. older only receives a message and newer only sends one, and
        // both happen after the group is created.
        String older = "u" + System.nanoTime(), newer = "u" + System.nanoTime();
        // The incoming message has no fromDigitsId and its sender is not among the contacts, so
        // its row shows the phone number.
        IncomingMessageHandler.handleIncomingMessageBody(older, MessageBody.from(text(new String[] {older, null, "+14155559000"}, "hello there")));
        Conversation.getInstance(newer).sendTextMessage("see you");
        ContactsInfoStore contacts = ContactsInfoStore.getInstance(context);
        contacts.update("+14155559001", new ContactsInfo("+14155559001", "Zebulon Ames", false, null, true));
        // Only Zorn has a true third flag and a communication id. The later checks expect Zorn
        // listed first and opening a conversation, and Ames opening a dialog.
        contacts.update("+14155559002", new ContactsInfo("+14155559002", "Zebulon Zorn", true, "uzorn", true));

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // storage: writing is asked for once the answer on reading is in, not while that request is pending
        home.get().onRequestPermissionsResult(3, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once the read-storage result for request code 3 is granted, the next permission request
        // must carry code 4.
        assertEquals(4, shadowOf(home.get()).getLastRequestedPermission().requestCode);
        // the groups the user is in are fetched once and listed
        await(() -> GroupInfoStore.getInstance(context).has(group.groupFullInfo.communicationId));
        ConversationListView chats = home.get().findViewById(R.id.messaging_conversation_list_fragment_list_view);
        RecyclerView rows = chats.findViewById(R.id.messaging_conversation_list_recycler_view);
        // Both the data list and the laid-out rows must pass two entries before rows are read by
        // index.
        await(() -> chats.conversations.size() > 2 && rows.getChildCount() > 2);
        // The expected order is the group first, then newer, then older.
        assertEquals(Arrays.asList(group.groupFullInfo.communicationId, newer, older), Arrays.asList(
                chats.conversations.get(0).getCommunicationId(), chats.conversations.get(1).getCommunicationId(),
                chats.conversations.get(2).getCommunicationId()));
        assertTrue(texts(rows.getChildAt(0)), texts(rows.getChildAt(0)).startsWith("Climbers|"));
        // The row's first visible text is empty, then come the mark in the pattern, "see you", a
        // non-empty text and nothing more.
        assertTrue(texts(rows.getChildAt(1)), texts(rows.getChildAt(1)).matches("\\|\u25F7\\|see you\\|.+\\|"));
        // The row shows the number as its name, the body, a non-empty text and an unread count of
        // 1.
        assertTrue(texts(rows.getChildAt(2)), texts(rows.getChildAt(2)).matches("\\+14155559000\\|hello there\\|.+\\|1\\|"));

        // swiped away, then back with undo, its unread count and time kept
        ConversationInfo archived = ConversationInfoStore.getInstance(context).get(older);
        // onSwiped is called directly on the third row's holder, which skips the touch gesture
        // itself.
        new SwipeToArchiveCallback(chats, 0, ItemTouchHelper.RIGHT).onSwiped(rows.getChildViewHolder(rows.getChildAt(2)), ItemTouchHelper.RIGHT);
        assertEquals(newer, chats.conversations.get(1).getCommunicationId());
        // Either the list shrank below three or a different conversation now sits at index 2.
        assertTrue(chats.conversations.size() < 3 || !older.equals(chats.conversations.get(2).getCommunicationId()));
        // Idling the main looper lets the undo action appear, so that shown can find it.
        shadowOf(Looper.getMainLooper()).idle();
        shown(home.get(), "UNDO").performClick();
        assertEquals(older, chats.conversations.get(2).getCommunicationId());
        assertEquals(1, ConversationInfoStore.getInstance(context).get(older).numUnreadMessages);
        // Undo restores the stored record as it was, so its addedTimestamp matches the one read
        // before the swipe.
        assertEquals(archived.addedTimestamp, ConversationInfoStore.getInstance(context).get(older).addedTimestamp);

        // contacts tab: registered first, the search from the menu filters, a tap opens the conversation or the invite
        ((TabLayout) home.get().findViewById(R.id.messaging_home_tabs)).getTabAt(1).select();
        // The tab switch takes effect only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        ContactListView people = home.get().findViewById(R.id.messaging_contact_list_fragment_list_view);
        List<String> listed = new ArrayList<>();
        // The list is rebuilt on every poll, so the order checked below is the one current when
        // Ames first appears.
        await(() -> { listed.clear(); people.contacts.forEach(c -> listed.add(c.phoneNumber)); return listed.contains("+14155559001"); });
        assertTrue(listed.indexOf("+14155559002") < listed.indexOf("+14155559001"));
        SearchView search = (SearchView) ((Toolbar) home.get().findViewById(R.id.messaging_home_toolbar))
                .getMenu().findItem(R.id.menu_search).getActionView();
        search.setQuery("zeb", false);
        // "zeb" matches both names, so the filtered adapter holds exactly two rows.
        await(() -> people.adapter.getItemCount() == 2);
        // A holder is created and bound by hand, which makes a click possible without relying on
        // the RecyclerView's layout.
        RecyclerView.ViewHolder row = people.adapter.createViewHolder((ViewGroup) people.findViewById(R.id.messaging_contact_list_recycler_view), 0);
        people.adapter.bindViewHolder(row, 0);
        row.itemView.performClick();
        // Position 0 is Zorn, and a tap starts ConversationActivity with Zorn's id as the extra.
        assertEquals("uzorn", shadowOf(home.get()).getNextStartedActivity().getStringExtra("CONVERSATION_COMMUNICATION_ID"));
        people.adapter.bindViewHolder(row, 1);
        row.itemView.performClick();
        // Position 1 is Ames, who has no id, so a tap opens a dialog instead of a conversation.
        assertNotNull(ShadowDialog.getLatestDialog());
        home.pause().stop().destroy();
    }

    /** Picks a suggested contact as a tap on the suggestion list does. */
    private static void pick(AutoCompleteTextView input, String communicationId) {
        ListView suggestions = new ListView(input.getContext());
        // The ListView only serves as the parent argument the listener receives, and it shares the
        // input's adapter.
        suggestions.setAdapter(input.getAdapter());
        // The loop has no end bound, so the id must be among the suggestions. The matching
        // position is passed as both position and row id.
        for (int i = 0; ; i++) {
            if (communicationId.equals(((ContactListAdapter.ContactItem) suggestions.getItemAtPosition(i)).contact.communicationId)) {
                input.getOnItemClickListener().onItemClick(suggestions, null, i, i);
                return;
            }
        }
    }

    private static GroupInfo group(String name) {
        for (GroupInfo group : GroupInfoStore.getInstance(null).getAll()) {
            // Placeholder entries are skipped, so null means that no finished group with that name
            // is stored yet.
            if (name.equals(group.displayName) && !group.isPlaceholder) return group;
        }
        return null;
    }

    @Test
    public void groupsAreCreatedTalkedInExtendedMadePublicAndJoinedFromTheLink() throws Exception {
        // Both extra users are registered before the device user, and each array keeps its
        // password for the connections below.
        String[] peer = register(), added = register();
        BlockingQueue<String> peerInbox = new LinkedBlockingQueue<>(), addedInbox = new LinkedBlockingQueue<>();
        XMPPTCPConnection peerConnection = BackendServicesTest.connect(peer, peerInbox),
                addedConnection = BackendServicesTest.connect(added, addedInbox);
        String self = register()[0];
        ContactsInfoStore contacts = ContactsInfoStore.getInstance(context);
        contacts.update(peer[2], new ContactsInfo(peer[2], "Pia", true, peer[0], true));
        // Both contacts carry communication ids, so they can show up among the member suggestions.
        contacts.update(added[2], new ContactsInfo(added[2], "Ada", true, added[0], true));
        startChat();
        MessageBody.NormalTextContent ready = text(peer, "ready");
        send(peerConnection, self, ready);
        MessageStore store = MessageStore.getInstance(context);
        // Waiting for this message shows the chat service is logged in and receiving before the
        // group steps begin.
        await(() -> store.has(ready.messageId));

        // created on its screen; the chats list swaps the placeholder for the group; the member is told through pubsub
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ConversationListView chats = home.get().findViewById(R.id.messaging_conversation_list_fragment_list_view);
        ActivityController<CreateGroupActivity> create = Robolectric.buildActivity(CreateGroupActivity.class).setup();
        ((EditText) create.get().findViewById(R.id.group_name)).setText("Hikers");
        AutoCompleteTextView member = create.get().findViewById(R.id.add_member);
        // The suggestion adapter is set some time after setup, so pick has to wait for it.
        await(() -> member.getAdapter() != null);
        pick(member, peer[0]);
        create.get().findViewById(R.id.action_create_group).performClick();
        assertTrue(create.get().isFinishing());
        await(() -> group("Hikers") != null);
        String id = group("Hikers").communicationId;
        // The stored member list is the picked peer followed by the device user.
        assertEquals(Arrays.asList(peer[0], self), group("Hikers").members);
        // The group must replace the placeholder at the top of the chats list.
        await(() -> chats.conversations.size() > 0 && id.equals(chats.conversations.get(0).getCommunicationId()));
        // The peer's first stanza after creation must mention the new group's id.
        assertTrue(peerInbox.poll(30, TimeUnit.SECONDS).contains(id));

        // a member's message arrives through pubsub; one sent from the screen reaches the member and counts as sent
        MessageBody.NormalTextContent question = text(peer, "who is in?");
        // The peer publishes straight to the group's node, and publish returns true when that
        // succeeds.
        assertTrue(new PubSubClient(peerConnection).publish(id, JsonUtils.getWriter().writeValueAsString(MessageBody.from(question))));
        await(() -> store.has(question.messageId));
        ActivityController<ConversationActivity> screen = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(context, ConversationActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", id)).setup();
        ((EditText) screen.get().findViewById(R.id.chat_input)).setText("me");
        screen.get().findViewById(R.id.button_chat_send).performClick();
        Message answer = Conversation.getInstance(id).getLastMessage();
        // A group message is awaited only up to SUCCESSFULLY_SENT, not delivered.
        await(() -> store.get(answer.messageId).messageStatus == Message.Status.SUCCESSFULLY_SENT);
        String got;
        // Earlier stanzas in the peer's inbox are discarded until one carries the answer's
        // messageId.
        do got = peerInbox.poll(30, TimeUnit.SECONDS); while (!got.contains(answer.messageId));

        // a member is added from its screen and told through pubsub
        ActivityController<AddGroupMembersActivity> add = Robolectric.buildActivity(AddGroupMembersActivity.class,
                new Intent(context, AddGroupMembersActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", id)).setup();
        AutoCompleteTextView newMember = add.get().findViewById(R.id.add_member);
        await(() -> newMember.getAdapter() != null);
        pick(newMember, added[0]);
        add.get().findViewById(R.id.action_create_group).performClick();
        // The member list is read back from GroupInfoStore until it includes the added user.
        await(() -> GroupInfoStore.getInstance(context).get(id).members.contains(added[0]));
        // The added user's first stanza must contain CONTROL_JOIN_GROUP_VER_1.
        assertTrue(addedInbox.poll(30, TimeUnit.SECONDS).contains("CONTROL_JOIN_GROUP_VER_1"));

        // made public from the conversation's menu, which shows the join link
        shadowOf(screen.get()).clickMenuItem(R.id.action_toggle_public);
        // This TextView is held on to, and its text later serves as the link another user opens.
        TextView link = ShadowDialog.getLatestDialog().findViewById(R.id.group_join_link);
        await(() -> link.getVisibility() == View.VISIBLE);
        // The join link becomes visible and the group is stored as public.
        assertTrue(GroupInfoStore.getInstance(context).get(id).isPublic);
        screen.pause().stop().destroy();
        home.pause().stop().destroy();

        // another device, where a new user opens the link: it joins and gets the group's earlier messages
        chat.destroy();
        // Registering again makes a new device user, so the same app data now acts as the joiner's
        // device.
        String joiner = register()[0];
        GroupInfoStore.getInstance(context).remove(id);
        ConversationInfoStore.getInstance(context).remove(id);
        store.remove(question.messageId);
        // The group, its conversation and both messages are removed locally, so the join has to
        // fetch them again.
        store.remove(answer.messageId);
        startChat();
        // the backend refuses the toggle to one who is not yet a member: the dialog says it failed and can be closed
        GroupInfo seen = new GroupInfo(id, "Hikers", peer[0], Arrays.asList(peer[0]), 1L);
        // The group is stored as public with only the peer as a member, so the device user is not
        // a member.
        seen.isPublic = true;
        GroupInfoStore.getInstance(context).update(id, seen);
        ActivityController<ConversationActivity> outsider = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(context, ConversationActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", id)).setup();
        shadowOf(outsider.get()).clickMenuItem(R.id.action_toggle_public);
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView status = refused.findViewById(R.id.confirmation_dialog_text);
        // The dialog's text is polled until it starts with "Failed".
        await(() -> status.getText().toString().startsWith("Failed"));
        // The positive button stays enabled after the failure, so the dialog can still be closed.
        assertTrue(refused.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        refused.dismiss();
        outsider.pause().stop().destroy();
        GroupInfoStore.getInstance(context).remove(id);
        // The records are removed again, so that opening the link starts from no local group at
        // all.
        ConversationInfoStore.getInstance(context).remove(id);
        ActivityController<HomeActivity> linked = Robolectric.buildActivity(HomeActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link.getText().toString()))).setup();
        // Opening the link must bring back both earlier messages and the group record.
        await(() -> store.has(question.messageId) && store.has(answer.messageId) && GroupInfoStore.getInstance(context).has(id));
        assertTrue(GroupInfoStore.getInstance(context).get(id).members.contains(joiner));
        linked.pause().stop().destroy();
        peerConnection.disconnect();
        addedConnection.disconnect();
    }

    @Test
    public void unfinishedTasksAreListedAndRetriedAfterARestart() throws Exception {
        register();
        TaskInfoStore taskStore = TaskInfoStore.getInstance(context);
        // The list is snapshotted first, so tasks left in the store by other work are excluded
        // from the counts below.
        List<String> before = taskStore.getIncompleteTasks();
        // submitted, then the process ends before the task service runs it
        TaskExecutor.submitTask(new CreateGroupTask("Runners", Arrays.asList(SelfInfoStore.getSelfCommunicationId(context)), false));
        // Clearing the recorded start intent means no await can run the submitted task, as if the
        // process had ended.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        TaskInfo done = new TaskInfo();
        done.type = Task.TaskType.JOIN_GROUP;
        done.stage = TaskInfo.Stage.STAGE_COMPLETE;
        // This task is already at STAGE_COMPLETE, so it must not be listed as incomplete.
        taskStore.update("done" + System.nanoTime(), done);
        List<String> unfinished = taskStore.getIncompleteTasks();
        unfinished.removeAll(before);
        // Only the submitted CreateGroupTask is new and incomplete.
        assertEquals(1, unfinished.size());

        // a join whose saved state cannot be read ends with that error instead of crashing the task service
        TaskInfo unreadable = new TaskInfo();
        unreadable.type = Task.TaskType.JOIN_GROUP;
        unreadable.stage = TaskInfo.Stage.STAGE_1;
        // "{" is not complete JSON, so this task's saved state cannot be read.
        unreadable.serializedState = "{";
        taskStore.update("unreadable" + System.nanoTime(), unreadable);
        // retryTasks has to handle both the unread CreateGroupTask and the unreadable join.
        TaskExecutor.retryTasks(context);
        // Await runs the retried tasks until the group exists and the create task leaves the
        // incomplete list.
        await(() -> group("Runners") != null && !taskStore.getIncompleteTasks().contains(unfinished.get(0)));
        // get returns null, because the finished task's record is no longer in the store.
        assertNull(taskStore.get(unfinished.get(0)));
    }
}
