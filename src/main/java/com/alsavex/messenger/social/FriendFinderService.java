/*
 * Looks up, through a backend call, which phone numbers in the local contacts database belong to
 * registered users, and records each match. A caller starts the work with
 * requestRefreshUnregisteredFriends, which queues an intent only once this device is registered.
 * onHandleIntent then checks the request type and runs lookupUnregisteredContacts on the
 * IntentService worker thread. That method batches the keys of the unregistered-contacts view and
 * hands each batch to lookupFriends, whose subscriber writes each returned login-to-communication
 * mapping into contactsInfoStore and posts EventBus events for the UI. A preference flag keeps the
 * first successful run silent, so notifications appear only on later runs.
 */
package com.alsavex.messenger.social;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.ContactsInfo;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.messenger.auth.RegistrationStore;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.messaging.ChatBroadcaster;
import com.alsavex.messenger.messaging.Notifications.FriendFinderNotification;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import rx.Single;
import rx.SingleSubscriber;

/**
 * Uses backend service to find unregistered contacts.
 */
public class FriendFinderService extends IntentService {
  private static final String TAG = FriendFinderService.class.getSimpleName();
  /**
   * Set to true after the first response that carries a mapping; while it is false, matches are
   * stored without a notification.
   */
  private static final String HAVE_RUN_FRIEND_FINDER_ONCE_KEY = "FriendFinderService.HAVE_RUN_FRIEND_FINDER_ONCE_KEY";
  /**
   * Maximum number of phone numbers sent in one backend request.
   */
  private static final int BIN_PACKING_SIZE = 50;

  private static final String REQUEST_TYPE = "REQUEST_TYPE";
  private static final String REQUEST_REFRESH_UNREGISTERED_FRIENDS = "REQUEST_REFRESH_UNREGISTERED_FRIENDS ";

  /**
   * Created in onCreate, so it is set before any intent reaches onHandleIntent.
   */
  ContactsInfoStore contactsInfoStore;

  /**
   * Returns false without starting anything when the user is not registered, so callers can tell
   * whether a refresh was queued.
   */
  public static boolean requestRefreshUnregisteredFriends(Context context) {
    Log2.d(TAG, "refreshUnregisteredFriends");

    if (!(new RegistrationStore(context).isRegistered())) {
      Log2.d(TAG, "Skipping refreshUnregisteredFriends as user is yet unregistered.");
      return false;
    }

    Intent intent = new Intent(context, FriendFinderService.class);
    intent.putExtra(REQUEST_TYPE, REQUEST_REFRESH_UNREGISTERED_FRIENDS);
    context.startService(intent);
    return true;
  }

  public FriendFinderService() {
    super(TAG);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    contactsInfoStore = ContactsInfoStore.getInstance(Analytics.getContext());
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    Log2.d(TAG, "onHandleIntent");

    String requestType = null;
    if (intent != null) {
      requestType = intent.getStringExtra(REQUEST_TYPE);
    }

    // The constant comes first, so a missing extra or a null intent yields false and falls through
    // to the error log.
    if (REQUEST_REFRESH_UNREGISTERED_FRIENDS.equals(requestType)) {
      lookupUnregisteredContacts();
    } else {
      Log2.e(TAG, "unknown request type: " + requestType);
    }
  }


  private void lookupUnregisteredContacts() {
    QueryEnumerator enumerator = contactsInfoStore.getQueryEnumeratorForView("kUnregisteredContactsView", false);
    // Read once per run, so every batch in this run uses the same silent setting, even if an
    // earlier batch's response sets the flag.
    boolean runningForFirstTime = !Prefs.getInstance(null).getBoolean(HAVE_RUN_FRIEND_FINDER_ONCE_KEY, false);
    List<String> keys = new ArrayList<String>(BIN_PACKING_SIZE);
    // Flushes a batch each time it reaches 50 keys and starts a new list; for 120 rows this sends
    // batches of 50, 50 and 20.
    while (enumerator.hasNext()) {
      QueryRow row = enumerator.next();
      keys.add((String)row.getKey());
      if (keys.size() >= BIN_PACKING_SIZE) {
        lookupFriends(keys, runningForFirstTime);
        keys = new ArrayList<String>(BIN_PACKING_SIZE);
      }
    }
    if (keys.size() > 0) {
      lookupFriends(keys, runningForFirstTime);
    }
    // Posted after lookupFriends has returned for every batch; a failing batch posts its own false
    // event from onError.
    EventBus.getDefault().post(new ChatBroadcaster.VisibilityEvent(true));
  }

  private void lookupFriends(List<String> phoneNumbers, final boolean silent) {
    Log2.d(TAG, "lookupFriendAndUpdateDb numPhoneNumbers: " + phoneNumbers.size());

    // The batch's phone numbers form the request; the response maps login ids to communication
    // ids.
    Single<Api.FriendFinderResponse> friendFinderCall = BackendUtils.constructFriendFinderObservable(phoneNumbers).toSingle();

    friendFinderCall.subscribe(new SingleSubscriber<Api.FriendFinderResponse>() {

      @Override
      public void onSuccess(Api.FriendFinderResponse response) {
        handleResponse(response);
      }

      public void handleResponse(Api.FriendFinderResponse response) {
        Log2.d(TAG, "Got response: " + JsonUtils.toJson(response));
        // A null map leaves the first-run flag unset, so the next run is still silent.
        if (response.loginIdToCommunicationIdMap != null) {
          for (Map.Entry<String, String> entry: response.loginIdToCommunicationIdMap.entrySet()) {
            // Silent runs pass notify as false, so contacts are stored but no notification is
            // sent.
            updateFoundFriend(entry.getKey(), entry.getValue(), !silent);
          }

          Prefs.getInstance(null).putBoolean(HAVE_RUN_FRIEND_FINDER_ONCE_KEY, true);
        }
      }

      @Override
      public void onError(Throwable throwable) {
        Log2.e(TAG, "FriendFinder error", throwable);
        EventBus.getDefault().post(new ChatBroadcaster.VisibilityEvent(false));
      }
    });
  }

  /**
   * Entries with a null communication id are skipped entirely, with no store update and no event.
   */
  private void updateFoundFriend(String loginId, String communicationId, boolean notify) {
    if (communicationId != null) {
      Log2.d(TAG, "found user: " + loginId);
      contactsInfoStore.updateFoundContact(loginId, communicationId);
      if (notify) {
        // Notify & Update UI
        ContactsInfo cInfo = contactsInfoStore.get(loginId);
        FriendFinderNotification.getsInstance().sendNotification(cInfo.displayName, cInfo.communicationId);
      }
      // Posted for each found contact, whether or not it was notified, so conversation lists
      // refresh.
      EventBus.getDefault().post(new ChatBroadcaster.ConversationUpdateEvent());
    }
  }
}
