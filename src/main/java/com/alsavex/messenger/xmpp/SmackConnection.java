/*
 * Wraps a Smack TCP connection for the messenger and ties it to the message store and the app.
 * Setup builds a TLS-required connection with stream management and resumption, then attaches
 * handlers for incoming messages, delivery receipts, ping failures, connection problems and roster
 * changes before any connect. Outgoing messages go through MessageConverter, and the store marks
 * them sent when the server acknowledges their stanza id and delivered when a receipt for that id
 * arrives. Incoming stanzas are parsed and passed to IncomingMessageHandler. Failures and
 * authentication are reported through ConnectionCallback, and roster state is rebroadcast inside
 * the app.
 */
package com.alsavex.messenger.xmpp;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.IncomingMessageHandler;
import com.alsavex.messenger.xmpp.pubsub.PubSubClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FlexibleStanzaTypeFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;
import org.jivesoftware.smack.sm.StreamManagementException;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.jivesoftware.smackx.receipts.DeliveryReceipt;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.jivesoftware.smackx.receipts.DeliveryReceiptRequest;
import org.jivesoftware.smackx.receipts.ReceiptReceivedListener;

/**
 * Owns one XMPP TCP connection and its listeners. setupConnection must run before connect,
 * sendMessage or isConnected, because those read fields it fills.
 */
public class SmackConnection {

    /**
     * Starts as "SmackConnection()" and gains the connection counter once setupConnection has
     * created the connection.
     */
    private String logTag;
    /**
     * These listener fields hold the exact instances registered in setupConnection, so
     * removeListeners can detach the same objects.
     */
    ConnectionStateListener connectionListener;
    StanzaListener syncStanzaListener;
    ReceiptReceivedListener receiptListener;
    DeliveryReceiptManager receiptManager;
    PingFailureListener pingFailedListener;
    RosterChangeListener rosterListener;
    private final String host;
    private final String serviceName;
    private final String userName;
    private final String password;
    private final MessageStore messageStore;
    private PingManager pingManager;
    private Roster roster;
    private final Context appContext;
    private XMPPTCPConnection connection;
    private PubSubClient groupMessageManager;
    /**
     * May be null or replaced through setCallback. Every listener checks it for null before
     * calling it.
     */
    private ConnectionCallback callback;
    private ConnectionMonitor connectionMonitor;

    public SmackConnection(Context context,
                           String host,
                           String serviceName,
                           String userName,
                           String password,
                           ConnectionCallback callback) {
        updateLogTag();
        Log2.debug(logTag, "SmackConnection host: " + host + ", domain: " + serviceName + ", userName: " + userName);
        this.appContext = context.getApplicationContext();  // Always use the application context
        this.host = host;
        this.serviceName = serviceName;
        this.userName = userName;
        this.password = password;
        this.callback = callback;
        // Send and delivery statuses are written to this store from Smack's listener callbacks.
        messageStore = MessageStore.getInstance(appContext);
    }

    public void setupConnection() {
        Log2.debug(logTag, "setupConnection()");
        final XMPPTCPConnectionConfiguration.Builder configuration = XMPPTCPConnectionConfiguration.builder();
        // The resource part of the full JID is the app's package name.
        configuration.setResource(appContext.getPackageName());
        configuration.setServiceName(serviceName);
        configuration.setUsernameAndPassword(userName, password);
        configuration.setHost(host);

        // With security mode required, the connection fails rather than continuing unencrypted
        // when TLS can't be set up.
        configuration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        // These static calls change the default for every XMPPTCPConnection created later in the
        // process. The instance setters below enable the same for this connection.
        XMPPTCPConnection.setUseStreamManagementDefault(true);
        XMPPTCPConnection.setUseStreamManagementResumptionDefault(true);

        connection = new XMPPTCPConnection(configuration.build());
        // Rerun now that the connection exists, so later log lines carry its counter.
        updateLogTag();
        connection.setUseStreamManagement(true);
        connection.setUseStreamManagementResumption(true);
        // Asks the server to keep the session resumable for up to 7200 seconds, two hours, after a
        // drop.
        connection.setPreferredResumptionTime(7200);
        connectionListener = new ConnectionStateListener();
        connection.addConnectionListener(connectionListener);

        // Each listener is attached before connect runs, so no stanza or state change from the
        // first connect is missed.
        registerIncomingListener(connection);

        registerReceiptListener(connection);

        setupPing(connection);

        // Group messaging runs on this same connection. getGroupMessageManager returns null until
        // this line has run.
        groupMessageManager=new PubSubClient(connection);

        roster = Roster.getInstanceFor(connection);
        rosterListener = new RosterChangeListener();
        roster.addRosterListener(rosterListener);
    }

