/*
 * Copies phone-book entries into the local contacts database on a single background thread.
 * copyContactsToDb starts the service when the user is registered and the copy is forced or more
 * than four hours have passed; onStartCommand then queues a forced copy, and a content observer
 * queues an unforced copy whenever the phone book changes. Each copy normalizes numbers to E.164,
 * drops the user's own number, keeps one name per number, and writes only new or changed entries.
 * After a forced copy, or any copy that changed something, unregistered-friend discovery is asked
 * to refresh.
 */
package com.alsavex.messenger.social;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.auth.RegistrationStore;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads users contacts and stores them in local database.
 */
public class ContactsUpdateService extends Service {
    private static final String TAG = ContactsUpdateService.class.getSimpleName();

    /**
     * Prefs key holding the time of the last copy in seconds since the epoch; it is written when
     * copyContacts starts.
     */
    private static String lastCopyTimeKey = "LAST_CONTACTS_COPY_TIME_KEY";

    // wait time before we repeat checking phone book for contacts; 4 hrs
    private static long rescanThresholdSec = 4 * 60 * 60;

    ContactsInfoStore contactsStore;

    /**
     * Phone-book changes queue an unforced copy, which refreshes friends only if entries actually
     * changed. The Handler uses the looper of the thread that constructs the service.
     */
    private ContentObserver contactsObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            Log2.debug(TAG, "ContentObserver: selfChange: " + selfChange);
            // The observer is registered in onCreate only after initExecutor, so executor is set
            // by the time a change arrives.
            executor.execute(new ContactsCopyTask(false));
        }
    };

    private BlockingQueue<Runnable> taskQueue;
    private ThreadPoolExecutor executor;

    private static final TimeUnit KEEP_ALIVE_UNIT = TimeUnit.SECONDS;

    class ContactsCopyTask implements Runnable {
        /**
         * Thread in which this task runs.
         */
        Thread workerThread;

        private boolean forceCopy;

        ContactsCopyTask(boolean forceCopy) {
            this.forceCopy = forceCopy;
        }

        @Override
        public void run() {

            workerThread = Thread.currentThread();
            int noOfContactsCopied = ContactsUpdateService.this.copyContacts();

            // A forced copy always asks for a friend refresh, even when nothing changed in the
            // database.
            if (forceCopy || noOfContactsCopied > 0)
                FriendFinderService.requestRefreshUnregisteredFriends(ContactsUpdateService.this);

        }
    }

    /**
     * Returns true only when a start request was sent to the service. The timestamp is updated
     * only once the copy runs, so calls made before then may each start another copy.
     */
    public static boolean copyContactsToDb(Context context, boolean force) {
        boolean isCopying = false;

        Log2.debug(TAG, "copyContactsToDb");

        final Context applicationContext = Analytics.getAppContext();

        if (!(new RegistrationStore(applicationContext)).isRegistered()) {
            Log2.debug(TAG, "Skipping copyContactsToDb as user is yet unregistered.");
        } else if (force || shouldRescan(applicationContext)) {
            isCopying = true;
            Intent requestCopyContactsIntent = new Intent(applicationContext, ContactsUpdateService.class);
            requestCopyContactsIntent.putExtra("REQUEST_TYPE", "REQUEST_COPY_CONTACTS_TO_DB");
            applicationContext.startService(requestCopyContactsIntent);
        } else {
            Log2.debug(TAG, "Skipping copy contacts as it was not long time back");
        }

        return isCopying;
    }

    public ContactsUpdateService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log2.debug(TAG, "onCreate");
        super.onCreate();
        // One core and one maximum thread with an unbounded queue serialize all copies, so two
        // copies never touch the store at once.
        initExecutor(1, 1);
        contactsStore = ContactsInfoStore.getInstance(this);

        // With notifyForDescendants set to true, changes under any contact URI, not just the top
        // one, trigger the observer.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactsObserver);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        String requestType = null;

        if (intent != null)
            requestType = intent.getStringExtra("REQUEST_TYPE");

        // Any other extra, or the null intent a START_STICKY restart delivers, is logged and
        // queues no copy.
        if (requestType != null && "REQUEST_COPY_CONTACTS_TO_DB".equals(requestType)) {
            executor.execute(new ContactsCopyTask(true));
        } else {
            Log2.error(TAG, "unknown request type: " + requestType);
        }

        return START_STICKY;
    }

    /**
     * Rescans only when strictly more than the threshold has passed. With the last copy at
     * 1,000,000 s and now at 1,014,401 s, the gap is 14,401 > 14,400, so it is true; exactly
     * 14,400 is false. A missing key reads as 0, so the first call always rescans.
     */
    private static boolean shouldRescan(Context context) {

        boolean shouldRescanContacts = false;

        long currentSystemTimeSeconds = System.currentTimeMillis() / 1000;
        long lastContactsCopyTimeSec = Prefs.getInstance(context).getLong(lastCopyTimeKey, 0L);
        long timeSinceLastScanSec = currentSystemTimeSeconds - lastContactsCopyTimeSec;

        Log2.debug(TAG,
                "currentSystemTimeSec: " + currentSystemTimeSeconds
                        + ", lastContactsCopyTimeSec: " + lastContactsCopyTimeSec
                        + ", timeSinceLastScan: " + timeSinceLastScanSec
                        + ", CONTACTS_RESCAN_TIME_THRESHOLD_SEC: " + rescanThresholdSec);

        if (timeSinceLastScanSec > rescanThresholdSec) {
            Log2.debug(TAG, "should schedule contacts rescan");
            shouldRescanContacts = true;
        }

        return shouldRescanContacts;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        getContentResolver().unregisterContentObserver(contactsObserver);
        // Copies already queued still run; the thread ends after them.
        executor.shutdown();
    }

    /**
     * Core and maximum sizes are equal here, so the one-second keep-alive never ends the core
     * thread.
     */
    private void initExecutor(int corePoolSize, int maxSize) {
        taskQueue = new LinkedBlockingQueue<Runnable>();
        executor = new ThreadPoolExecutor(corePoolSize, maxSize, 1, KEEP_ALIVE_UNIT, taskQueue);
    }

    /**
     * The timestamp is written before the query, so even a copy that returns 0 after a failed
     * query delays the next unforced scan by the threshold. The return value counts only new or
     * changed entries.
     */
    private int copyContacts() {
        Log2.debug(TAG, "reading contacts");

        long currentSystemTimeSeconds = System.currentTimeMillis() / 1000;
        Prefs.getInstance(this).putLong(lastCopyTimeKey, currentSystemTimeSeconds);

        Map<String, ContactsInfo> contacts = new HashMap<String, ContactsInfo>();
        Cursor c = null;

        // Column order must match the getString(0) and getString(1) calls below.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };

        try {
            c = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    null,
                    null,
                    null);
        } catch (Exception e) {
            Log2.exception(TAG, "Exception while creating cursor", e);
            return 0;
        }

        // Keyed by normalized number, so formatting variants of one number merge into one entry.
        Map<String, String> phoneDisplayNamePairs = new HashMap<String, String>();
        if (c != null)
            while (c.moveToNext()) {
                String name = c.getString(0);
                String number = c.getString(1);

                if (number != null && name != null && !number.isEmpty() && !name.isEmpty()) {
                    // Normalize to E.164
                    number = normalizePhoneNumber(number);

                    if (number == null)
                        continue;

                    // skip self
                    if (!Analytics.isDebugMode() && number.equals(SelfInfoStore.getSelfPhoneNumber(this))) {
                        Log2.debug(TAG, "skipping self phone number: " + number);
                        continue;
                    }

                    // Contacts may be returned multiple times with same number and different display names.
                    // We will use the first when ordered alphabetically by display name.
                    String druplicateContact = phoneDisplayNamePairs.get(number);
                    // compareTo is case-sensitive, so uppercase names sort before lowercase ones:
                    // given "bob" and then "Alice" for one number, "Alice" is kept, and "Zed"
                    // would also beat "alice".
                    if (druplicateContact == null || name.compareTo(druplicateContact) < 0) // Compare name with first name of druplicateContact
                    {
                        phoneDisplayNamePairs.put(number, name);
                    }
                }
            }

        for (Map.Entry<String, String> entry : phoneDisplayNamePairs.entrySet()) {
            collectContact(entry.getKey(), entry.getValue(), contacts);
        }


        Log2.debug(TAG, "done reading contacts");

        if (c != null)
            c.close();

        // Receives only new or changed entries, which may be an empty map.
        contactsStore.batchUpdate(contacts);

        // The update event is posted only when at least one entry was written.
        if (contacts.size() > 0)
            EventBus.getDefault().post(new ChatBroadcaster.ConversationUpdateEvent());

        Log2.debug(TAG, "added " + contacts.size() + " new contacts to db");

        return contacts.size();
    }

    /**
     * An entry is added only when the number is new, its name differs, or it was not yet marked as
     * in the user's phone. A new number starts unregistered with no communication id; an existing
     * one keeps its registration flag and id and takes the new name.
     */
    private boolean collectContact(String number, String name, Map<String, ContactsInfo> contacts) {

        ContactsInfo existingInfo = contactsStore.get(number);

        if (existingInfo== null || !existingInfo.displayName.equals(name) || !existingInfo.isContactInUsersPhone) {
            ContactsInfo newContactsInfo;
            if(existingInfo== null)
            {
                newContactsInfo = new ContactsInfo(number, name, false, null, true);
            }
            else {
                newContactsInfo = new ContactsInfo(existingInfo.phoneNumber, name, existingInfo.isRegisteredUser, existingInfo.communicationId, true);
            }

            contacts.put(newContactsInfo.phoneNumber, newContactsInfo);
        }
        return true;
    }

    /**
     * Numbers written without a leading + are read using the user's own region. With region "US",
     * "(201) 555-0123" becomes "+12015550123". Unparseable numbers return null, and the caller
     * skips them.
     */
    private String normalizePhoneNumber(String number) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber p;
        try {
            p = phoneUtil.parse(number, SelfInfoStore.getSelfPhoneNumberRegionCode(this));
        } catch (NumberParseException e) {
            Log2.warn(TAG,
                    "NumberParseException was thrown: " + e.toString() + " while parsing number: " + number);
            return null;
        }
        return phoneUtil.format(p, PhoneNumberUtil.PhoneNumberFormat.E164);
    }
}
