/*
 * Runs the screen for one conversation: it reads the conversation id from the launching intent,
 * binds ConversationView to it, and sends typed text or picked media through Conversation. Media
 * goes through a chain of activity results: a recording or a picker result starts
 * MediaItemConfirmationActivity, whose answer either sends the file or restarts the capture. For
 * conversations whose id passes GPrefixUtils.hasGPrefix, the options menu adds a member-adding
 * screen and a public/private toggle. The toggle asks the backend for a join token, stores the new
 * state in GroupInfoStore and reports it in PublicGroupDialog. EventBus is registered only between
 * onResume and onPause, so video-duration events that open the full-screen player arrive only
 * while the screen is in front.
 */
package com.alsavex.messenger.messaging;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.MimeTypeUtils;
import com.alsavex.common.library.Prefs;
import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.common.library.database.GroupInfo;
import com.alsavex.common.library.database.GroupInfoStore;
import com.alsavex.common.library.database.VideoInfo;
import com.alsavex.common.library.video.VideoPlaybackSettings;
import com.alsavex.common.library.video.fullscreen.FullScreenActivity;
import com.alsavex.common.library.video.fullscreen.FullScreenData;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.alsavex.messenger.messaging.Notifications.IncomingMessageNotification;
import com.alsavex.messenger.utils.GPrefixUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import rx.Subscriber;
import rx.Subscription;

