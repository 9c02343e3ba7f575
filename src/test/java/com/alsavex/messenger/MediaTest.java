/*
 * Walks the messenger's media features end to end: recording and sending video, sharing from the
 * camera or another app, trips, invites, the profile photo, phone-book sync and the photo prompt.
 * Each test builds activities directly and feeds them the results the system would return. It then
 * waits with await, which drains the main looper and runs any services the app asked to start,
 * until the expected store state appears. Small content providers answer for the media store, the
 * phone book and another app's files; their rows live in static fields that tests fill before use.
 * Transfer progress arrives through EventBus into a list, and tearDown destroys every service
 * started.
 */
package com.alsavex.messenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alsavex.camera.library.CameraActivity;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.MediaDirectory;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.utils.ViewUtils;
import com.alsavex.common.library.video.VideoCardView;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.messenger.data.Message;
import com.alsavex.messenger.data.MessageBody;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.alsavex.messenger.messaging.ConversationActivity;
import com.alsavex.messenger.messaging.DownloadMediaPreferences;
import com.alsavex.messenger.messaging.HomeActivity;
import com.alsavex.messenger.messaging.MediaItemConfirmationActivity;
import com.alsavex.messenger.messaging.ProfileUpdateActivity;
import com.alsavex.messenger.social.ContactPickerDataProvider;
import com.alsavex.messenger.social.ContactPickerItemView;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.alsavex.messenger.social.InviteContactActivity;
import com.alsavex.messenger.social.ShareMediaActivity;
import com.alsavex.messenger.social.TripContactsPickerActivity;
import com.alsavex.messenger.social.UpdateTripActivity;
import com.alsavex.messenger.widgets.ContactPickerView;
import com.alsavex.messenger.xmpp.SmackService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

