package com.alsavex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.messenger.auth.MainActivity;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.messaging.AddGroupMembersActivity;
import com.alsavex.messenger.messaging.ConversationActivity;
import com.alsavex.messenger.messaging.ConversationView;
import com.alsavex.messenger.messaging.CreateGroupActivity;
import com.alsavex.messenger.messaging.HomeActivity;
import com.alsavex.messenger.messaging.MediaItemConfirmationActivity;
import com.alsavex.messenger.messaging.MediaItemConfirmationView;
import com.alsavex.messenger.messaging.ProfileUpdateActivity;
import com.alsavex.messenger.social.InviteContactActivity;
import com.alsavex.messenger.social.ProfileUpdateView;
import com.alsavex.messenger.social.ShareListView;
import com.alsavex.messenger.social.ShareMediaActivity;
import com.alsavex.messenger.social.TripContactsPickerActivity;
import com.alsavex.messenger.social.UpdateTripActivity;
import com.alsavex.messenger.widgets.ContactPickerView;
import com.alsavex.messenger.xmpp.MessengerInitializer;
import com.alsavex.messenger.xmpp.SmackService;

import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Analytics.init(context, false, false, com.alsavex.gallery.R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
    }

    private void assertOpens(Class<? extends Activity> screen, Intent intent, int viewId, Class<?> viewClass) {
        Activity activity = Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
        assertTrue(screen.getSimpleName(), viewClass.isInstance(activity.findViewById(viewId)));
    }

    @Test
    public void everyScreenOpensWithItsViewsBound() throws Exception {
        GroupInfoStore.getInstance(context).update("g1",
                new GroupInfo("g1", "Trip", "u0", Arrays.asList("u0", "u1"), 1L));
        File picture = new File(context.getFilesDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent plain = new Intent();
        assertOpens(MainActivity.class, plain, AppResources.id.registration_status_view, TextView.class);
        assertOpens(HomeActivity.class, plain, AppResources.id.messaging_home_tabs, TabLayout.class);
        assertOpens(ConversationActivity.class, new Intent().putExtra("CONVERSATION_COMMUNICATION_ID", "u1"),
                R.id.messaging_conversation_view, ConversationView.class);
        assertOpens(CreateGroupActivity.class, plain, AppResources.id.group_name, EditText.class);
        assertOpens(AddGroupMembersActivity.class, new Intent().putExtra("CONVERSATION_COMMUNICATION_ID", "g1"),
                AppResources.id.group_name, TextView.class);
        assertOpens(MediaItemConfirmationActivity.class, new Intent()
                        .putExtra("EXTRA_MEDIA_PATH_STRING", picture.getPath())
                        .putExtra("EXTRA_MEDIA_MIME_TYPE", "image/png").putExtra("EXTRA_DISPLAY_NAME_STRING", "Ann"),
                AppResources.id.media_item_confirmation_view, MediaItemConfirmationView.class);
        assertOpens(ProfileUpdateActivity.class, plain, AppResources.id.profile_update_view, ProfileUpdateView.class);
        assertOpens(ShareMediaActivity.class, new Intent(Intent.ACTION_SEND).setType("image/png")
                        .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)),
                AppResources.id.messaging_share_media_contact_list_view, ShareListView.class);
        assertOpens(InviteContactActivity.class, plain, AppResources.id.contact_invite_picker, ContactPickerView.class);
        assertOpens(TripContactsPickerActivity.class, plain, AppResources.id.auto_share_contact_picker, ContactPickerView.class);
        assertOpens(UpdateTripActivity.class, plain, AppResources.id.trip_caption, EditText.class);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Registers through the backend stand-in, which makes the chat account; returns its id. */
    private String register(String phoneNumber) throws InterruptedException {
        assertEquals(Arrays.asList(true, true, true), BackendServicesTest.register(phoneNumber));
        return SelfInfoStore.getSelfCommunicationId(context);
    }

    private static void send(XMPPTCPConnection from, String to, MessageBody.Content content) throws Exception {
        Message stanza = new Message(to + "@localhost", JsonUtils.getWriter().writeValueAsString(MessageBody.from(content)));
        stanza.setType(Message.Type.chat);
        from.sendStanza(stanza);
    }

    /** Needs the stand-in servers (stubs/start). */
    @Test
    public void chatServiceLogsInReceivesAndSends() throws Exception {
        String peer = register("+14155550111");
        XMPPTCPConnection peerConnection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("127.0.0.1").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(peer, SelfInfoStore.getSelfCommunicationPassword(context)).build());
        BlockingQueue<Message> peerInbox = new LinkedBlockingQueue<>();
        peerConnection.addAsyncStanzaListener(stanza -> peerInbox.add((Message) stanza),
                stanza -> stanza instanceof Message && ((Message) stanza).getBody() != null);
        peerConnection.connect().login();
        MessageBody.NormalTextContent hello = new MessageBody.NormalTextContent("hello");
        MessageBody.NormalTextContent again = new MessageBody.NormalTextContent("again");
        String self = register("+14155550112");

        // sent while the service is down: the server keeps it until the service logs in
        send(peerConnection, self, hello);
        MessengerInitializer.initialize();
        assertEquals(SmackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        ServiceController<SmackService> service = Robolectric.buildService(SmackService.class).create().startCommand(0, 1);
        await(() -> MessageStore.getInstance(context).has(hello.messageId));

        Conversation.getInstance(peer).sendTextMessage("back");
        Message reply = peerInbox.poll(30, TimeUnit.SECONDS);
        assertEquals(self, reply.getFrom().split("@")[0]);
        assertTrue(reply.getBody().contains("back"));

        // the server ends the service's session with an error: the service logs in again and gets what came meanwhile
        Process kick = new ProcessBuilder("prosodyctl", "--config", new File("stubs/prosody.cfg.lua").getAbsolutePath(),
                "shell", "c2s:close('" + self + "@localhost', 'test', 'system-shutdown')").start();
        assertEquals(0, kick.waitFor());
        send(peerConnection, self, again);
        await(() -> MessageStore.getInstance(context).has(again.messageId));
        peerConnection.disconnect();
        service.destroy();
    }
}
