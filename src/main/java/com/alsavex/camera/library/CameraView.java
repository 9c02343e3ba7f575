/*
 * Drives a press-and-hold video camera screen: a TextureView preview backed by the
 * android.hardware.Camera API, a MediaRecorder that writes one clip per press into a session
 * directory, and buttons that stitch, share or discard those clips. The camera opens when the
 * preview surface becomes available or on resume, and it closes when the surface is destroyed.
 * Each release of the record button stops the recorder, releases recorder and camera, and reopens
 * the preview. Session state lives in videosInSession and sessionDir. After every stopped clip it
 * is serialized into Prefs so the constructor can resume it after a restart. Saving moves the
 * session directory through the session manager and stitches it on an io thread, while a
 * process-wide set of directories being stitched keeps saveLeftoverSessions from stitching the
 * same one twice.
 */
package com.alsavex.camera.library;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AlertDialog;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.alsavex.camera.library.media.CameraProfile;
import com.alsavex.camera.library.media.CameraUtils;
import com.alsavex.camera.library.media.VideoSessionManager;
import com.alsavex.camera.library.media.VideoStitcher;
import com.alsavex.camera.library.widgets.AspectFrameLayout;
import com.alsavex.camera.library.widgets.FocusIndicatorView;
import com.alsavex.camera.library.widgets.RecordButtonView;
import com.alsavex.camera.library.widgets.RecordingFeedbackView;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.JsonUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.database.TripInfoStore;
import com.alsavex.common.library.location.LocationHandler;
import com.alsavex.common.library.utils.TooltipHelper;
import com.alsavex.gallery.R;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

