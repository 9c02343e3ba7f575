/*
 * Application subclass whose startup schedules three periodic background jobs, then initializes
 * the messenger layer and camera profiles before calling the base initialize(). Its @Subscribe
 * methods turn event-bus payloads from screens into navigation. Each one reads the Context carried
 * by the event and starts an activity from it: a bottom-bar tab, the in-app camera, a share
 * screen, contact invites, the splash screen or trip editing. Video sharing is the one branch that
 * also changes data. When trip sharing applies, it sends the file to the current trip's followers
 * and records it on the trip.
 */
package com.alsavex.gallery.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import com.alsavex.camera.library.CameraActivity;
import com.alsavex.camera.library.CameraProfileLoader;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.ContactsInfoStore;
import com.alsavex.common.library.database.ConversationInfoStore;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.TripInfo;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.gallery.GalleryApplication;
import com.alsavex.gallery.R;
import com.alsavex.gallery.SplashScreenActivity;
import com.alsavex.gallery.VideoListActivity;
import com.alsavex.gallery.data.GcmTaskServiceImpl;
import com.alsavex.gallery.utils.Preferences;
import com.alsavex.messenger.data.MessageStore;
import com.alsavex.messenger.data.S3TransferInfoStore;
import com.alsavex.messenger.data.TaskInfoStore;
import com.alsavex.messenger.data.TransferMediaInfoStore;
import com.alsavex.messenger.messaging.Conversation;
import com.alsavex.messenger.messaging.HomeActivity;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.alsavex.messenger.social.InviteContactActivity;
import com.alsavex.messenger.social.ShareMediaActivity;
import com.alsavex.messenger.social.UpdateTripActivity;
import com.alsavex.messenger.xmpp.MessengerInitializer;
import com.alsavex.messenger.xmpp.SmackService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;

import java.io.File;

import org.greenrobot.eventbus.Subscribe;

public class ApplicationImpl extends GalleryApplication {



	public static final String TAG = ApplicationImpl.class.getSimpleName();
	/**
	 * Never changed in this class; while it stays false, the CAMERA tab opens the in-app camera
	 * whatever the preference says.
	 */
	private Boolean inAppCameraEnabled = false;

	public ApplicationImpl() {
		super(
				false,
				"assets/gallery.properties",
				R.raw.experiments_config,
				false,
				R.mipmap.ic_launcher_vingo_v3,
				R.drawable.ic_notification_vingo
		);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Scheduling runs on every process start, so the same three task tags are handed to the
		// scheduler again on each launch.
		initPeriodicTasks();

		Log2.info(TAG, "Messenger intializer start");
		MessengerInitializer.initialize();

		Log2.info(TAG, "Camera initializer start");
		CameraProfileLoader.fillCameraProfiles();

		initialize();

	}