    public PubSubClient getGroupMessageManager() {
        return groupMessageManager;
    }

    /**
     * Returns true only when connect and, if still needed, login both finish without an IO, Smack
     * or XMPP exception. The callback learns of authentication separately, through
     * ConnectionStateListener.
     */
    public boolean connect() {
        Log2.debug(logTag, "connect()");
        boolean gotConnection;
        try {
            connection.connect();
            // Login is skipped when the connection already reports itself authenticated after
            // connect.
            if (!connection.isAuthenticated()) {
                connection.login();
            }
            gotConnection = true;
        } catch (IOException | SmackException | XMPPException e) {
            Log2.warn(logTag, "connect(). error: " + e.getMessage());
            gotConnection = false;
        }
        return gotConnection;
    }

    /**
     * Throws NullPointerException once disconnect or instantShutDown has cleared the connection.
     */
    public boolean isConnected() {
        return connection.isConnected();
    }

    public void setCallback(ConnectionCallback callback) {
        this.callback = callback;
    }

    /**
     * Two watchers report trouble. PingManager pings at the interval from AppConfig and calls
     * PingFailureListener on failure, and the per-connection ConnectionMonitor reports
     * not-connected and not-authenticated states through ConnectionProblemHandler.
     */
    private void setupPing(XMPPTCPConnection connection) {
        pingFailedListener = new PingFailureListener();
        pingManager = PingManager.getInstanceFor(connection);
        pingManager.setPingInterval(AppConfig.getInstance().getPingInterval());
        pingManager.registerPingFailedListener(pingFailedListener);

        connectionMonitor = ConnectionMonitor.getInstanceFor(connection);
        connectionMonitor.setEnabled(true);
        connectionMonitor.setConnectionProblemListener(new ConnectionProblemHandler());
    }

    /**
     * Hands each matching stanza to IncomingMessageListener as a sync listener. The filter passes
     * messages of type chat or normal that carry no delivery receipt extension, leaving receipts
     * to DeliveryReceiptManager.
     */
    private void registerIncomingListener(XMPPTCPConnection connection) {
        // Exclude delivery receipts.
        final NotFilter receiptFilter = new NotFilter(new StanzaExtensionFilter(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE));

        // Accept chat or normal messages.
        final OrFilter normalFilter = new OrFilter(MessageTypeFilter.CHAT, new FlexibleStanzaTypeFilter<Message>() {
            @Override
            protected boolean acceptSpecific(Message message) {
                // FlexibleStanzaTypeFilter hands only Message stanzas to this check, so other
                // stanza kinds are rejected.
                return message.getType() == Message.Type.normal;
            }
        });

        // Chat and normal messages that are not receipts.
        final AndFilter combinedFilter = new AndFilter(normalFilter, receiptFilter);

        syncStanzaListener = new IncomingMessageListener();
        connection.addSyncStanzaListener(syncStanzaListener, combinedFilter);
    }

    private void registerReceiptListener(XMPPTCPConnection connection) {
        // ProviderManager is static, so these registrations let receipt and receipt-request
        // elements parse into their typed classes for every connection in the process.
        ProviderManager.addExtensionProvider(DeliveryReceipt.ELEMENT, DeliveryReceipt.NAMESPACE, new DeliveryReceipt.Provider());
        ProviderManager.addExtensionProvider(DeliveryReceiptRequest.ELEMENT, new DeliveryReceiptRequest().getNamespace(), new DeliveryReceiptRequest.Provider());

        receiptManager = DeliveryReceiptManager.getInstanceFor(connection);
        receiptListener = new ReceiptReceivedListener() {
            @Override
            public void onReceiptReceived(String fromId, String toId, String messageId, Stanza packet) {
                Log2.debug(logTag, "Message receipt: fromId: " + fromId + ", toId: " + toId + ", messageId: " + messageId + ", packet: " + packet);
                // messageId is the id of the original stanza, which createStanza set to the app
                // message id, so this update finds the stored message.
                messageStore.updateMessageStatus(messageId, com.alsavex.messenger.data.Message.Status.SUCCESSFULLY_DELIVERED);
            }
        };

        receiptManager.addReceiptReceivedListener(receiptListener);
        // With mode always, Smack answers every incoming message that requests a receipt, whoever
        // sent it.
        receiptManager.setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
    }