import rx.Observable;
import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CameraView {
    private static final String TAG = CameraView.class.getSimpleName();
    // Session directories whose stitch is under way, in any CameraView of the process.
    private static final Set<String> sessionsBeingSaved = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Receives the result of the done-button and close flows: the stitched video path, or null
     * when nothing was saved or the stitch failed.
     */
    public interface VideoSaveCallback {
        void onVideoSaved(String path);
    }

    private Context context;
    /**
     * Which lens prepareCamera opens. It also chooses between profiles and frontProfiles.
     * flipCamera toggles it, and a resumed session restores it from the saved state.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private int quality = 0;  // index into the recording profiles
    /**
     * Id of the open camera, or -1 after releaseCamera. prepareCamera looks it up again from
     * facing on every call.
     */
    private int cameraId = -1;
    /**
     * Recording profile chosen by configurePreviewSize from quality. Its width and height set the
     * preview size and the recorder's video size, and its quality selects the CamcorderProfile.
     * releaseCamera sets it back to null.
     */
    private CameraProfile profile;
    /**
     * Back-camera profiles indexed by quality. configurePreviewSize fetches them again if the list
     * is null or empty.
     */
    private List<CameraProfile> profiles;
    private List<CameraProfile> frontProfiles;
    /**
     * Info for the open camera, read in prepareCamera. It feeds both the display orientation and
     * the recorder's rotation hint.
     */
    private Camera.CameraInfo cameraInfo;
    private Camera camera;
    private CameraViewHolder views;
    /**
     * Non-null only between prepareMediaRecorder and releaseMediaRecorder. While it exists, the
     * camera is unlocked for the recorder's use.
     */
    private MediaRecorder mediaRecorder;
    private Matrix previewMatrix = new Matrix(); // for autofocus calculations
    /**
     * True only between a successful mediaRecorder.start and stopRecording. Flip, flash, close and
     * endSession all refuse to act while it is set.
     */
    private boolean recording = false;

    // video info
    private File outputFile;

    private DeviceOrientationListener orientationListener;
    /**
     * Updated by DeviceOrientationListener only while it is enabled, between onResume and onPause.
     * It holds ORIENTATION_UNKNOWN (-1) until the first event arrives.
     */
    private int orientation = OrientationEventListener.ORIENTATION_UNKNOWN;  // device orientation in degrees

    /**
     * Every touch on the aspect layout goes to both detectors. The tap detector drives focus and
     * the scale detector drives zoom.
     */
    private GestureDetectorCompat gestureDetector;
    private ScaleGestureDetector scaleDetector;

    // session info
    private int videosInSession = -1;
    private VideoSessionManager sessionStore;

    // settings
    private int flashMode = 0;
    /**
     * An index into Camera.Parameters.getZoomRatios, not a ratio. It is kept across reopen so the
     * zoom survives the refresh after each clip. It returns to 0 when a session ends, when the
     * camera flips, or when onPause finds no session.
     */
    private int zoomLevel = 0;

    // output
    private VideoSaveCallback listener;
    /**
     * Set to true when endSession saves a session.
     */
    private boolean hasSavedVideo = false;

    /**
     * When true, the done button replaces save and save-and-share, and the trip button is hidden.
     * It takes effect in updateActionButtons.
     */
    private boolean doneMode = false;

    /**
     * Directory holding the current session's clips. The first prepareMediaRecorder of a session
     * creates it lazily, and endSession sets it back to null.
     */
    private String sessionDir;

    /**
     * Wires all listeners and then restores or clears session state. It does not open the camera;
     * that waits for the surface texture callback or onResume.
     */
    public CameraView(CameraViewHolder views) {
        this.views = views;
        context = views.root.getContext();
        sessionStore = VideoSessionManager.getInstance(context);

        profiles = CameraProfile.getBackProfiles();
        frontProfiles = CameraProfile.getFrontProfiles();

        views.aspectLayout.setAspectRatio(0.75);
        // The camera lives as long as the preview surface: available opens it and destroyed
        // releases it. Returning true from onSurfaceTextureDestroyed lets the TextureView release
        // the SurfaceTexture itself.
        views.preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                Log2.verbose(TAG, "surfacetextureavailable");
                prepareCamera();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {
                Log2.verbose(TAG, "surfacetextureachanged");
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                Log2.verbose(TAG, "surfacetexturedestroyed");
                releaseCamera();
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Changes under 2% are skipped. Returning false makes the detector keep
                // accumulating, so a skipped factor of 1.01 is followed by a larger one measured
                // from the same start, such as 1.025, which is then applied.
                if (Math.abs(detector.getScaleFactor() - 1.0f) < 0.02f) {
                    return false;
                }
                applyZoom(detector.getScaleFactor());
                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
            }
        });

        gestureDetector = new GestureDetectorCompat(context, new TapToFocusListener());

        views.aspectLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // Both detectors are called before their results are combined. Writing the calls
                // inside a short-circuit || would skip the scale detector whenever the tap
                // detector returned true, and its onDown always does.
                boolean retValGestureDetector = gestureDetector.onTouchEvent(ev);
                boolean retValScaleDetector = scaleDetector.onTouchEvent(ev);
                return (retValGestureDetector || retValScaleDetector);
            }
        });

        views.recordButton.setOnInteractListener(new RecordButtonView.OnInteractListener() {
            // A press starts a clip. If preparation fails, the toast shows, and the matching onUp
            // still runs its release-and-reopen steps.
            @Override
            public void onDown() {
                if (prepareMediaRecorder()) {
                    startRecording();
                } else {
                    Toast.makeText(context, "Could not prepare the camera.", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onUp() {
                // recording is still false here when onDown's prepare or start failed, so the hint
                // is shown instead of stopping.
                if (!recording) {
                    showToolTip("Press and hold to record", views.recordButton);
                } else {
                    stopRecording();
                }
                // release camera and surface to refresh the preview
                releaseMediaRecorder();
                // The recorder is released first because releaseMediaRecorder calls camera.lock,
                // which needs the camera still open. Reopening then restores the preview and
                // reapplies flash, zoom and focus mode.
                releaseCamera();
                prepareCamera();
            }
        });

        views.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Camera", "SaveButton");

                // endSession returns null while recording, when there is no session, or when not
                // saving. Only a non-null moved directory is stitched. This path shows the save
                // toast and does not wait for the stitch.
                String path = endSession(true, true);
                if (path != null) {
                    // There is no observeOn, so the callbacks run on the io thread. That is enough
                    // because they only log.
                    saveVideoObservable(path).toSingle()
                        .subscribeOn(Schedulers.io())
                        .subscribe(new SingleSubscriber<String>() {
                            @Override
                            public void onSuccess(String s) {
                                Log2.info(TAG, "Save video finished " + s);
                            }

                            @Override
                            public void onError(Throwable error) {
                                Log2.error(TAG, "Save video error", error);
                            }
                        });
                }
            }
        });

        views.saveAndShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Camera", "SaveAndShareButton");

                // No toast is shown on this path. A non-cancelable progress dialog covers the
                // stitch instead.
                String path = endSession(true, false);
                if (path != null) {
                    final ProgressDialog progress = new ProgressDialog(context);
                    progress.setMessage("Saving video ...");
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();

                    // observeOn the main thread is needed because the callbacks dismiss the dialog
                    // and post the share event from there.
                    saveVideoObservable(path).toSingle()
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleSubscriber<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    Log2.info(TAG, "Save video finished " + s);
                                    // A null result means the stitch gave no file. Nothing is
                                    // shared, but the dialog still closes.
                                    if (s != null) {
                                        EventBus.getDefault().post(new EventPayloads.ShareEvent(context, s, true));
                                    }
                                    progress.dismiss();
                                }

                                @Override
                                public void onError(Throwable error) {
                                    Log2.error(TAG, "Save video error", error);
                                    progress.dismiss();
                                }
                            });
                }
            }
        });

        views.doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Camera", "DoneButton");

                // Same flow as save-and-share, but the stitched path, or null on error, goes to
                // listener. This expects setListener to have been called earlier.
                String path = endSession(true, false);
                if (path != null) {
                    final ProgressDialog progress = new ProgressDialog(context);
                    progress.setMessage("Saving video ...");
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();
                    saveVideoObservable(path).toSingle()
                            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new SingleSubscriber<String>() {
                                @Override
                                public void onSuccess(String s) {
                                    Log2.info(TAG, "Save video finished " + s);
                                    progress.dismiss();
                                    listener.onVideoSaved(s);
                                }

                                @Override
                                public void onError(Throwable error) {
                                    Log2.error(TAG, "Save video error", error);
                                    progress.dismiss();
                                    listener.onVideoSaved(null);
                                }
                            });
                }
            }
        });

        views.discardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Camera", "DiscardButton");

                // Discard deletes the session's clips and shows a toast. Nothing is stitched.
                endSession(false, true);
            }
        });

        // With one camera or none there is nothing to flip to, so the button is hidden.
        if (Camera.getNumberOfCameras() <= 1) {
            views.flipButton.setVisibility(View.GONE);
        }

        views.flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.getInstance().trackEvent("Camera", "FlipButton");

                flipCamera();
            }
        });

        // Created here but enabled only in onResume and disabled in onPause.
        orientationListener = new DeviceOrientationListener(context);

        views.deleteVideosButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        views.flashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFlash();
            }
        });

        views.tripButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("Camera", "TripButton");
                EventBus.getDefault().post(new EventPayloads.StartEvent(context));
            }
        });

        views.settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("Camera", "SettingsButton");
                Intent intent = new Intent(context, CameraSettingsActivity.class);
                context.startActivity(intent);
            }
        });

        views.exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackEvent("Camera", "ExitButton");
                closeCamera();
            }
        });

        // Resumes after a restart using the state stopRecording saved. The session is resumed only
        // if it had finished clips, its directory lies under the sessions directory, and
        // pruneSessionFiles accepts it for that clip count. A parse error is logged and nothing is
        // restored.
        String stateJson = Prefs.getInstance(context).getString("camera_session_state", "");
        if (!stateJson.isEmpty()) {
            try {
                SavedState savedState = JsonUtils.getMapper().readValue(stateJson, SavedState.class);
                if (savedState.numVideosInSession > 0
                        && savedState.sessionDir.startsWith(sessionStore.getSessionsDir())
                        && sessionStore.pruneSessionFiles(savedState.sessionDir,
                                                          savedState.numVideosInSession)) {
                    facing = savedState.cameraFacing;
                    videosInSession = savedState.numVideosInSession;
                    sessionDir = savedState.sessionDir;
                    // Seeds the feedback view with the saved total length, for example 12000 ms
                    // after three clips of 4 s each.
                    views.feedbackView.startFrom(savedState.videoLengthMs);

                    Analytics.getInstance().trackEvent("Camera", "ResumedSession");
                    Toast.makeText(context, "Resuming unsaved video", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log2.info(TAG, "Can't parse saved state " + e);
            }
        }
        // videosInSession is still -1 unless a session was restored. In that case any stale clips
        // in the sessions directory and the saved state are wiped.
        if (videosInSession <= 0) {
            FileUtils.clearDirectory(sessionStore.getSessionsDir());
            Prefs.getInstance(context).putString("camera_session_state", "");
        }

        // Runs on every construction and starts background stitches for directories left waiting
        // in the sessions-to-save directory.
        saveLeftoverSessions();
    }

    /**
     * Inflates the camera layout and binds its views into the holder that the constructor takes.
     */
    public static CameraViewHolder createViewHolder(ViewGroup viewGroup, boolean attachToRoot) {
        Log2.debug(TAG, "onCreateViewHolder");
        View view = LayoutInflater.from(viewGroup.getContext())
                                  .inflate(R.layout.view_camera,
                                           viewGroup,
                                           attachToRoot);
        return new CameraViewHolder(view);
    }

    /**
     * Steps to the nearest supported ratio in the gesture's direction, starting from the camera's
     * current level. With ratios 100, 120, 150 and 200 at level 1 (1.2x), a factor of 1.1 targets
     * 1.32, and the upward scan stops at 1.5, level 2. A factor of 0.9 from level 2 targets 1.35,
     * and the downward scan stops at 1.2, level 1.
     */
    public void applyZoom (float scaleFactor) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<Integer> zoomRatios = parameters.getZoomRatios();
            if (!parameters.isZoomSupported()) {
                return;
            }
            if (zoomRatios == null) {
                Log2.warn(TAG, "Zoom ratios is null");
                return;
            }
            int level = parameters.getZoom();
            // Ratios are stored multiplied by 100, so 150 means 1.5x. Dividing by 100 gives the
            // current ratio, which is then scaled by the gesture.
            float targetRatio = zoomRatios.get(level) / 100.0f * scaleFactor;
            // Index 0 is the 1x ratio. A target at or below 1.0 means level 0.
            targetRatio = Math.max(targetRatio, 1.0f);
            if (scaleFactor > 1.0f) {
                // find the smallest zoom ratio not smaller than targetRatio.
                for (int i = level; i < zoomRatios.size(); i++) {
                    // Scanning upward from the current level, the first ratio reaching the target
                    // is the smallest such ratio. If the target exceeds the largest ratio, no
                    // level matches and the zoom stays where it was.
                    Double ratio = zoomRatios.get(i) / 100.0;
                    if (ratio >= targetRatio) {
                        Log2.info(TAG, "Updating zoom scaleFactor " + scaleFactor + " target ratio " + targetRatio
                                    + " updated ratio " + ratio + " updated level " + i);
                        zoomLevel = i;
                        parameters.setZoom(zoomLevel);
                        break;
                    }
                }
            } else {
                // find the largest zoom ratio not larger than targetRatio.
                for (int i = level; i >= 0; i--) {
                    // Scanning downward, the first ratio at or below the target is the largest
                    // such ratio. Because the target was clamped to at least 1.0 and index 0 is
                    // 1x, this scan ends by index 0 at the latest.
                    Double ratio = zoomRatios.get(i) / 100.0;
                    if (ratio <= targetRatio) {
                        Log2.info(TAG, "Updating zoom scaleFactor " + scaleFactor + " target ratio " + targetRatio
                                + " updated ratio " + ratio + " updated level " + i);
                        zoomLevel = i;
                        parameters.setZoom(zoomLevel);
                        break;
                    }
                }
            }
            // The parameters are written even when no level matched. zoomLevel then keeps its old
            // value and the camera's zoom does not change.
            camera.setParameters(parameters);
        }
    }

    /**
     * The done-button, close and discard-on-close paths call the listener directly, so it is set
     * before those run.
     */
    public void setListener(VideoSaveCallback listener) {
        this.listener = listener;
    }

    /**
     * Refuses to close during recording. With finished clips the user must confirm the discard
     * first. With an open session that has no clip yet, or with no session, it closes at once.
     * Every path that closes reports null to the listener.
     */
    private void closeCamera() {
        Analytics.getInstance().trackEvent("Camera", "MaybeClose");
        if (recording) {
            Log2.warn(TAG, "closeCamera called while recording");
        } else if (videosInSession > 0) {
            // Keep only dismisses the dialog. Discard ends the session without saving and then
            // reports null.
            new AlertDialog.Builder(context).setMessage("If you close the camera now, your video will be discarded.")
                .setTitle("Discard Video ?")
                .setPositiveButton("Keep", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // dismiss dialog
                    }
                })
                .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endSession(false, true);
                        listener.onVideoSaved(null);
                        // user has no video saved
                    }
                })
                .show();
        } else {
            // A session with zero clips still owns the directory made by prepareMediaRecorder, so
            // it is ended to delete that directory.
            if (hasSession()) {
                endSession(false, true);
            }
            listener.onVideoSaved(null);
        }
    }

    /**
     * Public entry to the same close flow as the exit button, including the discard prompt.
     */
    public void close() {
        closeCamera();
    }

    // Methods to deal with activity lifecycle changes

    public void onResume() {
        // Location updates run while the screen is visible, so prepareMediaRecorder can tag clips
        // with the last known location.
        LocationHandler.getInstance().startUpdates();
        orientationListener.enable();
        updateActionButtons();
        updateTripButton();

        // When the surface survived the pause, onSurfaceTextureAvailable does not fire again, so
        // the camera is reopened here. Otherwise that callback opens it.
        if (views.preview.getSurfaceTexture() != null) {
            // surface is still available, so we reopen the camera.
            prepareCamera();
        }

        showTooltips();
    }

    public void onPause() {
        // A clip being recorded ends here, as a release of the button ends it, so the recorder
        // lets go of the camera before the camera is released.
        if (recording) {
            stopRecording();
            releaseMediaRecorder();
        }
        // Zoom survives a pause only while a session is open, so a resumed session keeps its zoom.
        if (!hasSession()) {
            zoomLevel = 0;
        }
        releaseCamera();
        orientationListener.disable();
    }

    /**
     * videosInSession is -1 with no session. It is 0 once prepareMediaRecorder has created the
     * directory but no clip has stopped successfully, and n after n finished clips. Only the last
     * case shows save and discard.
     */
    public boolean hasSession() {
        return (videosInSession >= 0);
    }

    /**
     * Takes effect at the next updateActionButtons call, for example in onResume.
     */
    public void setDoneMode(boolean isDoneMode) {
        this.doneMode = isDoneMode;
    }

    /**
     * Opens and configures the camera for the current facing and starts the preview on the
     * TextureView surface. It returns false when there is no camera id or profile, when opening
     * fails, or when the preview texture throws, and in that last case it releases the camera.
     * Callers are surface availability, onResume, every record-button release and flip.
     */
    private boolean prepareCamera() {
        Log2.info(TAG, "prepareCamera");

        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            // Back quality comes from a string preference holding a profile index, so "1" selects
            // profiles.get(1). The front camera always uses index 0.
            String qualitySetting = Prefs.getInstance(context).getString("prefs_key_back_camera_quality", "0");
            quality = Integer.parseInt(qualitySetting);
        } else {
            quality = 0;
        }

        try {
            cameraId = CameraUtils.findCameraId(facing);
        } catch (Exception e) {
            Toast.makeText(context, "Camera is not available at the moment.", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (cameraId < 0) {
            Log2.info(TAG, "Camera not found for type " + facing);
            return false;
        }

        // This runs before the camera is opened because it picks profile, which supplies the
        // preview size set below. It also resizes the preview view to the profile's proportions.
        if (!configurePreviewSize()) {
            Toast.makeText(context, "Camera is not available at the moment.", Toast.LENGTH_SHORT).show();
            Log2.wtf(TAG, "null camera profiles");
            return false;
        }

        cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);

        try {
            // Camera.open throws when the camera is in use or unavailable. That case only shows a
            // toast and reports failure.
            camera = Camera.open(cameraId);
        } catch (Exception e) {
            Toast.makeText(context, "Camera is not available at the moment.", Toast.LENGTH_SHORT).show();
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();

        // The preview uses the recording profile's size, so preview and recording share one frame
        // size.
        parameters.setPreviewSize(profile.width, profile.height);

        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }

        views.focusIndicator.hide();

        // The camera field is already set here, so setFocusMode picks a preview mode. Clearing the
        // focus areas drops any earlier tap region, which lets refreshFocusMode apply its mode
        // again later.
        setFocusMode(parameters);
        if (parameters.getMaxNumFocusAreas() > 0) {
            parameters.setFocusAreas(null);
        }

        // Flash is offered only where torch mode exists, because torch is the only on state.
        // flashMode carries over from the previous camera, so the refresh after each clip keeps
        // the torch lit.
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
            views.flashButton.setVisibility(View.VISIBLE);
            // Use the last flash mode setting
            Log2.info(TAG, "New flash mode " + flashMode);
            if (flashMode == 0) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                views.flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                views.flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
            }
        } else {
            // Without torch support the flash state is forced to off, and the check logs if it had
            // been on.
            Log2.check(TAG, flashMode == 0, "mFlashMode should be equal to 0");
            flashMode = 0;
            views.flashButton.setVisibility(View.GONE);
        }

        // set zoom level.
        if (parameters.isZoomSupported()) {
            // Reapplies the remembered zoom level after a reopen, such as the refresh after every
            // clip.
            parameters.setZoom(zoomLevel);
        }

        CameraUtils.dumpParameters(parameters);

        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        Log2.info(TAG, "facing " + cameraInfo.facing + "orientation " + cameraInfo.orientation);

        camera.setParameters(parameters);

        // The display rotation sets the preview orientation and also builds previewMatrix, which
        // calculateTapArea uses to place tap-to-focus regions.
        int orientation = CameraUtils.getDisplayOrientation(context, this.cameraInfo);
        camera.setDisplayOrientation(orientation);
        previewMatrix = CameraUtils.getFocusMatrix(this.facing == Camera.CameraInfo.CAMERA_FACING_FRONT,
                orientation,
                views.preview.getWidth(),
                views.preview.getHeight());

        try {
            // setPreviewTexture throws IOException if the surface cannot be used. The camera is
            // then released so the next prepareCamera starts fresh.
            Assert.assertNotNull(views.preview.getSurfaceTexture());
            camera.setPreviewTexture(views.preview.getSurfaceTexture());
            camera.startPreview();
        } catch (IOException exception) {
            Log2.warn(TAG, "Surface texture is unavailable or unsuitable" + exception.getMessage());
            releaseCamera();
            return false;
        }
        return true;
    }

    /**
     * Hands the camera to a new MediaRecorder and readies it to write the next clip into the
     * session directory, creating the session on the first clip. It returns false after an unlock
     * failure, or after a prepare failure, which also releases the recorder and deletes the clip
     * file.
     */
    private boolean prepareMediaRecorder() {
        Log2.info(TAG, "prepareMediaRecorder");
        try {
            // MediaRecorder can use the camera only after unlock. releaseMediaRecorder locks it
            // back.
            camera.unlock();
        } catch (Exception e) {
            Log2.error(TAG, "Camera unlock failed", e);
            return false;
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setCamera(camera);
        // The rotation hint uses the device orientation at press time, so each clip's rotation
        // follows how the phone was held when that clip started.
        mediaRecorder.setOrientationHint(CameraUtils.getOutputVideoRotation(context, cameraInfo, orientation));

        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

        // the following methods need to be in order.
        mediaRecorder.setProfile(CamcorderProfile.get(cameraId, profile.quality));
        // setProfile sets the format, encoders and default size. The two calls after it replace
        // the size and bit rate with this profile's values.
        mediaRecorder.setVideoSize(profile.width, profile.height);
        mediaRecorder.setVideoEncodingBitRate(profile.bitRate);
        Location location = LocationHandler.getInstance().getLastLocation();
        if (location != null) {
            // Latitude and longitude are narrowed to float because setLocation takes floats.
            mediaRecorder.setLocation((float)location.getLatitude(), (float)location.getLongitude());
        }

        // An open session must already have a directory. Otherwise the first clip opens one, which
        // moves videosInSession from -1 to 0.
        if (hasSession()) {
            Assert.assertNotNull(sessionDir);
        } else {
            sessionDir = sessionStore.createSessionDir();
            videosInSession = 0;
        }
        // Each clip gets its own file in the session directory. outputFile remembers it so
        // cleanupRecording can delete a failed clip.
        outputFile = sessionStore.createVideoFile(sessionDir);
        mediaRecorder.setOutputFile(outputFile.toString());

        try {
            mediaRecorder.prepare();
        } catch (Exception ex) {
            Log2.error(TAG, "Exception while preparing MediaRecorder: ", ex);
            releaseMediaRecorder();
            // Deletes the clip file and, when no clip has finished yet, ends the session that was
            // just created.
            cleanupRecording();
            return false;
        }

        return true;
    }

    // methods to deal with recording

    private void startRecording() {
        try {
            // A start failure is cleaned up the same way as a prepare failure. The camera is
            // reopened afterwards by onUp.
            mediaRecorder.start();
        } catch (IllegalStateException ex) {
            Toast.makeText(context, "Cannot start the recording. Please Try Again.", Toast.LENGTH_LONG).show();
            releaseMediaRecorder();
            cleanupRecording();
            return;
        }

        // The feedback view and the flag change only after start succeeds, so a failed start
        // leaves recording false for onUp.
        views.feedbackView.start();
        recording = true;

        // Refreshing focus while recording switches to continuous-video or auto focus, unless tap
        // areas are set.
        refreshFocusMode();
        updateActionButtons();
    }

    /**
     * Stops the clip and counts it only if stop succeeds; a failed stop deletes the clip file. The
     * finally block runs on every path, including the early returns, so the feedback pause, state
     * save and button refresh happen either way.
     */
    private void stopRecording() {
        recording = false;
        try {
            mediaRecorder.stop();
            // A clip is counted only after stop returns. Two good clips followed by one failed
            // stop leave the count at 2.
            videosInSession++;
        } catch (IllegalStateException ex) {
            // IllegalStateException is caught before the broader RuntimeException because it is a
            // subclass of it.
            Log2.error(TAG, "stop called before start. Should not happen.", ex);
            cleanupRecording();
            return;
        } catch (RuntimeException ex) {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, as
            // with a very short press, and the clip file is then unusable.
            Log2.info(TAG, "stop called too quickly. Cleaning up files");
            cleanupRecording();
            return;
        } catch (Exception ex) {
            Log2.error(TAG, "stop exception", ex);
            cleanupRecording();
            return;
        } finally {
            // Checked because cleanupRecording may have just ended a session that had no clips,
            // leaving nothing to pause or persist.
            if (hasSession()) {
                views.feedbackView.pause();
                // save the session state to resume it in case of a crash
                try {
                    // Saved after each clip so the constructor can resume this session, with the
                    // same count, directory, length and facing, after the process restarts.
                    SavedState savedState = new SavedState(videosInSession,
                                                           sessionDir,
                                                           views.feedbackView.getVideoLengthMs(),
                                                           facing);
                    Prefs.getInstance(context).putString("camera_session_state",
                            JsonUtils.getMapper().writeValueAsString(savedState));
                } catch (Exception e) {
                    Log2.warn(TAG, "Unable to save camera state");
                }
            }
            // recording is already false, so the focus mode returns to its preview choice.
            refreshFocusMode();
            updateActionButtons();
        }
    }

    /**
     * Deletes the current clip file. If the session has no finished clip, the whole session is
     * ended without saving, which removes its directory, and the record hint appears again.
     * Earlier clips of a session are kept.
     */
    private void cleanupRecording() {
        if (outputFile != null && outputFile.exists()) {
            outputFile.delete();
        }
        if (videosInSession <= 0) {
            endSession(false, true);
            showToolTip("Press and hold to record", views.recordButton);
        }
    }

    /**
     * Does nothing when no recorder exists, so onUp can call it even after a failed prepare has
     * already released the recorder.
     */
    private void releaseMediaRecorder() {
        Log2.info(TAG, "releaseMediaRecoder");
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            // Locking takes the camera back from the recorder for this object's preview and
            // parameter calls.
            camera.lock();
        }
    }

    /**
     * Clears the camera-derived fields so a later prepareCamera computes them again for the
     * current facing.
     */
    private void releaseCamera() {
        Log2.info(TAG, "releaseCamera");
        if (camera != null) {
            camera.release();
            camera = null;
            cameraId = -1;
            profile = null;
            cameraInfo = null;
        }
    }

    /**
     * When saveSession is true, the session directory is moved through the session manager and the
     * new location is returned for stitching; otherwise the clips are only deleted. It refuses
     * while recording and does nothing without a session, returning null in both cases. Afterwards
     * videosInSession is -1, sessionDir is null and the saved state is cleared.
     */
    private String endSession(boolean saveSession, boolean showToast) {
        String videoPath = null;
        Log2.info(TAG, "End session save " + saveSession);
        if (recording) {
            Log2.warn(TAG, "End session called while recording");
        } else if (!hasSession()) {
            Log2.info(TAG, "No session under progress");
        } else {
            // Reports facing, resolution, total length and clip count, for example res 1280x720
            // with numParts 3, plus the zoom level reached.
            Map<String, String> aparams = new HashMap<>();
            aparams.put("facing", facing + "");
            aparams.put("res", profile.width + "x" + profile.height);
            Map<String, Long> avalueMap = new HashMap<>();
            avalueMap.put("durationMs", views.feedbackView.getVideoLengthMs());
            avalueMap.put("numParts", (long)videosInSession);
            Analytics.getInstance().trackEvent("Camera", saveSession ? "Save" : "Discard", aparams, avalueMap);
            Analytics.getInstance().trackEvent("Camera", "Zoom", zoomLevel);

            // reset zoom level for future sessions.
            zoomLevel = 0;
            // The live camera's zoom is reset too, so the preview is back at 1x for the next
            // session.
            if (camera != null) {
                // reset zoom for this session.
                Camera.Parameters parameters = camera.getParameters();
                if (parameters.isZoomSupported()) {
                    parameters.setZoom(zoomLevel);
                    camera.setParameters(parameters);
                }
            }

            if (saveSession) {
                Assert.assertTrue(videosInSession > 0);
                // Saving needs at least one finished clip. The location returned by moveToSaveDir
                // is what the stitch reads later.
                videoPath = sessionStore.moveToSaveDir(sessionDir);
                hasSavedVideo = true;
            }
            // Removes whatever remains at the original path after the move. The returned location
            // is deleted later by scanSavedVideo, and only after a stitch that gave a path.
            FileUtils.deletePath(sessionDir);
            sessionDir = null;
            views.feedbackView.reset();
            // No toast is shown for a session without clips, such as one ended by cleanupRecording
            // after a failed first clip.
            if (videosInSession > 0 && showToast) {
                String msg = saveSession ? "Video saved" : "Deleted recording";
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
            videosInSession = -1;

            // reset the saved state to remove this session
            Prefs.getInstance(context).putString("camera_session_state", "");
            // With the session gone, the buttons fall back to the layout where settings and flip
            // are enabled.
            updateActionButtons();
        }
        return videoPath;
    }

    // configure preview size based on recording profile
    private boolean configurePreviewSize() {
        // Picks profile at index quality from the list for the current facing. It then sizes the
        // preview to the root's full width, with a height of that width times profile width over
        // height, capped at the root height. A 1280x720 profile in a 1080x1794 root computes 1920
        // and yields 1080x1794. It returns false if the list is still empty after fetching again.
        if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
            if (profiles == null || profiles.size() <= 0) {
                profiles = CameraProfile.getBackProfiles();
                if (profiles == null || profiles.size() <= 0) {
                    // camera is not available at the moment
                    return false;
                }
            }
            profile = profiles.get(quality);
        } else {
            if (frontProfiles == null || frontProfiles.size() <= 0) {
                frontProfiles = CameraProfile.getFrontProfiles();
                if (frontProfiles == null || frontProfiles.size() <= 0) {
                    // camera is not available at the moment
                    return false;
                }
            }
            profile = frontProfiles.get(quality);
        }
        Log2.info(TAG, "Recording profile " + profile.toString());

        double profileAspect = ((double)profile.width)/((double)profile.height);

        int width = views.root.getWidth();
        int height = views.root.getHeight();
        Log2.info(TAG, "Preview parent width " + width + " height " + height);

        android.view.ViewGroup.LayoutParams layoutParams = views.preview.getLayoutParams();
        layoutParams.width = width;
        int computedHeight = (int) (layoutParams.width * profileAspect);
        if (computedHeight > height) {
            Log2.warn(TAG, "Height larger than max height, will scale preview");
        }
        // When the cap applies, the preview no longer matches the profile's proportions; the
        // warning above logs that case.
        layoutParams.height = Math.min(height, computedHeight);

        Log2.info(TAG, "New preview width " + layoutParams.width + " height " + layoutParams.height + " computed height " + computedHeight);
        views.preview.setLayoutParams(layoutParams);
        views.preview.requestLayout();
        return true;
    }

    /**
     * Switches facing only when not recording and only if the other lens has profiles. Zoom and
     * flash are reset with the switch. The camera is reopened only if it was open; otherwise the
     * next prepareCamera uses the new facing.
     */
    private void flipCamera() {
        if (recording) {
            Log2.info(TAG, "Can't switch while recording");
        } else {
            if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                if (frontProfiles == null || frontProfiles.size() <= 0) {
                    Log2.info(TAG, "No supported profiles for front camera. Aborting flip.");
                    return;
                }
                facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
            } else {
                if (profiles == null || profiles.size() <= 0) {
                    Log2.info(TAG, "No supported profiles for back camera. Aborting flip.");
                    return;
                }
                facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            }

            Assert.assertNull(mediaRecorder);
            // reset zoom and flash when the camera is flipped
            zoomLevel = 0;
            flashMode = 0;

            if (camera != null) {
                releaseCamera();
                prepareCamera();
            }
        }
    }

    /**
     * Toggles between torch and off.
     */
    private void toggleFlash() {
        // The torch cannot be switched during a clip.
        if (recording) {
            Log2.info(TAG, "Can't switch while recording");
            return;
        }
        Assert.assertNotNull(camera);

        Camera.Parameters parameters = camera.getParameters();

        // flashMode alternates 0, 1, 0 and so on. 0 means off and 1 means torch, which is how
        // prepareCamera reads it when reopening.
        flashMode = (flashMode + 1) % 2;

        Log2.info(TAG, "New flash mode " + flashMode);
        if (flashMode == 0) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            views.flashButton.setImageResource(R.drawable.ic_flash_off_white_24dp);
        } else {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            views.flashButton.setImageResource(R.drawable.ic_flash_on_white_24dp);
        }
        camera.setParameters(parameters);

        Analytics.getInstance().trackEvent("Camera", "Flash", flashMode + "");
    }

    /**
     * Writes the first supported mode from a preference list into parameters without applying it;
     * callers call setParameters. Recording prefers continuous-video, then auto. Preview prefers
     * continuous-picture, then continuous-video, then auto. If none is supported, the current mode
     * stays.
     */
    private void setFocusMode(Camera.Parameters parameters) {
        // Update focus mode based on whether recording is in progress
        ArrayList<String> desiredModes = new ArrayList<>(3);
        // With no recording and no open camera there is no list, so nothing changes.
        if (recording) {
            desiredModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            desiredModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        } else if (camera != null) {
            desiredModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            desiredModes.add(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            desiredModes.add(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        if (!desiredModes.isEmpty()) {
            String focusMode = null;
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            for (String mode : desiredModes) {
                if (supportedFocusModes.indexOf(mode) != -1) {
                    // If the desired focus mode is supported by the hardware, break
                    focusMode = mode;
                    break;
                }
            }
            if (focusMode != null) {
                Log2.info(TAG, "Setting focus mode to " + focusMode);
                parameters.setFocusMode(focusMode);
            }
        } else {
            Log2.info(TAG, "setFocusMode called while no preview");
        }
    }

    /**
     * Reapplies the focus mode after recording starts or stops. Non-null focus areas left by a tap
     * are kept, because resetting the mode would undo that tap. An error while reading the areas
     * falls through to a normal reset.
     */
    private void refreshFocusMode() {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            try {
                // keep the focus areas set by tap to focus
                if (parameters.getMaxNumFocusAreas() > 0 && parameters.getFocusAreas() != null) {
                    return;
                }
            } catch (Exception e) {
                Log2.error(TAG, "getFocusAreas error", e);
            }
            setFocusMode(parameters);
            camera.setParameters(parameters);
        }
    }

    // Listener class to deal with tap to focus

    private class TapToFocusListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Returning true from onDown is what lets GestureDetector go on to report onSingleTapUp.
         */
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // With no open camera the tap is not consumed and the indicator does not move.
            if (camera == null) {
                return false;
            }

            // The offsets center the indicator on the touch. A 100 px indicator tapped at (500,
            // 800) is placed at (450, 750).
            int yPos = (int) event.getY() - views.focusIndicator.getHeight()/2;
            int xPos = (int) event.getX() - views.focusIndicator.getWidth()/2;

            views.focusIndicator.setX(xPos);
            views.focusIndicator.setY(yPos);

            // handle autofocus
            Camera.Parameters parameters = camera.getParameters();

            final float FOCUS_AREA_MULTIPLE = 1.0f;
            final float METERING_AREA_MULTIPLE = 1.5f;

            // Tap regions start at a quarter of the smaller preview side, for example 270 px for a
            // 1080x1440 preview. They go to calculateTapArea with previewMatrix, using a multiple
            // of 1.5 for metering and 1.0 for focus.
            int focusAreaSize = Math.min(views.preview.getWidth() / 4, views.preview.getHeight() / 4);
            if (parameters.getMaxNumMeteringAreas() > 0) {
                Rect meteringRect = CameraUtils.calculateTapArea(focusAreaSize,
                        focusAreaSize,
                        METERING_AREA_MULTIPLE,
                        (int)event.getX(),
                        (int)event.getY(),
                        views.preview.getWidth(),
                        views.preview.getHeight(),
                        previewMatrix);

                List<Camera.Area> meteringArea = new ArrayList<>(1);
                // A single area with weight 1. Camera.Area weights range from 1 to 1000, so a lone
                // area only needs a valid weight.
                meteringArea.add(new Camera.Area(meteringRect, 1));
                parameters.setMeteringAreas(meteringArea);
            } else {
                Log2.info(TAG, "Metering areas not supported");
            }

            // Autofocus is triggered only when focus areas are supported and auto mode exists.
            // Metering can still be set without it.
            int matchFocusMode = 0;
            if (parameters.getMaxNumFocusAreas() > 0) {
                if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_AUTO) != -1) {
                    parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                    Rect focusRect = CameraUtils.calculateTapArea(focusAreaSize,
                            focusAreaSize,
                            FOCUS_AREA_MULTIPLE,
                            (int)event.getX(),
                            (int)event.getY(),
                            views.preview.getWidth(),
                            views.preview.getHeight(),
                            previewMatrix);
                    List<Camera.Area> focusArea = new ArrayList<>(1);
                    focusArea.add(new Camera.Area(focusRect, 1));
                    parameters.setFocusAreas(focusArea);
                    matchFocusMode = 1;
                } else {
                    Log2.info(TAG, "Auto focus mode not supported");
                    matchFocusMode = 0;
                }
            } else {
                Log2.info(TAG, "Focus areas not supported");
                matchFocusMode = 0;
            }

            // Parameters are applied before autoFocus so the scan uses the new mode and areas.
            camera.setParameters(parameters);

            if (matchFocusMode != 0) {
                Log2.info(TAG, "Calling autofocus");
                views.focusIndicator.showFocus();
                camera.autoFocus(new AutoFocusRetry());
                Analytics.getInstance().trackEvent("Camera", "autoFocus");
            }
            return true;
        }
    }

    // Retries autofocus a few times before showing an error
    class AutoFocusRetry implements Camera.AutoFocusCallback {
        /**
         * Number of the autofocus attempt this callback belongs to, starting at 1 for the tap's
         * first scan.
         */
        private int tries = 1;
        /**
         * Each failure starts a new scan with a new callback until the third attempt fails.
         * Failing at tries 1 and 2 retries with 2 and 3, and failing at 3 shows the error. Results
         * that arrive after the camera was released are ignored.
         */
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            Log2.info(TAG, "Autofocus success " + success + " numTries " + tries);
            if (CameraView.this.camera != null) {
                if (success) {
                    views.focusIndicator.showSuccess();
                } else if (tries < 3) {
                    // The callback's camera parameter is shadowed here, so the enclosing class's
                    // current camera is the one asked to focus again.
                    CameraView.this.camera.autoFocus(new AutoFocusRetry(tries + 1));
                } else {
                    views.focusIndicator.showError();
                }
            }
        }

        /**
         * Used for a tap's first attempt. The private constructor carries the count forward for
         * retries.
         */
        public AutoFocusRetry() {
            super();
        }
        private AutoFocusRetry(int numTries) {
            this.tries = numTries;
        }
    }

    // Listener class to deal with device orientation.
    private class DeviceOrientationListener extends OrientationEventListener {
        /**
         * Stores raw degrees for prepareMediaRecorder's rotation hint.
         */
        @Override
        public void onOrientationChanged(int i) {
            orientation = i;
        }

        public DeviceOrientationListener(Context context) {
            super(context);
        }
    }

    /**
     * Shows a white tooltip anchored to view and removes it after 3000 ms, through a delayed post
     * on the tooltip view itself.
     */
    public void showToolTip(String text, View view) {
        ToolTip toolTip = new ToolTip().withText(text)
                                       .withColor(Color.WHITE)
                                       .withTextColor(Color.BLACK)
                                       .withoutShadow()
                                       .withAnimationType(ToolTip.AnimationType.NONE);


        final ToolTipView toolTipView = views.tooltipLayout.showToolTipForView(toolTip, view);
        toolTipView.postDelayed(new Runnable() {
            @Override
            public void run() {
                toolTipView.remove();
            }
        }, 3000);
    }

    /**
     * Trip mode tints the trip button blue and changes the save-and-share label. Otherwise the
     * button is white with the normal label. onResume is the only caller.
     */
    private void updateTripButton() {
        if (TripInfoStore.getInstance().isTripModeOn()) {
            views.tripButton.setColorFilter(context.getResources()
                             .getColor(R.color.blue_a700));
            views.saveAndShareButton.setText(
                    context.getString(R.string.camera_save_trip_share));
        } else {
            views.tripButton.setColorFilter(Color.WHITE);
            views.saveAndShareButton.setText(
                    context.getString(R.string.camera_save_share));
        }
    }

    /**
     * Resets every action control to hidden, or to dimmed at 0.4 and unclickable, then enables
     * controls by state. While recording, everything stays that way. With finished clips, save and
     * share (or done), discard, exit and trip become active, but settings and flip stay locked.
     * With no clips, settings, flip, exit and trip are active.
     */
    private void updateActionButtons() {
        Log2.info(TAG, "update action button");
        views.saveButton.setVisibility(View.GONE);
        views.saveAndShareButton.setVisibility(View.GONE);
        views.doneButton.setVisibility(View.GONE);
        // INVISIBLE rather than GONE keeps the discard button's space in the layout.
        views.discardButton.setVisibility(View.INVISIBLE);

        views.settingsButton.setAlpha(0.4f);
        views.settingsButton.setClickable(false);
        views.flipButton.setAlpha(0.4f);
        views.flipButton.setClickable(false);
        views.exitButton.setAlpha(0.4f);
        views.exitButton.setClickable(false);
        views.tripButton.setAlpha(0.4f);
        views.tripButton.setClickable(false);

        if (doneMode) {
            views.tripButton.setVisibility(View.GONE);
        } else {
            views.tripButton.setVisibility(View.VISIBLE);
        }

        if (recording) {
            return;
        }

        if (hasSession() && videosInSession > 0) {
            if (doneMode) {
                views.doneButton.setVisibility(View.VISIBLE);
            } else {
                views.saveButton.setVisibility(View.VISIBLE);
                views.saveAndShareButton.setVisibility(View.VISIBLE);
            }
            views.discardButton.setVisibility(View.VISIBLE);

            views.exitButton.setAlpha(1f);
            views.exitButton.setClickable(true);
            views.tripButton.setAlpha(1f);
            views.tripButton.setClickable(true);
        } else {
            views.settingsButton.setClickable(true);
            views.settingsButton.setAlpha(1f);
            views.flipButton.setClickable(true);
            views.flipButton.setAlpha(1f);
            views.exitButton.setAlpha(1f);
            views.exitButton.setClickable(true);
            views.tripButton.setAlpha(1f);
            views.tripButton.setClickable(true);
        }
    }

    private Observable<String> saveVideoObservable(String sessionDir) {
        // The stitch runs on the subscriber's scheduler. Callers subscribe on Schedulers.io so the
        // work stays off the main thread. Until it ends, saveLeftoverSessions leaves the directory
        // alone.
        sessionsBeingSaved.add(sessionDir);
        // The directory enters the set when this method is called and leaves it after the stream
        // ends, by success or by error.
        return Observable.just(sessionDir)
                         .map(this::toOutputPath)
                         .map(path -> scanSavedVideo(sessionDir, path))
                         .doAfterTerminate(() -> sessionsBeingSaved.remove(sessionDir));
    }

    /**
     * Calls VideoStitcher.stitchVideos with the session and root directories. The path it returns
     * goes straight to scanSavedVideo, where null skips both scanning and cleanup.
     */
    final String toOutputPath(String sessionDir) {
        return VideoStitcher.stitchVideos(sessionDir, sessionStore.getRootDir());
    }

    /**
     * Inform the media scanner about the new video file and delete the session files at
     * sessionDir, if path is not null.
     */
    String scanSavedVideo(String sessionDir, String path) {
        // When the stitch gave no path, the clips are kept. A directory still in the
        // sessions-to-save directory is then tried again by saveLeftoverSessions on a later
        // construction.
        if (path != null) {
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(path);
            intent.setData(Uri.fromFile(file));
            context.sendBroadcast(intent);
            FileUtils.deletePath(sessionDir);
        }
        return path;
    }

    public void saveLeftoverSessions() {
        Log2.info(TAG, "saveLeftoverSessions");
        File sessionsToSaveDir = new File(sessionStore.getSessionsToSaveDir());
        // Every directory left in the sessions-to-save directory, and not being stitched already,
        // is stitched in the background each time a CameraView is constructed.
        for (File childs : sessionsToSaveDir.listFiles()) {
            // Only the top level is scanned. Stray files are logged and skipped, and a directory
            // already being stitched by any CameraView is left alone.
            if (!childs.isDirectory()) {
                Log2.wtf(TAG, "Unexpected file found " + childs.getPath());
            } else if (!sessionsBeingSaved.contains(childs.getPath())) {
                // Results are only logged; this path has no UI.
                saveVideoObservable(childs.getPath()).toSingle()
                    .subscribeOn(Schedulers.io())
                    .subscribe(new SingleSubscriber<String>() {
                        @Override
                        public void onSuccess(String s) {
                            Log2.info(TAG, "Save old video finished " + s);
                        }

                        @Override
                        public void onError(Throwable error) {
                            Log2.error(TAG, "Save old video error", error);
                        }
                    });
            }
        }
    }

    /**
     * Looks up each view of the inflated camera layout once, by id. CameraView reads these private
     * fields directly as the enclosing class.
     */
    public static class CameraViewHolder {
        /**
         * Supplies the context and the width and height used to size the preview.
         */
        private View root;
        private TextureView preview;
        private RecordButtonView recordButton;
        private View discardButton;
        private Button saveButton;
        private Button saveAndShareButton;
        private Button doneButton;
        private ImageButton flipButton;
        private Button deleteVideosButton;
        private ImageButton flashButton;
        private ImageButton tripButton;
        private ImageButton settingsButton;
        private ImageButton exitButton;
        private RecordingFeedbackView feedbackView;
        private AspectFrameLayout aspectLayout;
        private ToolTipRelativeLayout tooltipLayout;
        private FocusIndicatorView focusIndicator;

        public CameraViewHolder(View view) {
            root = view;
            preview = (TextureView) view.findViewById(R.id.camera_preview);
            recordButton = (RecordButtonView) view.findViewById(R.id.capture_button);
            discardButton = view.findViewById(R.id.discard_session_button);
            saveButton = (Button) view.findViewById(R.id.save_session_button);
            saveAndShareButton = (Button) view.findViewById(R.id.save_and_share_session_button);
            doneButton = (Button) view.findViewById(R.id.done_session_button);
            flipButton = (ImageButton) view.findViewById(R.id.flip_button);
            deleteVideosButton = (Button) view.findViewById(R.id.delete_videos_button);
            flashButton = (ImageButton) view.findViewById(R.id.flash_toggle_button);
            tripButton = (ImageButton) view.findViewById(R.id.update_trip_button);
            settingsButton = (ImageButton) view.findViewById(R.id.settings);
            exitButton = (ImageButton) view.findViewById(R.id.exit_current_camera_session);
            feedbackView = (RecordingFeedbackView) view.findViewById(R.id.recording_feedback);
            aspectLayout = (AspectFrameLayout) view.findViewById(R.id.dummy_aspect_ratio_layout);
            tooltipLayout = (ToolTipRelativeLayout)view.findViewById(R.id.tooltip_layout);
            focusIndicator = (FocusIndicatorView) view.findViewById(R.id.focus_indicator);
        }
    }

    @Keep
    public static class SavedState {
        /**
         * Clip count at the time of saving. The constructor resumes only when it is above 0.
         */
        public int numVideosInSession;
        public String sessionDir;
        public long videoLengthMs;
        public int cameraFacing;

        /**
         * No-argument constructor that lets the mapper's readValue create an instance and then
         * fill the public fields.
         */
        private SavedState() {}

        public SavedState(int numVideosInSession, String sessionDir, long videoLengthMs, int cameraFacing) {
            this.numVideosInSession = numVideosInSession;
            this.sessionDir = sessionDir;
            this.videoLengthMs = videoLengthMs;
            this.cameraFacing = cameraFacing;
        }
    }

    /**
     * Shows two tips on first use only. The flag is set right after showFirst, so the tips do not
     * show again even if dismissed early.
     */
    private void showTooltips() {
        Prefs prefs = Prefs.getInstance(context);
        if (!prefs.getBoolean("TOOLTIP_PREFS_CAMERA_TIP_SHOWN_KEY", false)) {
            TooltipHelper helper = new TooltipHelper(context);
            // Each tip lasts 30000 ms. showFirst starts the first tip, and the rest are left to
            // TooltipHelper.
            helper.addBuilder(TooltipHelper
                              .createBuilder(30000L)
                              .anchor(views.tripButton, Tooltip.Gravity.LEFT)
                              .text(context.getResources()
                                      .getString(R.string.camera_tooltip_trip_share)));
            helper.addBuilder(TooltipHelper
                              .createBuilder(30000L)
                              .anchor(views.recordButton, Tooltip.Gravity.TOP)
                              .text(context.getResources()
                                      .getString(R.string.camera_tooltip_record_segments)));
            helper.showFirst();
            prefs.putBoolean("TOOLTIP_PREFS_CAMERA_TIP_SHOWN_KEY", true);
        }
    }
}