/** Media messages, sharing, invites, profile and trips. Needs the stand-in servers (stubs/start). */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private Context context;
    /**
     * Every service built by runStartedServices, kept so tearDown and stopServices can destroy
     * them. The list size also supplies each start id.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();
    /**
     * Filled by onProgress from the event bus and read by the video test to check that an upload
     * reached its end.
     */
    private final List<ChatBroadcaster.TransferProgressEvent> progress = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The default bus is process-wide, so registering here must be matched by the unregister
        // in tearDown, or a later test's events would reach this instance.
        EventBus.getDefault().register(this);
        // MediaInfo takes a duration of 5000 ms and a preparation delay of 0, so players prepare
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0)); // every video plays 5 s
        // Reporting the storage as mounted lets code that checks it before reading or writing
        // media go ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registering under MediaStore's authority routes the app's media queries and calls to
        // MediaStoreProvider.
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
        TripInfoStore.getInstance().endCurrentTrip(); // the stores outlive each test's application
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Services are destroyed after unregistering, so their teardown events no longer reach
        // this instance.
        stopServices();
    }

    private void stopServices() {
        for (ServiceController<?> service : services) service.destroy();
        services.clear();
    }

    @Subscribe
    public void onProgress(ChatBroadcaster.TransferProgressEvent event) {
        progress.add(event);
    }

    /** The media store: the camera photos taken, no camera videos; a file it is asked to scan keeps its file Uri. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Static, so every instance and test shares it; a test that depends on it clears it first.
         */
        static final List<String> photos = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Rows are added only for image URIs. Each row is the list index followed by the path,
            // so the caller's projection must name exactly two columns in that order, or
            // MatrixCursor.addRow rejects the row. Video queries get an empty cursor.
            for (int i = 0; uri.toString().contains("images") && i < photos.size(); i++) cursor.addRow(new Object[]{i, photos.get(i)});
            return cursor;
        }
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Whatever the method, the reply carries a file Uri built from arg under EXTRA_STREAM,
            // so a scanned file keeps its own path.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** The phone book: one row per (display name, number). */
    public static class PhoneBook extends MediaStoreProvider {
        /**
         * Each row must have as many values as the caller's projection has columns, in the same
         * order.
         */
        static final List<Object[]> rows = new ArrayList<>();
        /**
         * The selection and arguments are ignored, so every query gets every row.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] row : rows) cursor.addRow(row);
            return cursor;
        }
    }

    /** Another app's file provider: a file's name and size, no file path column. */
    public static class OtherAppFiles extends MediaStoreProvider {
        /**
         * Static, and it must be set before the app queries or opens the provider.
         */
        static File file;
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The columns are fixed whatever the projection asks for, and none gives a file path,
            // so the app can only reach the content through openFile.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every Uri opens the same file, read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }

    /** Idles the main looper and runs the services the app starts, as the system would, until done holds. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Wraps BackendServicesTest.await: the condition is checked first, and only when it fails
        // are pending services run before the next idle and sleep.
        BackendServicesTest.await(() -> {
            if (done.getAsBoolean()) return true;
            runStartedServices();
            return false;
        });
    }

    @SuppressWarnings("unchecked")
    private void runStartedServices() {
        // Drains every service intent queued since the last poll. Each service is created and
        // given a start command; the start id is the list size after adding, so the first service
        // gets 1 and the second 2.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            try {
                ServiceController<?> service = Robolectric.buildService(
                        (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName()), intent).create();
                services.add(service);
                service.startCommand(0, services.size());
            } catch (ClassNotFoundException e) {
                // A started component whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** Registers the device's number through the backend stand-in (again: the device becomes that user); returns its id. */
    private String register(String phoneNumber) throws InterruptedException {
        // The flow must report three successes. The id is read back from the self store, which now
        // holds this number's identity, so a later call switches the device to another user.
        assertEquals(Arrays.asList(true, true, true), BackendServicesTest.register(phoneNumber));
        return SelfInfoStore.getSelfCommunicationId(context);
    }

    private void addContact(String phoneNumber, String id, String name) {
        // The third argument is true only when an id is given. Passing null gives a phone-book
        // contact with no chat account, as the invite tests need.
        ContactsInfoStore.getInstance(context).update(phoneNumber, new ContactsInfo(phoneNumber, name, id != null, id, true));
    }

    private static <T extends Activity> T nextActivity(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The started component must be exactly the expected class. The activity is then built
        // from that same intent, so its extras reach the screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The first view, depth first, that is a T. */
    private static <T extends View> T find(View root, Class<T> type) {
        // The root is checked before its children, so an outer match wins over one nested inside
        // it.
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps the row or button that shows this text. */
    private static void tap(View root, String text) {
        View view = withText(root, text);
        assertNotNull(text, view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }

    private static View withText(View root, String text) {
        // The whole text must match exactly; a view containing the text among other words does not
        // count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    private File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Random content makes the byte comparisons after download or copy prove a faithful
        // transfer, not a coincidence.
        new Random().nextBytes(data);
        File file = new File(context.getFilesDir(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private File picture(String name) throws Exception {
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8×8 JPEG, so code that decodes or crops the picture gets a valid image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private List<Message> messagesTo(String conversationId) {
        List<Message> found = new ArrayList<>();
        for (Message message : MessageStore.getInstance(context).getAll()) {
            // Messages are matched by conversation id, and the store's order is kept, so index 0
            // is the first stored.
            if (conversationId.equals(message.conversationCommunicationId)) found.add(message);
        }
        return found;
    }

    @Test
    public void recordedVideoIsConfirmedUploadedSentDownloadedByTheOtherSideAndWatchedFullScreen() throws Exception {
        String ann = register("+13125550141");
        // Registering twice leaves the device as the second user, while the first user's id is
        // kept as the conversation partner.
        String self = register("+13125550142");
        addContact("+13125550141", ann, "Ann");
        // The start is only queued here; the service is built and run by runStartedServices or
        // await.
        context.startService(new Intent(context, SmackService.class));
        File video = file("VID_1.mp4", 200_000);

        ConversationActivity conversation = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(context, ConversationActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", ann)).setup().get();
        // the record button asks the application for the camera, which records for this screen
        conversation.findViewById(R.id.input_form_camera).performClick();
        // The record button starts the camera for a result, and the shadow hands back that intent
        // so it can be answered.
        Intent camera = shadowOf(conversation).getNextStartedActivityForResult().intent;
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // The camera's answer carries the recorded file's path, which the conversation passes on
        // to the confirmation screen.
        shadowOf(conversation).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("EXTRA_RECORDED_MEDIA_PATH_STRING", video.getPath()));
        MediaItemConfirmationActivity confirmation = nextActivity(conversation, MediaItemConfirmationActivity.class);
        confirmation.findViewById(R.id.confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(confirmation).getResultCode());
        // Confirming only sets a result on the confirmation screen, so that result has to be
        // delivered to the conversation by hand, as the system would.
        shadowOf(conversation).receiveResult(confirmation.getIntent(), Activity.RESULT_OK, shadowOf(confirmation).getResultIntent());

        Message sent = messagesTo(ann).get(0);
        // Before any service has run, the message is stored but still waiting for its upload to
        // start.
        assertEquals(Message.Status.STARTING_UPLOAD, sent.messageStatus);
        // Running the queued upload service is what posts the sending notification checked next.
        runStartedServices();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The sending notification is looked up by id 2.
        assertEquals("Sending video to Ann", shadowOf(shadowOf(notifications).getNotification(2)).getContentText());

        // a picture from the gallery, cropped before it goes
        conversation.findViewById(R.id.input_form_gallery).performClick();
        Intent chooser = shadowOf(conversation).getNextStartedActivityForResult().intent;
        shadowOf(conversation).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("IMG_1.jpg"))));
        confirmation = nextActivity(conversation, MediaItemConfirmationActivity.class);
        confirmation.findViewById(R.id.messaging_conversation_media_item_confirmation_image_crop).performClick();
        // Cropping is answered by crop, which writes a new picture where the crop intent asks and
        // returns it.
        File cropped = crop(confirmation, Uri.fromFile(new File(context.getFilesDir(), "IMG_1.jpg")));
        confirmation.findViewById(R.id.confirm).performClick();
        shadowOf(conversation).receiveResult(confirmation.getIntent(), Activity.RESULT_OK, shadowOf(confirmation).getResultIntent());
        // The picture is whichever message to the same conversation is not the video.
        Message picture = messagesTo(ann).stream().filter(m -> !m.messageId.equals(sent.messageId)).findFirst().get();
        // The stored body points at the cropped file, not at the picked original.
        assertEquals(cropped.getPath(), ((MessageBody.NormalMediaContent) MessageBody.toContent(picture.messageBody)).mediaFilepath);
        await(() -> MessageStore.getInstance(context).get(sent.messageId).messageStatus == Message.Status.SUCCESSFULLY_SENT
                && MessageStore.getInstance(context).get(picture.messageId).messageStatus == Message.Status.SUCCESSFULLY_SENT);
        // Notification 2 is gone once both uploads have finished.
        assertNull(shadowOf(notifications).getNotification(2));
        // At least one progress event for the video must report its current bytes equal to its
        // total.
        assertTrue("upload progress to the end", progress.stream().anyMatch(
                e -> e.messageId.equals(sent.messageId) && e.bytesCurrent == e.bytesTotal));
        // Services are stopped before the device switches identity, so the chat service started
        // next signs in as the other user.
        stopServices();

        // Ann's phone (its own message store), on mobile data with "download on Wi-Fi only": the video waits
        register("+13125550141");
        // Removing the message makes this store look like the receiving phone's, which has never
        // held it.
        MessageStore.getInstance(context).remove(sent.messageId);
        DownloadMediaPreferences.setDownloadOnWifiOnly(true);
        context.startService(new Intent(context, SmackService.class));
        // The chat service delivers the message back into the store under the same id.
        await(() -> MessageStore.getInstance(context).has(sent.messageId));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        long settle = System.currentTimeMillis() + 1000;
        // A full second of idling and service runs, so any download that wrongly started would
        // have time to show.
        await(() -> System.currentTimeMillis() > settle);
        // With Wi-Fi-only downloads on, the video stays waiting to download.
        assertEquals(Message.Status.STARTING_DOWNLOAD, MessageStore.getInstance(context).get(sent.messageId).messageStatus);
        // turning the setting off fetches it
        ((android.support.v7.widget.Toolbar) home.findViewById(R.id.messaging_home_toolbar)).getMenu()
                .performIdentifierAction(R.id.action_download_on_wifi_only_setting, 0);
        // The download finishes only after the setting has been turned off.
        await(() -> MessageStore.getInstance(context).get(sent.messageId).messageStatus == Message.Status.DOWNLOADED);
        String path = ((MessageBody.NormalMediaContent) MessageBody.toContent(
                MessageStore.getInstance(context).get(sent.messageId).messageBody)).mediaFilepath;
        // The saved file sits in the video directory under a name that starts with video_ followed
        // by the sender's id.
        assertTrue(path, path.startsWith(MediaDirectory.getVideoDirectory() + "/video_" + self));
        // The downloaded bytes must match the original recording exactly.
        assertArrayEquals(Files.readAllBytes(video.toPath()), Files.readAllBytes(new File(path).toPath()));

        // the conversation shows it; full screen plays it and comes back
        ConversationActivity received = Robolectric.buildActivity(ConversationActivity.class,
                new Intent(context, ConversationActivity.class).putExtra("CONVERSATION_COMMUNICATION_ID", self)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View caption = scrollTo(received, new File(path).getName());
        while (!(caption instanceof VideoCardView)) caption = (View) caption.getParent();
        VideoCardView card = (VideoCardView) caption;
        assertEquals(View.VISIBLE, card.getVisibility());
        // The card's full-screen control is found by its string resource text.
        tap(card, context.getString(com.alsavex.gallery.R.string.video_full_screen));
        Intent player = shadowOf(received).getNextStartedActivityForResult().intent;
        FullScreenData data = player.getParcelableExtra("FS_FULL_SCREEN_DATA_TAG");
        // The player gets a list of paths and an index, and the entry at that index must be the
        // downloaded file.
        assertEquals(path, data.filePaths.get(data.index));
        FullScreenActivity fullScreen = Robolectric.buildActivity(FullScreenActivity.class, player).setup().get();
        fullScreen.onBackPressed();
        assertTrue(fullScreen.isFinishing());
        // The player's result is handed back, and the conversation must stay open.
        shadowOf(received).receiveResult(player, shadowOf(fullScreen).getResultCode(), shadowOf(fullScreen).getResultIntent());
        assertFalse(received.isFinishing());
    }

    private <T extends Activity> T opened(Activity from, Class<T> screen) throws InterruptedException {
        T activity = nextActivity(from, screen);
        // The picker loads contacts asynchronously, so the screen counts as open only once a
        // contact row has been bound.
        await(() -> find(root(activity), ContactPickerItemView.class) != null); // the contacts have loaded
        return activity;
    }

    /** Scrolls the screen's list until a row shows this text; returns that text's view. */
    private static View scrollTo(Activity screen, String text) {
        RecyclerView list = find(root(screen), RecyclerView.class);
        // Scrolls to position 0, 1, 2 and so on until a row with the text is bound. For example, a
        // row at position 5 in a list of 8 appears by the round that scrolls to 5. The test fails
        // once i reaches the item count.
        for (int i = 0; withText(list, text) == null; i++) {
            assertTrue(text, i < list.getAdapter().getItemCount());
            list.scrollToPosition(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return withText(list, text);
    }

    /** Ticks the contact or group in the picker. */
    private static void pick(Activity screen, String name) {
        // Taps the view that shows the name after scrolling it into view, which ticks that row.
        tap(scrollTo(screen, name), name);
    }

    private void awaitAllSending(List<Message> messages) throws InterruptedException {
        await(() -> {
            for (Message message : messages) {
                // Waits for every message to reach exactly SENDING; a message already past that
                // status keeps the wait going until it times out.
                if (MessageStore.getInstance(context).get(message.messageId).messageStatus != Message.Status.SENDING) return false;
            }
            return true;
        });
    }

    @Test
    public void mediaSharedFromTheCameraOrAnotherAppGoesToEachPickedContactAndGroup() throws Exception {
        register("+13125550142");
        addContact("+13125550151", "u-sue", "Sue");
        // A one-member group, so the share screen lists the group next to the contact.
        GroupInfoStore.getInstance(context).update("g-hikers", new GroupInfo("g-hikers", "Hikers", "u-sue", Arrays.asList("u-sue"), 1L));
        File video = file("VID_2.mp4", 50_000);
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();

        // the camera's Save & share, with no trip running, opens the share screen
        EventBus.getDefault().post(new EventPayloads.ShareEvent(camera, video.getPath(), true));
        ShareMediaActivity share = opened(camera, ShareMediaActivity.class);
        pick(share, "Sue");
        pick(share, "Hikers");
        find(root(share), ContactPickerView.class).actionButton.performClick();
        // The share screen finishes once it has queued the messages.
        await(share::isFinishing);
        List<Message> sent = new ArrayList<>(messagesTo("u-sue"));
        sent.addAll(messagesTo("g-hikers"));
        // One message to the contact and one to the group.
        assertEquals(2, sent.size());
        awaitAllSending(sent);

        // another app sends two pictures
        File one = picture("one.jpg"), two = picture("two.jpg");
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                new ArrayList<>(Arrays.asList(Uri.fromFile(one), Uri.fromFile(two))));
        shareFromAnotherApp(camera, send, "Sue");
        List<Message> pictures = messagesTo("u-sue");
        // Three messages to the contact: the earlier video plus the two pictures.
        assertEquals(3, pictures.size());
        awaitAllSending(pictures);

        // another app sends a video through its file provider, which names no file path: a copy goes
        OtherAppFiles.file = file("clip.mp4", 30_000);
        // The provider is registered under the authority of the content Uri below.
        Robolectric.buildContentProvider(OtherAppFiles.class).create("com.example.files");
        send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.example.files/videos/42"));
        shareFromAnotherApp(camera, send, "Sue");
        List<Message> all = messagesTo("u-sue");
        awaitAllSending(all);
        // Removing every message already counted leaves only the one made from the provider's
        // content.
        all.removeIf(message -> pictures.stream().anyMatch(picture -> picture.messageId.equals(message.messageId)));
        assertEquals(1, all.size());
        String copy = ((MessageBody.NormalMediaContent) MessageBody.toContent(all.get(0).messageBody)).mediaFilepath;
        // The app copies the content into a file of its own, and the copy must match byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(OtherAppFiles.file.toPath()), Files.readAllBytes(new File(copy).toPath()));
        // named by the link's last segment and the provider's display name
        assertEquals("42.clip.mp4", new File(copy).getName());
    }

    /** Another app's share intent opens the share screen, which sends to the picked contact. */
    private void shareFromAnotherApp(Activity from, Intent send, String name) throws InterruptedException {
        // The other app's intent is sent straight to the share screen, keeping its action, type
        // and stream extras.
        from.startActivity(send.setClass(context, ShareMediaActivity.class));
        ShareMediaActivity share = opened(from, ShareMediaActivity.class);
        pick(share, name);
        find(root(share), ContactPickerView.class).actionButton.performClick();
        await(share::isFinishing);
    }

    @Test
    public void tripFollowersGetEveryVideoSavedWithSaveAndShareUntilTheTripEnds() throws Exception {
        register("+13125550142");
        addContact("+13125550152", "u-amy", "Amy");
        addContact("+13125550153", "u-bea", "Bea");
        Activity camera = Robolectric.buildActivity(Activity.class).setup().get();

        // the camera's trip button: a caption, then followers
        EventBus.getDefault().post(new EventPayloads.StartEvent(camera));
        UpdateTripActivity trip = nextActivity(camera, UpdateTripActivity.class);
        ((EditText) trip.findViewById(R.id.trip_caption)).setText("Lisbon");
        // The caption is saved when the followers button is pressed, before the picker opens.
        trip.findViewById(R.id.contact_button).performClick();
        assertEquals("Lisbon", TripInfoStore.getInstance().getCurrentTrip().caption);
        TripContactsPickerActivity picker = opened(trip, TripContactsPickerActivity.class);
        pick(picker, "Amy");
        find(root(picker), ContactPickerView.class).actionButton.performClick();
        // The picker finishes with result code 2. Feeding it back to the trip screen makes that
        // screen finish as well.
        assertEquals(2, shadowOf(picker).getResultCode());
        shadowOf(trip).receiveResult(picker.getIntent(), 2, null);
        assertTrue(trip.isFinishing());

        // reopened, the picker shows the saved followers picked
        EventBus.getDefault().post(new EventPayloads.StartEvent(camera));
        trip = nextActivity(camera, UpdateTripActivity.class);
        assertEquals("Lisbon", ((EditText) trip.findViewById(R.id.trip_caption)).getText().toString());
        // The finish button shows only while a trip is running.
        assertEquals(View.VISIBLE, trip.findViewById(R.id.finish_trip).getVisibility());
        trip.findViewById(R.id.contact_button).performClick();
        picker = opened(trip, TripContactsPickerActivity.class);
        assertEquals(Arrays.asList("Amy"), ContactPickerDataProvider.getDisplayNames(
                find(root(picker), ContactPickerView.class).getSelectedContactsList()));
        pick(picker, "Bea");
        find(root(picker), ContactPickerView.class).actionButton.performClick();
        // Followers are kept in the order they were picked: the earlier one first, then the one
        // added now.
        assertEquals(Arrays.asList("u-amy", "u-bea"), TripInfoStore.getInstance().getCurrentTrip().followerCommunicationIdList);

        // Save & share sends the video to every follower and adds it to the trip
        File video = file("VID_3.mp4", 50_000);
        EventBus.getDefault().post(new EventPayloads.ShareEvent(camera, video.getPath(), true));
        // During a trip, Save & share opens no screen; it sends straight to the followers.
        assertNull(shadowOf(camera).getNextStartedActivity());
        // The video is also added to the trip's list of videos.
        assertEquals(Arrays.asList(video.getPath()), TripInfoStore.getInstance().getCurrentTrip().videoFilePaths);
        List<Message> sent = new ArrayList<>(messagesTo("u-amy"));
        sent.addAll(messagesTo("u-bea"));
        assertEquals(2, sent.size());
        awaitAllSending(sent);

        // the trip ends: Save & share opens the share screen again
        EventBus.getDefault().post(new EventPayloads.StartEvent(camera));
        trip = nextActivity(camera, UpdateTripActivity.class);
        // Finishing the trip ends trip mode, so the next Save & share goes back to the share
        // screen.
        trip.findViewById(R.id.finish_trip).performClick();
        assertFalse(TripInfoStore.getInstance().isTripModeOn());
        EventBus.getDefault().post(new EventPayloads.ShareEvent(camera, video.getPath(), true));
        assertEquals(ShareMediaActivity.class.getName(), shadowOf(camera).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void invitesGoBySmsAfterAOneTimeConfirmation() throws Exception {
        register("+13125550142");
        addContact("+13125550154", null, "Dan");
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ViewUtils.startInvite(home);
        InviteContactActivity invite = opened(home, InviteContactActivity.class);
        pick(invite, "Dan");
        find(root(invite), ContactPickerView.class).actionButton.performClick();
        // Confirming an invite shows a dialog whose check box stops it from asking again.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true); // don't ask again
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The invite goes by SMS to the contact's phone number.
        assertEquals("+13125550154", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertTrue(invite.isFinishing());

        // Resetting the dialog record and the last SMS means the second round's checks see only
        // what that round does.
        ShadowDialog.reset();
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        ViewUtils.startInvite(home);
        invite = opened(home, InviteContactActivity.class);
        pick(invite, "Dan");
        find(root(invite), ContactPickerView.class).actionButton.performClick();
        // With the check box ticked the first time, the second invite sends without a dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("+13125550154", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
    }

    /** The crop screen writes the square picture where it is told and returns. */
    private File crop(Activity host, Uri source) throws Exception {
        // The crop screen is started for a result on the screen that wants the cropped picture.
        Intent cropIntent = shadowOf(host).getNextStartedActivityForResult().intent;
        // The crop runs on the exact picture the caller was given.
        assertEquals(source, cropIntent.getData());
        File out = new File(((Uri) cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // Writing the file at the requested output path plays the part of the crop screen.
        Files.copy(picture("cropped.jpg").toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The answer repeats the output Uri, as the screen that asked for the crop expects.
        shadowOf(host).receiveResult(cropIntent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(out)));
        return out;
    }

    @Test
    public void profileTakesANameAndAPhotoFromTheCameraOrGalleryAndResets() throws Exception {
        ProfileUpdateActivity profile = Robolectric.buildActivity(ProfileUpdateActivity.class).setup().get();
        View camera = profile.findViewById(R.id.button_pick_from_camera);
        camera.performClick();
        Intent capture = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The capture intent names where the photo should be written.
        Uri shot = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture result carries no data, so the photo is placed at the requested path before
        // the result is delivered.
        Files.copy(picture("shot.jpg").toPath(), new File(shot.getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // The null data relies on the app reading the photo from the path it chose.
        shadowOf(profile).receiveResult(capture, Activity.RESULT_OK, null);
        File photo = crop(profile, shot);
        // The cropped profile photo lands at a fixed path in the app's profile directory.
        assertTrue(photo.getPath(), photo.getPath().endsWith("/app_profile/profile.jpg"));

        profile.findViewById(R.id.button_reset_photo).performClick();
        // Resetting deletes the stored photo and shows the camera button again.
        assertFalse(photo.exists());
        assertEquals(View.VISIBLE, camera.getVisibility());
        profile.findViewById(R.id.button_pick_from_gallery).performClick();
        Intent pick = shadowOf(profile).getNextStartedActivityForResult().intent;
        Uri picked = Uri.fromFile(picture("picked.jpg"));
        shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // A gallery pick goes through the same crop and produces the profile file again.
        assertTrue(crop(profile, picked).exists());

        ((EditText) profile.findViewById(R.id.profile_update_name)).setText("  Ann Lee ");
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.profile_action_done, 0);
        // Surrounding spaces are trimmed from the entered name before it is saved.
        assertEquals("Ann Lee", SelfInfoStore.getSelfDisplayName(context));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void aContactAddedToThePhoneBookIsSyncedAndAnnouncedAsJustJoined() throws Exception {
        // Both contacts are registered first so they have chat accounts; the last registration
        // leaves the device as the third user.
        String cy = register("+13125550144"), di = register("+13125550147");
        register("+13125550142");
        PhoneBook.rows.clear();
        // The phone book's formatting is normalised, so "(312) 555-0146" is stored under the key
        // "+13125550146".
        PhoneBook.rows.add(new Object[]{"Gus", "(312) 555-0146"});
        // The device's own number, even with spaces, is left out of the contacts.
        PhoneBook.rows.add(new Object[]{"Me", "+1 312 555 0142"});
        Robolectric.buildContentProvider(PhoneBook.class).create(ContactsContract.AUTHORITY);
        ContactsInfoStore contacts = ContactsInfoStore.getInstance(context);
        // A direct copy of the phone book into the contacts store must report success.
        assertTrue(ContactsUpdateService.copyContactsToDb(context, true));
        // the first friend search is silent
        await(() -> PreferenceManager.getDefaultSharedPreferences(context).getBoolean("FriendFinderService.HAVE_RUN_FRIEND_FINDER_ONCE_KEY", false));
        assertEquals("Gus", contacts.get("+13125550146").displayName);
        assertNull("own number is not a contact", contacts.get("+13125550142"));

        PhoneBook.rows.add(new Object[]{"Cy", "312-555-0144"});
        // The change notification makes the app resync the phone book and find the newly listed
        // contact.
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The announcement is tagged with the contact's id and uses id 4, so each new contact gets
        // a notification of its own.
        await(() -> shadowOf(notifications).getNotification(cy, 4) != null);
        assertEquals("Cy just joined Vingo.", shadowOf(shadowOf(notifications).getNotification(cy, 4)).getContentText().toString());
        assertEquals(cy, contacts.get("+13125550144").communicationId);

        // a second one joins: each announcement still opens its own conversation
        PhoneBook.rows.add(new Object[]{"Di", "312-555-0147"});
        context.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        await(() -> shadowOf(notifications).getNotification(di, 4) != null);
        // The first announcement's pending intent must stay usable after the second is posted.
        assertFalse(shadowOf(shadowOf(notifications).getNotification(cy, 4).contentIntent).isCanceled());
    }

    @Test
    public void aPhotoJustTakenPromptsForAVideoAtMostOnceAWeek() throws Exception {
        // The list is static, so it is cleared to drop photos from earlier tests.
        MediaStoreProvider.photos.clear();
        MediaStoreProvider.photos.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/IMG_1.jpg");
        // Notifying the media store's image Uri makes the app query MediaStoreProvider and see the
        // new photo.
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification, the prompt, is expected.
        await(() -> shadowOf(notifications).size() == 1);
        Notification prompt = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Record a video of the moment?", shadowOf(prompt).getContentText().toString());
        // Tapping the prompt opens the camera.
        assertEquals(CameraActivity.class.getName(), shadowOf(prompt.contentIntent).getSavedIntent().getComponent().getClassName());

        // the next photo, the same week, prompts no more
        notifications.cancelAll();
        MediaStoreProvider.photos.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/IMG_2.jpg");
        context.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        long settle = System.currentTimeMillis() + 1000;
        // A second of idling gives a wrongly posted prompt time to appear.
        await(() -> System.currentTimeMillis() > settle);
        assertEquals(0, shadowOf(notifications).size());
    }

    private static boolean dialogShowing() {
        // A dialog that was shown and then dismissed does not count.
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent's class is set to the requested screen, so callers pass only an action, type
        // and extras.
        return Robolectric.buildActivity(screen, intent.setClass(context, screen)).setup().get();
    }

    @Test
    public void eachScreenRefusesAHarmlessMistake() throws Exception {
        addContact("+13125550155", "u-eve", "Eve");
        addContact("+13125550156", null, "Fay");
        // a confirmation without a media path
        MediaItemConfirmationActivity confirmation = open(MediaItemConfirmationActivity.class,
                new Intent().putExtra("EXTRA_DISPLAY_NAME_STRING", "Eve"));
        // With no media path, the confirmation screen cancels and closes straight away.
        assertTrue(confirmation.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(confirmation).getResultCode());

        // sharing with nobody picked
        ShareMediaActivity share = open(ShareMediaActivity.class, new Intent(Intent.ACTION_MAIN).setType("video/*")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file("VID_4.mp4", 1000))));
        await(() -> find(root(share), ContactPickerItemView.class) != null);
        find(root(share), ContactPickerView.class).actionButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Sharing with nobody picked leaves no dialog showing and sends nothing.
        assertFalse("no dialog stays", dialogShowing());
        assertTrue(messagesTo("u-eve").isEmpty());
        // a share of several items that lists none
        assertFalse(open(ShareMediaActivity.class, new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")).isFinishing());

        // inviting nobody
        InviteContactActivity invite = open(InviteContactActivity.class, new Intent());
        await(() -> find(root(invite), ContactPickerItemView.class) != null);
        find(root(invite), ContactPickerView.class).actionButton.performClick();
        assertFalse("no dialog", dialogShowing());
        // Inviting with nobody picked shows no dialog and keeps the screen open.
        assertFalse(invite.isFinishing());

        // a blank display name
        ProfileUpdateActivity profile = open(ProfileUpdateActivity.class, new Intent());
        ((EditText) profile.findViewById(R.id.profile_update_name)).setText("  ");
        ((Toolbar) profile.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.profile_action_done, 0);
        // A name of only spaces is rejected with a toast, and the screen stays open.
        assertEquals("Please enter display name.", ShadowToast.getTextOfLatestToast());
        assertFalse(profile.isFinishing());

        // a trip with nobody to follow it: nothing is saved and there is nothing to finish
        TripContactsPickerActivity picker = open(TripContactsPickerActivity.class, new Intent());
        await(() -> find(root(picker), ContactPickerItemView.class) != null);
        find(root(picker), ContactPickerView.class).actionButton.performClick();
        assertFalse(picker.isFinishing());
        // With no follower picked, no trip is saved.
        assertNull(TripInfoStore.getInstance().getCurrentTrip());
        // Because no trip was saved, the trip screen hides its finish button.
        assertEquals(View.INVISIBLE, open(UpdateTripActivity.class, new Intent()).findViewById(R.id.finish_trip).getVisibility());
    }
}
