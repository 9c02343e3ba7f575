/*
 * Runs every connection step and send on one static worker, so the static state needs no locks.
 * The connection's callbacks only queue loggedIn or failed, and both ignore reports from any
 * connection other than the current one. After a login, every message MessageStore lists as unsent
 * is sent again, routed by its conversation id. A failure shuts the connection down, forgets it,
 * and schedules connect after a delay that doubles each time.
 */
package com.alsavex.messenger.xmpp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.auth.RegistrationStore;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.IncomingMessageHandler;
import com.alsavex.messenger.utils.GPrefixUtils;
import com.alsavex.messenger.xmpp.pubsub.PubSubClient;
import com.fasterxml.jackson.core.JsonProcessingException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.pubsub.Item;
import org.jivesoftware.smackx.pubsub.ItemsExtension;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import rx.functions.Action1;

/**
 * The chat service: keeps this device's XMPP connection logged in while it runs, reconnecting with
 * a growing delay after errors, and sends the stored messages whose ids it is given. Messages that
 * cannot go out now stay SENDING and are sent again after the next login.
 */
public class SmackService extends Service {

    private static final String TAG = SmackService.class.getSimpleName();
    /**
     * Sets how many stored group items one old-messages request reads.
     */
    private static final int OLD_GROUP_MESSAGES_COUNT = 50;
    private static final long FIRST_RETRY_DELAY_S = 5;
    /**
     * The retry delay goes 5, 10, 20, 40, 80, 160, then stays at 300 s (160 × 2 = 320 is capped),
     * and each login resets it to 5.
     */
    private static final long MAX_RETRY_DELAY_S = 300;

    /**
     * Every connection step and send runs here, one at a time: off the main thread, and off
     * Smack's listener thread, from which IncomingMessageHandler may call the static sends. The
     * fields below are used on this thread only.
     */
    private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Marked volatile because onStartCommand and onDestroy write it on the main thread and the
     * worker reads it.
     */
    private static volatile boolean running;
    /**
     * Set before the first connect is queued. enqueue reads it only after a login, which needs a
     * connect, so it is set by then.
     */
    private static Context appContext;
    private static SmackConnection connection;
    private static boolean loggedIn;
    private static long retryDelayS = FIRST_RETRY_DELAY_S;
    private static ScheduledFuture<?> retry;

    public static void sendMessage(Context context, String messageId) {
        // Looks the message up by id only when the step runs, so it sends what is stored at that
        // time. When not logged in, the send is left for the resend after login.
        enqueue(messageId, message -> connection.sendMessage(message));
    }

    public static void sendGroupMessage(Context context, final String groupCommunicationId, String messageId) {
        enqueue(messageId, message -> publish(groupCommunicationId, message));
    }