    /**
     * Listeners stay registered here; only instantShutDown removes them.
     */
    public void disconnect() {
        Log2.debug(logTag, "disconnect()");
        if (connection != null) {
            connection.disconnect();
        }
        // Nulled in both cases, so setupConnection must run again before connect or sendMessage is
        // used on this object.
        connection = null;
    }

    public void instantShutDown() {
        Log2.debug(logTag, "instantShutDown()");
        if (connection != null) {
            connection.instantShutdown();
            // removeListeners runs before the field is nulled because it detaches through
            // connection.
            removeListeners();
            connection = null;
        }
    }

    /**
     * Needs every listener field set by setupConnection and a non-null connection. It nulls
     * connectionMonitor, so it is only reached once per connection through instantShutDown.
     */
    private void removeListeners() {
        connection.removeConnectionListener(connectionListener);
        connection.removeSyncStanzaListener(syncStanzaListener);
        receiptManager.removeReceiptReceivedListener(receiptListener);
        pingManager.unregisterPingFailedListener(pingFailedListener);
        roster.removeRosterListener(rosterListener);
        connectionMonitor.setEnabled(false);
        connectionMonitor.setConnectionProblemListener(null); // Remove ConnectionProblemListener
        connectionMonitor = null;
    }

    /**
     * Rebuilds the whole list on each roster event, with one "user: Online" or "user: Offline"
     * string per entry. For example, the entry reads "u1@d: Online" when that contact has an
     * available presence.
     */
    private void publishRosterBroadcast() {
        ArrayList<String> rosterList = new ArrayList<>();
        Roster roster = Roster.getInstanceFor(connection);
        for (RosterEntry entry : roster.getEntries()) {
            String presence = roster.getPresence(entry.getUser()).isAvailable() ? "Online" : "Offline";
            rosterList.add(entry.getUser() + ": " + presence);
        }
        final Intent intent = new Intent("SmackService.NEW_ROSTER_AVAILABLE");
        // setPackage limits delivery to receivers inside this app.
        intent.setPackage(appContext.getPackageName());
        intent.putStringArrayListExtra("SmackService.UPDATED_ROSTER_LIST", rosterList);

        // Deliver the broadcast with foreground priority
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            intent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
        }
        appContext.sendBroadcast(intent);
    }

    public void sendMessage(final com.alsavex.messenger.data.Message message) {
        Log2.debug(logTag, "sendMessage()");
        try {
            final String messageId = message.getId();
            // The ack listener is added before sending, so the server's stream-management
            // acknowledgement can't arrive before it is registered. When the ack comes, the
            // listener marks the message SUCCESSFULLY_SENT.
            connection.addStanzaIdAcknowledgedListener(messageId, new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) throws SmackException.NotConnectedException {
                    Log2.debug(logTag, "Successfully Sent message. messageId: " + messageId);
                    messageStore.updateMessageStatus(messageId, com.alsavex.messenger.data.Message.Status.SUCCESSFULLY_SENT);
                }
            });
            org.jivesoftware.smack.packet.Message xmppMessage = MessageConverter.toStanza(message);
            connection.sendStanza(xmppMessage);
        } catch (SmackException.NotConnectedException e) {
            Log2.warn(logTag, "sendMessage(). NotConnectedException e: " + e.getMessage());
        } catch (StreamManagementException.StreamManagementNotEnabledException e) {
            Log2.warn(logTag, "sendMessage(). StreamManagementNotEnabledException e: " + e.getMessage());
        }
    }

    /**
     * The counter from the connection tells instances apart in the log, for example
     * "SmackConnection(3)".
     */
    private void updateLogTag() {
        if (connection == null)
        {
            logTag = "SmackConnection()";
        }
        else
        {
            logTag = "SmackConnection(" + connection.getConnectionCounter() + ")";
        }
    }

    /**
     * Parses each stanza into a fresh MessageBody, and a null sender from MessageConverter drops
     * the stanza. Any exception from IncomingMessageHandler is logged and swallowed so it doesn't
     * escape into Smack's stanza processing.
     */
    private class IncomingMessageListener implements StanzaListener {
        @Override
        public void processPacket(Stanza stanza) throws SmackException.NotConnectedException {
            Message xmppMessage = (Message) stanza;
            MessageBody body = new MessageBody();
            final String jidSubmitter = MessageConverter.parseIncoming(xmppMessage, body);
            if (jidSubmitter == null) {
                Log2.error(logTag, "Dropping message. Error parsing xmppMessage: " + xmppMessage);
                return;
            }
            try {
                IncomingMessageHandler.handleIncomingMessageBody(jidSubmitter, body);
            } catch (Exception e) {
                Log2.exception(logTag, "Exception in incomingMessageHandler", e);
            }
        }
    }

    /**
     * Only reports the failure through onError. Recovery, such as the shutdown and reconnect named
     * in the log, is left to whoever supplied the callback.
     */
    private class PingFailureListener implements PingFailedListener {
        @Override
        public void pingFailed() {
            Log2.warn(logTag, "Ping failed. Do instant shutdown and reconnect.");
            if (callback != null) {
                callback.onError(new Exception("Ping Failed."));
            }
        }
    }

    /**
     * Of these events only authenticated and connectionClosedOnError reach the callback; the rest
     * are only logged.
     */
    private class ConnectionStateListener implements ConnectionListener {

        @Override
        public void connected (XMPPConnection xmppConnection) {
            Log2.debug(logTag, "connected()");
        }


        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean resumed) {
            // resumed is true when a stream-management session was resumed rather than a new login
            // performed.
            Log2.debug(logTag, "authenticated()");
            if (callback != null) {
                callback.onAuthenticated(resumed);
            }
        }

        @Override
        public void connectionClosed() {
            Log2.debug(logTag, "connectionClosed()");
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log2.warn(logTag, "connectionClosedOnError(). error: " + e.getMessage());
            if (callback != null) {
                callback.onError(e);
            }
        }

        @Override
        public void reconnectionSuccessful() {
            Log2.debug(logTag, "reconnectionSuccessful()");
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log2.debug(logTag, "reconnectingIn()");
        }

        @Override
        public void reconnectionFailed(Exception e) {
            Log2.debug(logTag, "reconnectionFailed()");
        }
    }

    /**
     * Every roster change, including a presence change, triggers a full rebroadcast through
     * publishRosterBroadcast.
     */
    private class RosterChangeListener implements RosterListener {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            Log2.debug(logTag, "entriesAdded()");
            publishRosterBroadcast();
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            Log2.debug(logTag, "entriesUpdated()");
            publishRosterBroadcast();
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            Log2.debug(logTag, "entriesDeleted()");
            publishRosterBroadcast();
        }

        @Override
        public void presenceChanged(Presence presence) {
            Log2.debug(logTag, "presenceChanged()");
            publishRosterBroadcast();
        }
    }

    /**
     * Turns ConnectionMonitor's two problem states into onError calls with distinct messages.
     */
    private class ConnectionProblemHandler implements ConnectionMonitor.ConnectionProblemListener {
        @Override
        public void onNotConnected() {
            Log2.warn(logTag, "PingConnectionProblemListener::notConnected.");
            if (callback != null) {
                callback.onError(new Exception("Ping Failed. notConnected."));
            }
        }

        @Override
        public void onNotAuthenticated() {
            Log2.warn(logTag, "PingConnectionProblemListener::notAuthenticated.");
            if (callback != null) {
                callback.onError(new Exception("Ping Failed. notAuthenticated."));
            }
        }
    }

    /**
     * onError receives ping failures, monitor problems and connections closed on error.
     * onAuthenticated receives Smack's resumed flag.
     */
    public interface ConnectionCallback {
        void onError(Exception e);
        void onAuthenticated(boolean reconnect);
    }
}