public class ConversationActivity extends AppCompatActivity {
    /**
     * Package-visible. It is bound to the conversation id in onCreate and unbound in onDestroy,
     * and its playback is paused and resumed along with the activity.
     */
    ConversationView conversationView;
    private String conversationId;
    private Conversation conversation;
    private EditText chatInput;
    private static final String TAG = "ConvActivity";
    /**
     * Saved by onCreateOptionsMenu so the toggle's title can be refreshed when a backend response
     * arrives. It stays null until the menu is created.
     */
    private Menu menu;
    // The public/private toggle's dialog and request, let go of when the activity is destroyed.
    private PublicGroupDialog publicGroupDialog;
    private Subscription publicToggleSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log2.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_activity_conversation);
        // The whole screen depends on this extra: the same id keys the Conversation, the view
        // binding, the notification to clear, the group lookups and the join request.
        conversationId  = getIntent().getStringExtra("CONVERSATION_COMMUNICATION_ID");
        conversation = Conversation.getInstance(conversationId);
        setTitle(conversation.getDisplayName());

        conversationView = (ConversationView) findViewById(R.id.messaging_conversation_view);
        conversationView.bind(conversationId);

        chatInput  = (EditText) findViewById(R.id.chat_input);
        chatInput.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter is consumed, so Enter never inserts a newline. Every
                // other key event returns false and reaches the field as usual.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    // Like the Send button, an empty input sends nothing.
                    if (chatInput.length() > 0) sendChatMessage();
                    return true;
                }
                return false;
            }
        });

        final ImageButton sendButton = (ImageButton) findViewById(R.id.button_chat_send);
        ThemeTinter.tint(this, sendButton.getDrawable(), R.color.gray800);
        // The button starts dimmed to match the empty input. The TextWatcher below then keeps its
        // tint and alpha in step with whether the input holds any text.
        sendButton.setAlpha(0.4f);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (chatInput.length() > 0) {
                    sendChatMessage();
                } else {
                    Toast.makeText(ConversationActivity.this, "Write a message", Toast.LENGTH_SHORT).show();
                }
            }
        });
        chatInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // This runs after every edit, including the clearing in sendChatMessage, so
                // sending a message dims the button again.
                if (s.length() > 0) {
                    ThemeTinter.tint(ConversationActivity.this, sendButton.getDrawable(), R.color.accentColor);
                    sendButton.setAlpha(1.0f);
                } else {
                    ThemeTinter.tint(ConversationActivity.this, sendButton.getDrawable(), R.color.gray800);
                    sendButton.setAlpha(0.4f);
                }
            }
        });

        ImageView video = (ImageView) findViewById(R.id.input_form_video);
        ThemeTinter.tint(this, video.getDrawable(), R.color.accentColor);
        video.setOnClickListener(this::onVideoClicked);

        ImageView gallery = (ImageView) findViewById(R.id.input_form_gallery);
        ThemeTinter.tint(this, gallery.getDrawable(), R.color.accentColor);
        gallery.setOnClickListener(this::onImageClicked);

        ImageView camera = (ImageView) findViewById(R.id.input_form_camera);
        ThemeTinter.tint(this, camera.getDrawable(), R.color.accentColor);
        camera.setOnClickListener(this::onCameraClicked);
    }

    /**
     * Request codes 2 and 3 route the picker's result to the chosen-video and chosen-image
     * branches of onActivityResult.
     */
    final void onVideoClicked(View view) {
        startMediaPicker(MimeTypeUtils.TopLevelMimeType.VIDEO.getMimeType(), 2);
    }

    final void onImageClicked(View view) {
        startMediaPicker(MimeTypeUtils.TopLevelMimeType.IMAGE.getMimeType(), 3);
    }

    final void onCameraClicked(View view) {
        // Recording is started through an EventBus event rather than an intent started here.
        requestVideoRecording();
    }

    @Override
    protected void onResume() {
        Log2.debug(TAG, "onResume. mConversationCommunicationId: " + conversationId);
        super.onResume();
        // The flag is true only while this screen is resumed; onPause sets it back to false.
        Prefs.getInstance(getApplicationContext()).putBoolean("HACK_DONT_RUN_FACE_DETECTOR", true);
        // This pairs with the unregister in onPause, so onEvent receives video-duration events
        // only while the screen is in the foreground.
        EventBus.getDefault().register(this);
        // Opening the conversation removes any pending incoming-message notification for it.
        IncomingMessageNotification.getsInstance().clearNotificationForConversation(conversationId);
        conversationView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        conversationView.onPause();
        EventBus.getDefault().unregister(this);
        Prefs.getInstance(getApplicationContext()).putBoolean("HACK_DONT_RUN_FACE_DETECTOR", false);
    }

    @Override
    protected void onDestroy() {
        // The dialog field is set together with the subscription in toggleGroupPublicStatus.
        // Unsubscribing stops a pending response from reaching the dialog or the store after the
        // screen is gone.
        if (publicGroupDialog != null) {
            publicToggleSubscription.unsubscribe();
            publicGroupDialog.dialog.dismiss();
        }
        conversationView.unbind();
        super.onDestroy();
    }

    private void requestVideoRecording() {
        // The result comes back in onActivityResult with request code 1
        EventBus.getDefault().post(new EventPayloads.ContextIndexEvent(this, 1));
    }

    /**
     * Opens a system chooser for content of the given MIME type. EXTRA_LOCAL_ONLY asks for items
     * already on the device, since onActivityResult turns the returned URI into a file path.
     */
    private void startMediaPicker(String mimeType, int choice_request_code) {
        Intent intent = new Intent();
        intent.setType(mimeType);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Select"), choice_request_code);
    }

    private void sendFile(String filepath, String mime_type) {
        Log2.debug(TAG, "sendFile. filepath: " + filepath + ", mimeType: " + mime_type);
        // A null path, which is what getStringExtra returns when the confirmation result lacks the
        // extra, is only logged, and nothing is sent.
        if (filepath == null) {
            Log2.error(TAG, "sendFile. Got null filepath for mimeType: " + mime_type);
        } else {
            conversation.sendMedia(filepath, mime_type);
        }
    }

    /**
     * Sends the text as it stands, without trimming, then clears the field. Both callers check
     * that the input is not empty first.
     */
    private void sendChatMessage() {
        String chatText = chatInput.getText().toString();
        Log2.debug(TAG, "sendChatMessage. chatText: " + chatText);
        conversation.sendTextMessage(chatText);
        chatInput.setText("");
    }

    /**
     * The confirmation activity gets the conversation's display name, the media path and the MIME
     * type. The request code passed in decides which branch of onActivityResult handles its
     * answer.
     */
    private void startMediaConfirmation(String mediaPath, String mimeType, int confirmationRequestCode) {
        Intent intent = new Intent(this, MediaItemConfirmationActivity.class);
        intent.putExtra("EXTRA_DISPLAY_NAME_STRING", conversation.getDisplayName());
        intent.putExtra("EXTRA_MEDIA_PATH_STRING", mediaPath);
        intent.putExtra("EXTRA_MEDIA_MIME_TYPE", mimeType);
        startActivityForResult(intent, confirmationRequestCode);
    }

    /**
     * Request codes: 1 recorded video, 2 chosen video, 3 chosen image, 4 confirmed recorded video,
     * 5 confirmed chosen video, 6 confirmed chosen image. A confirmation result code of 1 means retry.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String path;
        String mimeType;
        String analyticsEventName;
        // A successful result without data is logged and dropped before any branch runs, so no
        // analytics event is sent for it. A cancelled result may carry null data, because the
        // branches below read data only on RESULT_OK.
        if (resultCode == RESULT_OK && data == null) {
            Log2.error(TAG, "Received null data in onActivityResult. requestCode: " + requestCode);
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // The recorder returns its file path in an extra. The video is not sent yet; it
                // goes to confirmation under code 4.
                path = data.getStringExtra("EXTRA_RECORDED_MEDIA_PATH_STRING");
                Log2.debug(TAG, "Camera recordedFilePath: " + path);
                mimeType = "video/*";
                startMediaConfirmation(path, mimeType, 4);
            }
            // Logs "true" or "false" as the label whatever the outcome; the other branches log the
            // same way.
            Analytics.getInstance().logEvent("Conversation", "RecordVideo", (resultCode == RESULT_OK) + "");
        } else if (requestCode == 4) {
            // RESULT_FIRST_USER from the confirmation screen starts a new recording, giving
            // another code-1 then code-4 round. A cancellation only logs.
            if (resultCode == RESULT_FIRST_USER) {
                requestVideoRecording();
            } else if (resultCode == RESULT_OK) {
                String filePathString = data.getStringExtra("EXTRA_MEDIA_PATH_STRING");
                mimeType = "video/*";
                sendFile(filePathString, mimeType);
            }
            Analytics.getInstance().logEvent("Conversation", "SendRecordedVideo", (resultCode == RESULT_OK) + "");
        } else if (requestCode == 2 || requestCode == 3) {
            if (requestCode == 2) {
                mimeType = "video/*";
                analyticsEventName = "SelectVideo";
                requestCode = 5;
            } else {
                mimeType = "image/*";
                analyticsEventName = "SelectImage";
                requestCode = 6;
            }
            if (resultCode == RESULT_OK) {
                // The picker returns a URI in data.getData(). FileUtils.getPathFromUri turns it
                // into the path that the confirmation screen and sendFile work with.
                path = FileUtils.getPathFromUri(data.getData());
                startMediaConfirmation(path, mimeType, requestCode);
            }
            Analytics.getInstance().logEvent("Conversation", analyticsEventName, (resultCode == RESULT_OK) + "");
        } else if (requestCode == 5 || requestCode == 6) {
            if (requestCode == 5) {
                mimeType = "video/*";
            } else {
                mimeType = "image/*";
            }
            if (resultCode == RESULT_FIRST_USER) {
                // Retrying reopens the same kind of picker: 5 maps back to 2, and 6 maps back to
                // 3.
                startMediaPicker(mimeType, requestCode == 5 ? 2 : 3);
            } else if (resultCode == RESULT_OK) {
                // The path is read back from the confirmation result rather than reused from the
                // picker, so the confirmation screen decides which file is sent.
                String filePathString = data.getStringExtra("EXTRA_MEDIA_PATH_STRING");
                sendFile(filePathString, mimeType);
            }
            analyticsEventName = requestCode == 5 ? "SendVideo" :"SendImage";
            Analytics.getInstance().logEvent("Conversation", analyticsEventName, (resultCode == RESULT_OK) + "");
        } else {
            // Any other code, including 7 from the full-screen player, goes to the superclass.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        // Only conversations whose id passes hasGPrefix get the group menu. For the others, the
        // menu stays as the superclass builds it.
        if(GPrefixUtils.hasGPrefix(conversationId)) {
            getMenuInflater().inflate(R.menu.messaging_group_conversation, menu);
            updatePublicToggle(menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    private void updatePublicToggle(Menu menu) {
        MenuItem toggle = menu.findItem(R.id.action_toggle_public);

        // When public groups are turned off in Analytics, the toggle is hidden and its title is
        // left as it is.
        if(!Analytics.isPublicGroupsEnabled()) {
            toggle.setVisible(false);
            return;
        }

        // Assumes the store holds an entry for this id. The same lookup is made in
        // toggleGroupPublicStatus.
        GroupInfo groupInfo = GroupInfoStore.getInstance(this).get(conversationId);
        // The title names the opposite of the stored state: a public group offers to become
        // private, and a private one offers to become public.
        if(groupInfo.isPublic) {
            toggle.setTitle(R.string.menu_action_group_make_group_private);
        } else {
            toggle.setTitle(R.string.menu_action_group_make_group_public);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add_to_group) {
            Intent i = new Intent(this, AddGroupMembersActivity.class);
            i.putExtra("CONVERSATION_COMMUNICATION_ID", conversationId);
            startActivity(i);
            return true;
        }
        // Starts the toggle and then returns the superclass result rather than true.
        if (id == R.id.action_toggle_public) {
            toggleGroupPublicStatus();
        }

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onEvent(EventPayloads.VideoDurationEvent event) {
        // The event carries the tapped video and its duration, and both are handed on to
        // openFullScreenVideo.
        openFullScreenVideo(event.getVideo(), event.getDurationMs());
    }

    private void toggleGroupPublicStatus() {
        final GroupInfoStore groupInfoStore = GroupInfoStore.getInstance(this);
        final GroupInfo groupInfo = groupInfoStore.get(conversationId);
        Log2.debug(TAG, "toggleGroupPublicStatus. groupInfo: isPublic: " + groupInfo.isPublic);
        // The dialog is told the target state, the opposite of the stored one, while the request
        // below gets the current state.
        final PublicGroupDialog dialog = new PublicGroupDialog(!groupInfo.isPublic);
        publicGroupDialog = dialog;
        // The dialog is shown before the request starts, with its positive button disabled until a
        // response or an error arrives.
        dialog.showDialog();
        Subscriber subscriber =
                new Subscriber() {
                    @Override
                    public void onCompleted() {}

                    @Override
                    public void onNext(Object object) {
                        // The observable is subscribed with a raw Subscriber, so each item has to
                        // be cast to GetGroupJoinTokenResponse here.
                        handleResponse((Api.GetGroupJoinTokenResponse) object);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is shown as a failure, as a refused one is.
                        Log2.error(TAG, "Error: " + e);
                        dialog.showFailure();
                    }

                    public void handleResponse(Api.GetGroupJoinTokenResponse getGroupJoinTokenResponse) {
                        Log2.debug(TAG, "GetGroupJoinTokenResponse. success: " + getGroupJoinTokenResponse.success + ", errorMessage: " + getGroupJoinTokenResponse.errorMessage + ", hasToken: " + (getGroupJoinTokenResponse.token != null) + ", groupId: " + conversationId);
                        // The link combines the group id and the returned token. It is built even
                        // when the token is null, but it is only shown when a token came back.
                        String url = String.format("http://app.example/join_group?group_communication_id=%s&join_token=%s", conversationId, getGroupJoinTokenResponse.token);
                        // A fresh GroupInfo is copied from the five stored fields, given the new
                        // isPublic value, and put in the store in place of the old entry.
                        final GroupInfo newGroupInfo = new GroupInfo(groupInfo.communicationId, groupInfo.displayName, groupInfo.admin, groupInfo.members, groupInfo.lastUpdatedTimestampMs);
                        // A token means the group is now public, and success without a token means
                        // it is now private. Anything else leaves the store as it was and shows a
                        // failure.
                        if (getGroupJoinTokenResponse.success && getGroupJoinTokenResponse.token != null) {
                            newGroupInfo.isPublic = true;
                            groupInfoStore.update(newGroupInfo.communicationId, newGroupInfo);
                            dialog.showJoinLink(url);
                        } else if (getGroupJoinTokenResponse.success && getGroupJoinTokenResponse.token == null) {
                            newGroupInfo.isPublic = false;
                            groupInfoStore.update(newGroupInfo.communicationId, newGroupInfo);
                            dialog.showJoinLink(null);
                        } else {
                            dialog.showFailure();
                        }
                        // Refreshes the menu title from the store after every response. After a
                        // failure the title stays the same.
                        updatePublicToggle(menu);
                    }
                };

        // The request gets the current isPublic state, not the target. The subscription is kept so
        // that onDestroy can cancel it.
        publicToggleSubscription = BackendUtils.constructGetGroupJoinTokenObservable(conversationId, groupInfo.isPublic).subscribe(subscriber);
    }

    public void openFullScreenVideo(VideoInfo video, long videoDurationMs) {
        // Finds the tapped video's index in the full-screen list. The current playing position is
        // used only if it is in range and its path matches; otherwise indexOf searches the list.
        // For example, with paths [a, b, c], position 1 and a video at b, the index is 1; with a
        // video at c it is 2; a path not in the list gives -1.
        int currentVideoIndex = conversationView.getCurrentPlayingVideoPosition();
        // Inline playback stops before the full-screen player starts, so the two do not play at
        // once.
        conversationView.stopVideo();
        Intent playerIntent = new Intent(this, FullScreenActivity.class);
        List<String> filePaths = conversationView.getMediaPathsForFullscreen();
        int index;
        if (currentVideoIndex >= 0 && currentVideoIndex < filePaths.size()) {
            final String candidate = filePaths.get(currentVideoIndex);
            final boolean candidateFound = candidate != null && candidate.equals(video.getFilePath());
            index = candidateFound ? currentVideoIndex : filePaths.indexOf(video.getFilePath());
        } else {
            Log2.error(TAG, "Current video index out of range.");
            index = filePaths.indexOf(video.getFilePath());
        }
        FullScreenData data = new FullScreenData(null, filePaths, index, videoDurationMs);
        playerIntent.putExtra("FS_FULL_SCREEN_DATA_TAG", data);
        startActivityForResult(playerIntent, 7);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch(keyCode) {
            case(KeyEvent.KEYCODE_VOLUME_UP):
                // Only a volume-up release while an inline video plays, and only when
                // VideoPlaybackSettings allows it, stops the video and shows the volume controls.
                // The key still goes to the superclass in every case.
                if(conversationView != null && conversationView.isVideoPlaying() &&
                        VideoPlaybackSettings.shouldHandleVolumeKey(null, true)) {
                    conversationView.stopVideo();
                    conversationView.showVolumeControls();
                    Analytics.getInstance().logEvent("Video", "VolumeUp");
                }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Holds the progress dialog for one toggle request. It starts with a spinner and a message,
     * which showJoinLink or showFailure replaces once the response arrives. Making the group
     * public uses a dialog with a Copy to Clipboard button; making it private uses one with just
     * OK.
     */
    private class PublicGroupDialog {
        TextView confirmationText;
        TextView groupJoinLink;
        ProgressBar progressBar;
        AlertDialog dialog;
        String joinLink;
        View view;
        boolean makingPublic;

        public PublicGroupDialog(boolean shouldAskForCopy) {
            // makingPublic decides which failure message showFailure shows.
            makingPublic = shouldAskForCopy;
            initViews(shouldAskForCopy);
        }

        public void initViews(boolean shouldAskForCopy) {
            // The view is inflated with a null parent because the AlertDialog builder takes it as
            // the dialog's content.
            view = getLayoutInflater().inflate(R.layout.messaging_public_group_dialog, null);
            confirmationText = (TextView) view.findViewById(R.id.confirmation_dialog_text);
            confirmationText.setText(shouldAskForCopy ? "Generating link for public group." : "Making group private.");
            groupJoinLink = (TextView) view.findViewById(R.id.group_join_link);
            groupJoinLink.setVisibility(View.GONE);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
            progressBar.setVisibility(View.VISIBLE);
            dialog = shouldAskForCopy ? createCopyDialog() : createOkDialog();
        }

        private AlertDialog createCopyDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
            builder.setView(view);
            builder.setPositiveButton("Copy to Clipboard", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log2.debug(TAG, "Copy clicked");
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                    // Copies the link stored by showJoinLink.
                    ClipData clip = ClipData.newPlainText("share link", joinLink);
                    clipboard.setPrimaryClip(clip);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log2.debug(TAG, "Cancel clicked");
                }
            });
            return builder.create();
        }

        private AlertDialog createOkDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(ConversationActivity.this);
            builder.setView(view);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log2.debug(TAG, "OK clicked");
                }
            });
            return builder.create();
        }

        public void showJoinLink(String link) {
            // A null link means the group was made private.
            joinLink = link;
            // The positive button is enabled again once the response arrives: here on success,
            // in showFailure otherwise.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            if (joinLink != null) {
                confirmationText.setText("Group made public. Link for joining the group:");
                groupJoinLink.setText(joinLink);
                groupJoinLink.setVisibility(View.VISIBLE);
            } else {
                confirmationText.setText("Group made private.");
                groupJoinLink.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.GONE);
        }

        public void showFailure() {
            // The button closes the dialog, and the spinner stops.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setText("OK");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            progressBar.setVisibility(View.GONE);
            confirmationText.setText(makingPublic ? "Failed to make group public." : "Failed to make group private.");
        }

        public void showDialog() {
            dialog.show();
            // AlertDialog creates its buttons when it is shown, so getButton would return null
            // before show. Disabling the button here keeps Copy or OK unusable until the response
            // arrives.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }
}