    public static void requestOldGroupMessages(Context context, String messageId) {
        // Queues the request like a send, so while logged out it waits for the resend after login.
        enqueue(messageId, SmackService::fetchOldGroupMessages);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no registration, the service stops at once and asks not to be recreated.
        if (!new RegistrationStore(this).isRegistered()) {
            Log2.warn(TAG, "Not registered: no chat connection");
            stopSelf();
            return START_NOT_STICKY;
        }
        appContext = getApplicationContext();
        // Set before connect is queued, because connect returns at once while running is false.
        running = true;
        run(SmackService::connect);
        // START_STICKY lets the system recreate the service after killing it, and onStartCommand
        // then queues connect again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        // The disconnect is queued behind any steps already waiting. Since running is already
        // false, a queued connect or retry that runs first returns without connecting.
        run(SmackService::disconnect);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Catches a RuntimeException from a step and logs it, so one bad step does not keep the steps
     * queued after it from running.
     */
    private static void run(Runnable step) {
        worker.execute(() -> {
            try {
                step.run();
            } catch (RuntimeException e) {
                Log2.exception(TAG, "Chat step failed", e);
            }
        });
    }

    private static void enqueue(final String messageId, final Action1<Message> send) {
        run(() -> {
            if (!loggedIn) {
                Log2.debug(TAG, "Not logged in: message " + messageId + " goes out after login");
                return;
            }
            Message message = MessageStore.getInstance(appContext).get(messageId);
            // An id with no stored message is dropped without a log.
            if (message != null) {
                send.call(message);
            }
        });
    }

    private static void connect() {
        // A second start while a connection exists, or a retry after the service has stopped, does
        // nothing.
        if (!running || connection != null) {
            return;
        }
        AppConfig config = AppConfig.getInstance();
        final SmackConnection newConnection = new SmackConnection(appContext, config.getHostName(),
                config.getXmppDomain(), SelfInfoStore.getSelfCommunicationId(appContext),
                SelfInfoStore.getSelfCommunicationPassword(appContext), null);
        // The callbacks run on other threads and only queue work. They capture newConnection so
        // that loggedIn and failed can tell an old connection from the current one.
        newConnection.setCallback(new SmackConnection.ConnectionCallback() {
            @Override
            public void onError(Exception e) {
                run(() -> failed(newConnection, e));
            }

            @Override
            public void onAuthenticated(boolean reconnect) {
                run(() -> loggedIn(newConnection));
            }
        });
        // Assigned before connecting, so any report the connection makes already matches the
        // current connection when its queued step runs.
        connection = newConnection;
        newConnection.setupConnection();
        if (!newConnection.connect()) {
            // A false return is handled here directly, as if it were an error report, since this
            // code is already on the worker.
            failed(newConnection, new Exception("connect failed"));
        }
    }

    private static void loggedIn(SmackConnection reporter) {
        if (reporter != connection) {
            return;
        }
        Log2.info(TAG, "Logged in");
        loggedIn = true;
        retryDelayS = FIRST_RETRY_DELAY_S;
        List<Message> unsent = MessageStore.getInstance(appContext).getUnsentMessages();
        // A null list means there is nothing to resend.
        if (unsent == null) {
            return;
        }
        for (Message message : unsent) {
            String conversationId = message.conversationCommunicationId;
            // Routes each message by its id: ids without the group prefix go as direct messages,
            // prefixed old-message requests are fetched, and other prefixed ids are published to
            // the group.
            if (!GPrefixUtils.hasGPrefix(conversationId)) {
                connection.sendMessage(message);
            } else if (MessageBody.MessageType.CONTROL_GET_OLD_GROUP_MESSAGES_VER_1.equals(message.getMessageType())) {
                fetchOldGroupMessages(message);
            } else {
                publish(conversationId, message);
            }
        }
    }

    private static void failed(SmackConnection reporter, Exception e) {
        // Ignores a late report from a connection that has already been replaced or shut down.
        if (reporter != connection) {
            return;
        }
        Log2.warn(TAG, "Connection failed: " + e.getMessage() + ". Reconnecting in " + retryDelayS + " s");
        loggedIn = false;
        connection.instantShutDown();
        connection = null;
        // The retry == null check keeps at most one reconnect pending. No retry is scheduled once
        // the service has stopped.
        if (running && retry == null) {
            // The timer fires on the worker and queues connect as a new step through run. It
            // clears retry first, so the next failure can schedule again.
            retry = worker.schedule(() -> run(() -> {
                retry = null;
                connect();
            }), retryDelayS, TimeUnit.SECONDS);
            // The wait uses the current delay and then doubles it: a first failure waits 5 s, the
            // next one 10 s.
            retryDelayS = Math.min(retryDelayS * 2, MAX_RETRY_DELAY_S);
        }
    }

    private static void disconnect() {
        if (retry != null) {
            retry.cancel(false);
            retry = null;
        }
        if (connection != null) {
            // Detached before shutdown. Any report that still reached failed would be ignored
            // anyway, since connection becomes null.
            connection.setCallback(null);
            connection.instantShutDown();
            connection = null;
        }
        loggedIn = false;
    }

    /** Group messages have no ack or receipt: a successful publish is what marks them sent. */
    private static void publish(String groupCommunicationId, Message message) {
        String json;
        try {
            // Serializes the message body's communication copy, not the stored body itself.
            json = JsonUtils.getWriter().writeValueAsString(message.messageBody.getCommunicationCopy());
        } catch (JsonProcessingException e) {
            Log2.error(TAG, "Cannot write message " + message.getId() + ": " + e.getMessage());
            return;
        }
        // A false result leaves the message SENDING, so the next login publishes it again.
        if (connection.getGroupMessageManager().publish(groupCommunicationId, json)) {
            MessageStore.getInstance(appContext).updateMessageStatus(message.getId(), Message.Status.SUCCESSFULLY_SENT);
        }
    }

    /**
     * Reads the group's stored items as if they had just arrived; the request itself is never
     * published. It stays SENDING, and is asked again after the next login, until a reply comes.
     */
    private static void fetchOldGroupMessages(Message request) {
        String groupId = request.conversationCommunicationId;
        List<Stanza> replies;
        try {
            // Blocks the worker until the items arrive or the stream fails, so every other step
            // waits meanwhile. toList always yields one list, so single() has one value to return.
            replies = connection.getGroupMessageManager().getItems(groupId, OLD_GROUP_MESSAGES_COUNT)
                    .toList().toBlocking().single();
        } catch (RuntimeException e) {
            Log2.warn(TAG, "No old messages of " + groupId + ": " + e.getMessage());
            return;
        }
        for (Stanza reply : replies) {
            // Skips any reply that PubSubClient does not treat as an items result.
            if (!PubSubClient.isItemsResult(reply)) {
                continue;
            }
            // Takes the item list from the reply's first extension.
            for (ExtensionElement item : ((ItemsExtension) reply.getExtensions().get(0)).getItems()) {
                MessageBody body = new MessageBody();
                try {
                    // Each item has its own try, so one item that cannot be read does not stop the
                    // rest. Only items that parseOldGroupItem accepts are passed on.
                    if (MessageConverter.parseOldGroupItem((Item) item, body)) {
                        IncomingMessageHandler.handleIncomingMessageBody(groupId, body);
                    }
                } catch (Exception e) {
                    Log2.exception(TAG, "Old group message not handled", e);
                }
            }
        }
        // Reached whenever getItems does not throw, even if no reply held any items, so the
        // request is then marked sent.
        MessageStore.getInstance(appContext).updateMessageStatus(request.getId(), Message.Status.SUCCESSFULLY_SENT);
    }
}
