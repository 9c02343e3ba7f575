/*
 * Runs RegistrationFlow against local backend services and checks the stored identity by logging
 * it in over XMPP. setUp prepares analytics, the properties path and the phone-state permission in
 * each test's fresh application. register sets the device number, runs the flow and collects its
 * three step results in callback order. await polls a condition while draining the main looper.
 * connect gives other tests a bare chat client for any user. The test registers once with a number
 * and once without one; the second case relies on the flow reporting a single failure and
 * stopping.
 */
package com.alsavex.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;
import com.alsavex.messenger.auth.RegistrationFlow;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.receipts.DeliveryReceiptManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

/** Needs the stand-in servers (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Analytics.init(context, false, false, R.raw.experiments_config, 0);
        // The path is a static field, so from here on every load in this JVM reads the gallery
        // properties file.
        PropertiesLoader.path = "assets/gallery.properties";
        // Granting the permission lets the flow read the line number that register sets.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Checks done before each idle, so a condition that already holds returns at once. Otherwise
     * the method idles the main looper and sleeps 10 ms per round, so callbacks posted to the main
     * thread get to run. The test fails with "timed out" once 60 s pass without done holding.
     */
    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A plain chat client for this user that answers delivery receipts and collects the messages it gets. */
    public static XMPPTCPConnection connect(String[] user, BlockingQueue<String> inbox) throws Exception {
        // SecurityMode.required means the connection fails unless the server offers TLS. The
        // service name and host both point the client at the local machine.
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("127.0.0.1").setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(user[0], user[1]).build());
        // With always, every incoming message that asks for a delivery receipt gets one, so the
        // sending side can see its message as delivered.
        DeliveryReceiptManager.getInstanceFor(connection).setAutoReceiptMode(DeliveryReceiptManager.AutoReceiptMode.always);
        // The filter passes only Message stanzas, and each one's XML is added to inbox. The
        // listener is asynchronous, so inbox is filled from another thread, which is why it is a
        // BlockingQueue.
        connection.addAsyncStanzaListener(stanza -> inbox.add(stanza.toXML().toString()),
                stanza -> stanza instanceof org.jivesoftware.smack.packet.Message);
        // Both calls block until they finish. The caller owns the returned connection and must
        // disconnect it.
        connection.connect().login();
        return connection;
    }

    /** Runs RegistrationFlow with the device's number; returns the steps' results in order. */
    public static List<Boolean> register(String phoneNumber) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
        // The callbacks append in the order the flow calls them, so index 0 is the phone sign-in,
        // 1 the identity step and 2 user creation.
        final List<Boolean> results = new ArrayList<>();
        new RegistrationFlow().authenticate(new RegistrationFlow.RegistrationCallback() {
            @Override public void onDigitsResult(boolean success) { results.add(success); }
            @Override public void onCognitoResult(boolean success) { results.add(success); }
            @Override public void onCreateUserResult(boolean success) { results.add(success); }
        });
        // Waiting stops at the first false, because the flow reports a failure and goes no
        // further. A device with no number yields [false] and returns at once instead of timing
        // out after 60 s.
        await(() -> results.size() == 3 || results.contains(false));
        return results;
    }

    @Test
    public void registrationStoresAnIdentityWhoseChatAccountLogsIn() throws Exception {
        // All three steps must succeed before the stored identity is read back.
        assertEquals(Arrays.asList(true, true, true), register("+14155550101"));
        String id = SelfInfoStore.getSelfCommunicationId(context);
        assertFalse(id.isEmpty());
        assertEquals("+14155550101", SelfInfoStore.getSelfPhoneNumber(context));
        // Logging in with the stored id and password shows that the flow created a working chat
        // account, not only local records.
        XMPPTCPConnection connection = connect(new String[] {id, SelfInfoStore.getSelfCommunicationPassword(context)}, new LinkedBlockingQueue<>());
        assertTrue(connection.isAuthenticated());
        // Disconnecting ends the session before the second registration runs in the same test.
        connection.disconnect();

        // a device without a phone number: the phone sign-in fails and nothing more is tried
        assertEquals(Arrays.asList(false), register(null));
    }
}
