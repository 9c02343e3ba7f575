package com.alsavex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.widgets.PropertiesLoader;
import com.alsavex.gallery.R;
import com.alsavex.messenger.auth.RegistrationFlow;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.data.S3TransferInfo;
import com.alsavex.messenger.data.S3TransferInfoStore;
import com.alsavex.messenger.rx.ObjectCollector;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.alsavex.messenger.social.FriendFinderService;
import com.alsavex.messenger.social.TransferType;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Runs RegistrationFlow with the device's number; returns the steps' results in order. */
    public static List<Boolean> register(String phoneNumber) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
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
        Api.AddObjectResponse added = (Api.AddObjectResponse) up.get(0);
        String docid = added.docid;
        // a finished transfer leaves nothing to resume
        assertNull(S3TransferInfoStore.getInstance().get(S3TransferInfo.getKey(added.s3Endpoint, added.bucketName,
                added.objectKey, file.getPath(), TransferType.UPLOAD)));

        String back = new File(context.getFilesDir(), "back").getPath();
        List<Object> down = collect(BackendUtils.constructDownloadMediaObservable(new ObjectCollector(), docid, back));
        assertEquals(back + ".mp4", ((BackendUtils.FilePathConstructedUpdate) down.get(1)).getFilePath());
        assertArrayEquals(data, Files.readAllBytes(new File(back + ".mp4").toPath()));
    }

    /** The phone book: one row per (display name, number). */
    public static class PhoneBook extends ContentProvider {
        static String newcomer; // a number nobody has registered yet
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"Bob", "(415) 555-0103"});
            cursor.addRow(new Object[]{"Me", "+1 415 555 0104"});
            cursor.addRow(new Object[]{"Nobody", newcomer});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactSyncFindsFriendsAmongRegisteredUsers() throws Exception {
        register("+14155550103");
        String bobId = SelfInfoStore.getSelfCommunicationId(context);
        register("+14155550104");
        PhoneBook.newcomer = String.format("+1650%07d", System.currentTimeMillis() % 10_000_000L);
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);

        assertTrue(ContactsUpdateService.copyContactsToDb(context, true));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Robolectric.buildService(ContactsUpdateService.class, app.getNextStartedService()).create().startCommand(0, 1);
        await(() -> app.peekNextStartedService() != null);
        Robolectric.buildService(FriendFinderService.class, app.getNextStartedService()).create().startCommand(0, 1);

        ContactsInfoStore contacts = ContactsInfoStore.getInstance(context);
        await(() -> contacts.get("+14155550103").isRegisteredUser);
        assertEquals(bobId, contacts.get("+14155550103").communicationId);
        assertEquals("Bob", contacts.get("+14155550103").displayName);
        assertFalse(contacts.get(PhoneBook.newcomer).isRegisteredUser);
        assertNull("own number is not a contact", contacts.get("+14155550104"));
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        assertEquals("the first search is silent", 0, shadowOf(notifications).size());

        // a contact who registers later is announced
        register(PhoneBook.newcomer);
        String nobodyId = SelfInfoStore.getSelfCommunicationId(context);
        register("+14155550104");
        assertTrue(FriendFinderService.requestRefreshUnregisteredFriends(context));
        Robolectric.buildService(FriendFinderService.class, app.getNextStartedService()).create().startCommand(0, 2);
        await(() -> contacts.get(PhoneBook.newcomer).isRegisteredUser);
        await(() -> shadowOf(notifications).size() == 1);
        assertEquals("Nobody just joined Vingo.", shadowOf(shadowOf(notifications).getNotification(nobodyId, 4))
                .getContentText().toString());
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