	/**
	 * Handle tab selection event from
	 * the master tab navigation
	 */
	@Subscribe
	public void onEventMasterNavigationTabSelected(EventPayloads.ContextListenerEvent event) {

		Log2.debug(TAG, "onEventMasterNavigationTabSelected. position: " + event.listener);
		Analytics.getTracker().trackEvent("TopLevel", "BottomBarClick",
				event.listener.toString());

		Intent intent = null;
		switch (event.listener) {
			case GALLERY:
				intent = new Intent(this, VideoListActivity.class);
				// SINGLE_TOP with CLEAR_TOP brings an existing instance forward and drops the
				// activities above it, so moving between tabs does not stack copies.
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// event.context must be an Activity here, because the next step casts it so the
				// switch happens with no transition animation.
				event.context.startActivity(intent);
				((Activity) event.context).overridePendingTransition(0, 0);
				break;
			case CAMERA:
				// the in-app camera is used unless it is enabled as an option and turned off in the preferences
				boolean enableInApp = !(inAppCameraEnabled && !Preferences.sharedPreferences.getBoolean("pref_key_inapp_camera", true));
				// Example: inAppCameraEnabled true and pref_key_inapp_camera false gives !(true &&
				// true), which is false, so the system capture intent below is used. An unset
				// preference reads as true and keeps the in-app camera.
				if (enableInApp) {
					intent = new Intent(this, CameraActivity.class);
					intent.putExtra("EXTRA_TAKE_VIDEO_FOR_EXTERNAL", false);
				} else {
					// Hands recording to whichever app handles video capture; it is started
					// without a result, so nothing comes back to this screen.
					intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
				}
				event.context.startActivity(intent);
				break;
			case MESSAGING:
				intent = new Intent(this, HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				event.context.startActivity(intent);
				((Activity) event.context).overridePendingTransition(0, 0);
				break;
			default:
				Log2.error(TAG, "Unexpected tab selected");
				break;
		}
	}

	@Subscribe
	public void onEventCameraRequest(EventPayloads.ContextIndexEvent event) {

		Log2.debug(TAG, "onEventCameraeRequested. event: " + event);
		Intent cameraIntent = new Intent(this, CameraActivity.class);
		// True marks the capture as taken for a caller. The result returns to the caller's
		// Activity with event.index as its request code, so event.context must be an Activity.
		cameraIntent.putExtra("EXTRA_TAKE_VIDEO_FOR_EXTERNAL", true);
		((Activity)event.context).startActivityForResult(cameraIntent, event.index);
	}

	@Subscribe
	public void onEventShareVideo(EventPayloads.ShareEvent event) {

		Log2.debug(TAG, "onEventShareVideo. event: " + event);

		/** do we have trips? */
		if (event.enabled) {
			// Trip sharing is tried only when the event enables it and the current trip passes
			// isValid; otherwise control falls through to the share screen below.
			TripInfo trip = TripInfoStore.getInstance().getCurrentTrip();
			if (TripInfoStore.isValid(trip)) {

				Analytics.getTracker().trackEvent("Camera", "TripShare",
						trip.followerCommunicationIdList.size());

				for (String followerCommunicationId : trip.followerCommunicationIdList) {
					Conversation.getInstance(followerCommunicationId).sendMedia(event.message, "video/*");
				}

				Toast.makeText(event.context, "Shared video with trip followers",
						Toast.LENGTH_SHORT).show();

				/** sharing the video effectively adds the video to the trip */
				trip.videoFilePaths.add(event.message);
				// Persists the trip with the appended path; the early return keeps the share
				// screen from also opening.
				TripInfoStore.getInstance().updateCurrentTrip(trip);

				return;
			}
		}

		/** no trips - we use the regular send to messenger intent */
		Intent sendToIntent = new Intent(this, ShareMediaActivity.class);
		sendToIntent.setAction(Intent.ACTION_MAIN);
		sendToIntent.setType("video/*");
		sendToIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(event.message)));
		event.context.startActivity(sendToIntent);
	}

	@Subscribe
	public void onEventInviteContactsRequest(EventPayloads.ContextHolder event){
		Log2.debug(TAG, "onEventCameraeRequested. event: " + event);
		Intent intent = new Intent(event.context, InviteContactActivity.class);
		event.context.startActivity(intent);
	}

	@Subscribe
	public void onEventGallerySplashScreenRequest(EventPayloads.ContextEvent event){
		Log2.debug(TAG, "onEventGallerySplashScreenRequest. event: " + event);

		Intent intent = new Intent(event.context, SplashScreenActivity.class);
		event.context.startActivity(intent);
	}

	@Subscribe
	public void onEventTripButtonSelected(EventPayloads.StartEvent event) {
		Log2.info(TAG, "onEvenTripButtoSelected . event " + event);
		Intent intent = new Intent(this, UpdateTripActivity.class);
		event.context.startActivity(intent);
	}

	/**
	 * Registers three persisted jobs, each run through GcmTaskServiceImpl with its callback.
	 * Periods are given in seconds, and persisted tasks survive a device reboot.
	 */
	private void initPeriodicTasks() {
		// 24 * 60 * 60 = 86400 seconds, so store compaction runs about once a day on any network
		// state, charging or not.
		GcmTaskServiceImpl.scheduleTask("TASK_TAG_COMPACT_DB_MESSENGER"
				,new PeriodicTask.Builder()
						.setService(GcmTaskServiceImpl.class)
						.setTag("TASK_TAG_COMPACT_DB_MESSENGER")
						.setPeriod(24 * 60 * 60)
						.setPersisted(true)
						.setRequiredNetwork(Task.NETWORK_STATE_ANY)
						.setRequiresCharging(false)
				, new GcmTaskServiceImpl.TaskCallback() {
					@Override
					public int run() {
						Context context = Analytics.getAppContext();
						// Compacts each store in turn and always reports success; an exception
						// from any store leaves the later ones uncompacted for that run.
						ConversationInfoStore.getInstance(context).compact();
						ContactsInfoStore.getInstance(context).compact();
						GroupInfoStore.getInstance(context).compact();
						TripInfoStore.getInstance().compact();
						MessageStore.getInstance(context).compact();
						TransferMediaInfoStore.getInstance(context).compact();
						S3TransferInfoStore.getInstance().compact();
						TaskInfoStore.getInstance(context).compact();
						return GcmNetworkManager.RESULT_SUCCESS;

					}
				});


		// 15 * 60 = 900 seconds, so the messaging service is started again about every quarter
		// hour.
		GcmTaskServiceImpl.scheduleTask("TASK_TAG_START_STICKY_SERVICES_MESSENGER"
				,new PeriodicTask.Builder()
						.setService(GcmTaskServiceImpl.class)
						.setTag("TASK_TAG_START_STICKY_SERVICES_MESSENGER")
						.setPeriod(15 * 60)
						.setPersisted(true)
						.setRequiredNetwork(Task.NETWORK_STATE_ANY)
						.setRequiresCharging(false)
				,new GcmTaskServiceImpl.TaskCallback() {
					@Override
					public int run() {
						Context context = Analytics.getAppContext();
						Log2.info(TAG, "Starting SmackService");
						Intent smackInitIntent = new Intent(context, SmackService.class);
						context.startService(smackInitIntent);

						return GcmNetworkManager.RESULT_SUCCESS;
					}
				});

		// 4 * 60 * 60 = 14400 seconds; unlike the other two jobs, this contact sync waits for a
		// connected network.
		GcmTaskServiceImpl.scheduleTask("TASK_TAG_START_CONTACTS_UPDATE"
				,new PeriodicTask.Builder()
						.setService(GcmTaskServiceImpl.class)
						.setTag("TASK_TAG_START_CONTACTS_UPDATE")
						.setPeriod(4 * 60 * 60)
						.setPersisted(true)
						.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
						.setRequiresCharging(false)
				,new GcmTaskServiceImpl.TaskCallback() {
					@Override
					public int run() {
						ContactsUpdateService.copyContactsToDb(null, true);
						return GcmNetworkManager.RESULT_SUCCESS;
					}
				});
	}
}
