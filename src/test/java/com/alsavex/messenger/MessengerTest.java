/*
 * End-to-end checks of the chat service against a running local XMPP server and backend, plus one
 * parser check that needs no server. The service test registers two accounts, keeps a raw Smack
 * connection for the first, and sends it stanzas with send. It then starts SmackService through
 * MessengerInitializer and Robolectric, and waits on MessageStore until each message id is stored.
 * SelfInfoStore always holds the account registered last, so the peer's password must be read
 * before the device's own account is registered.
 */
package com.alsavex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.xmpp.MessageConverter;
import com.alsavex.messenger.xmpp.MessengerInitializer;
import com.alsavex.messenger.xmpp.SmackService;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smackx.chatstates.ChatState;
import org.jivesoftware.smackx.chatstates.packet.ChatStateExtension;
import org.jivesoftware.smackx.pubsub.EventElement;
import org.jivesoftware.smackx.pubsub.EventElementType;
import org.jivesoftware.smackx.pubsub.ItemsExtension;
import org.jivesoftware.smackx.pubsub.RetractItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MessengerTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so every test starts with analytics set up from the raw
        // experiments config.
        Analytics.init(context, false, false, com.alsavex.gallery.R.raw.experiments_config, 0);
        // The static path is set before each test so that code run later in the test loads
        // properties from this asset.
        PropertiesLoader.path = "assets/gallery.properties";
    }

    /** Registers through the backend stand-in, which makes the chat account; returns its id. */
    private String register(String phoneNumber) throws InterruptedException {
        // The backend registration returns three step results, and all must be true. Afterwards
        // SelfInfoStore holds this account, which is why its id is read from there.
        assertEquals(Arrays.asList(true, true, true), BackendServicesTest.register(phoneNumber));
        return SelfInfoStore.getSelfCommunicationId(context);
    }

    private static void send(XMPPTCPConnection from, String to, MessageBody.Content content) throws Exception {
        // The body is the JSON of MessageBody.from(content), which is the form the service parses.
        // It goes to the bare JID on localhost, so an id of "u42" becomes "u42@localhost".
        Message stanza = new Message(to + "@localhost", JsonUtils.getWriter().writeValueAsString(MessageBody.from(content)));
        stanza.setType(Message.Type.chat);
        from.sendStanza(stanza);
    }

    /** Needs the stand-in servers (stubs/start). */
    @Test
    public void chatServiceLogsInReceivesAndSends() throws Exception {
        String peer = register("+14155550111");
        BlockingQueue<String> peerInbox = new LinkedBlockingQueue<>();
        // The password is read here, before the second register call replaces the stored self info
        // with the device user's.
        XMPPTCPConnection peerConnection = BackendServicesTest.connect(new String[] {peer, SelfInfoStore.getSelfCommunicationPassword(context)}, peerInbox);
        MessageBody.NormalTextContent hello = new MessageBody.NormalTextContent("hello");
        MessageBody.NormalTextContent again = new MessageBody.NormalTextContent("again");
        String self = register("+14155550112");

        // sent while the service is down: the server keeps it until the service logs in
        send(peerConnection, self, hello);
        MessengerInitializer.initialize();
        // Robolectric only records the start intent, so this checks that initialize asked for
        // SmackService without running it.
        assertEquals(SmackService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The service is built and started explicitly, because the recorded intent alone never
        // creates it.
        ServiceController<SmackService> service = Robolectric.buildService(SmackService.class).create().startCommand(0, 1);
        // Storage of the offline message proves the service logged in and drained what the server
        // held.
        BackendServicesTest.await(() -> MessageStore.getInstance(context).has(hello.messageId));

        Conversation.getInstance(peer).sendTextMessage("back");
        String reply = peerInbox.poll(30, TimeUnit.SECONDS);
        // The peer's inbox holds raw stanza text, so the sender check looks for the device user's
        // bare JID in the from attribute.
        assertTrue(reply, reply.contains("from='" + self + "@localhost"));
        assertTrue(reply, reply.contains("back"));

        // the server ends the service's session with an error: the service logs in again and gets what came meanwhile
        Process kick = new ProcessBuilder("prosodyctl", "--config", new File("stubs/prosody.cfg.lua").getAbsolutePath(),
                "shell", "c2s:close('" + self + "@localhost', 'test', 'system-shutdown')").start();
        // An exit code other than 0 means the server shell did not close the session, and the test
        // fails here.
        assertEquals(0, kick.waitFor());
        send(peerConnection, self, again);
        // This message is sent after the kick, so storing it shows the service logged in again on
        // its own.
        BackendServicesTest.await(() -> MessageStore.getInstance(context).has(again.messageId));
        peerConnection.disconnect();
        service.destroy();
    }

    @Test
    public void aChatStateOrARetractedGroupItemIsDroppedNotParsed() {
        Message composing = new Message("u1@localhost");
        composing.setType(Message.Type.chat);
        composing.setFrom("u2@localhost/phone");
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        // A chat stanza that carries only a composing chat state yields null rather than a parsed
        // message.
        assertNull(MessageConverter.parseIncoming(composing, new MessageBody()));

        Message retraction = new Message("u1@localhost");
        retraction.setFrom("pubsub.localhost");
        retraction.addExtension(new EventElement(EventElementType.items, new ItemsExtension(
                ItemsExtension.ItemsElementType.items, "g1", Arrays.asList(new RetractItem("i1")))));
        // A pubsub event from the service host whose items are only a retraction of "i1" in node
        // "g1" also yields null.
        assertNull(MessageConverter.parseIncoming(retraction, new MessageBody()));
    }
}
