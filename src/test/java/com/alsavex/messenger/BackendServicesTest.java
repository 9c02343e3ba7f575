package com.alsavex.messenger;

import static org.junit.Assert.assertArrayEquals;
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
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.rx.ObjectCollector;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import rx.Observable;

/** Needs the stand-in servers (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class BackendServicesTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Analytics.init(context, false, false, R.raw.experiments_config, 0);
        PropertiesLoader.path = "assets/gallery.properties";
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs RegistrationFlow with the device's number; returns the steps' results in order. */
    List<Boolean> register(String phoneNumber) throws InterruptedException {
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
        final List<Boolean> results = new ArrayList<>();
        new RegistrationFlow().authenticate(new RegistrationFlow.RegistrationCallback() {
            @Override public void onDigitsResult(boolean success) { results.add(success); }
            @Override public void onCognitoResult(boolean success) { results.add(success); }
            @Override public void onCreateUserResult(boolean success) { results.add(success); }
        });
        await(() -> results.size() == 3 || results.contains(false));
        return results;
    }

    @Test
    public void registrationStoresAnIdentityWhoseChatAccountLogsIn() throws Exception {
        assertEquals(Arrays.asList(true, true, true), register("+14155550101"));
        String id = SelfInfoStore.getSelfCommunicationId(context);
        assertFalse(id.isEmpty());
        assertEquals("+14155550101", SelfInfoStore.getSelfPhoneNumber(context));
        XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setServiceName("localhost").setHost("127.0.0.1")
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword(id, SelfInfoStore.getSelfCommunicationPassword(context)).build());
        connection.connect().login();
        assertTrue(connection.isAuthenticated());
        connection.disconnect();

        // a device without a phone number: the phone sign-in fails and nothing more is tried
        assertEquals(Arrays.asList(false), register(null));
    }

    @Test
    public void uploadedMediaDownloadsBackByteForByte() throws Exception {
        register("+14155550102");
        byte[] data = new byte[300_000];
        new Random().nextBytes(data);
        File file = new File(context.getFilesDir(), "clip.mp4");
        Files.write(file.toPath(), data);

        List<Object> up = collect(BackendUtils.constructUploadMediaObservable(new ObjectCollector(),
                file.getPath(), "local" + System.nanoTime()));
        String docid = ((Api.AddObjectResponse) up.get(0)).docid;

        String back = new File(context.getFilesDir(), "back").getPath();
        List<Object> down = collect(BackendUtils.constructDownloadMediaObservable(new ObjectCollector(), docid, back));
        assertEquals(back + ".mp4", ((BackendUtils.FilePathConstructedUpdate) down.get(1)).getFilePath());
        assertArrayEquals(data, Files.readAllBytes(new File(back + ".mp4").toPath()));
    }

    static List<Object> collect(Observable<Object> observable) throws InterruptedException {
        final List<Object> items = new ArrayList<>();
        final Throwable[] error = {null};
        final boolean[] done = {false};
        observable.subscribe(items::add, e -> { error[0] = e; done[0] = true; }, () -> done[0] = true);
        await(() -> done[0]);
        if (error[0] != null) throw new AssertionError(error[0]);
        return items;
    }
}
