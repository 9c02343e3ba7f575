/*
 * Edits the user's display name and profile picture inside a toolbar layout. The picture lives at
 * a fixed profile.jpg in a private directory. Camera capture writes to a separate camera file, and
 * both camera and gallery results pass through a square crop that writes the final image to the
 * private path. The host must call setParentActivity before the picture buttons are used, since it
 * binds their listeners and supplies the activity that launches the camera, gallery and crop; the
 * host must also forward activity results to handleActivityResult. Saving stores the trimmed name
 * in SelfInfoStore and calls the OnDoneListener, while the picture is stored as soon as cropping
 * succeeds.
 */
package com.alsavex.messenger.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.FileUtils;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.common.library.graphics.ThemeTinter;
import com.alsavex.common.library.widgets.RoundedImageView;
import com.alsavex.messenger.R;
import com.soundcloud.android.crop.Crop;

import java.io.File;

/**
 * A view to allow user to update profile.
 */
public class ProfileUpdateView extends FrameLayout {
  private static final String TAG = ProfileUpdateView.class.getSimpleName();
  /**
   * Request code for camera capture, checked in handleActivityResult alongside the crop library's
   * own codes.
   */
  private static final int MESSENGER_REQUEST_CODE_TAKE_PROFILE_PICTURE = 1888;

  private Toolbar toolbar;
  private MenuItem doneMenuItem;
  private RoundedImageView pictureView;
  private TextView pictureHintText;
  private ImageView cameraButton;
  private ImageView galleryButton;
  private ImageView resetButton;
  private EditText nameInput;

  private OnDoneListener doneListener;
  /**
   * Null until setParentActivity is called; camera, gallery and crop launches all go through it.
   */
  private Activity parentActivity;

  public ProfileUpdateView(Context context) {
    super(context);
    initViews();
  }

  public ProfileUpdateView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initViews();
  }

  public ProfileUpdateView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initViews();
  }

  /**
   * Shared by all three constructors, so the view is fully built however it is created.
   */
  private void initViews() {
    inflate(getContext(), R.layout.messenger_profile_update_view, this);

    toolbar = (Toolbar) findViewById(R.id.toolbar);
    toolbar.inflateMenu(R.menu.messenger_profile_update_menu);
    toolbar.setTitle(R.string.messaging_profile_update_label);
    // The done menu item and the keyboard action both call saveProfile.
    doneMenuItem = toolbar.getMenu().findItem(R.id.profile_action_done);
    doneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        saveProfile();
        return true;
      }
    });

    pictureView = (RoundedImageView) findViewById(R.id.profile_update_picture);
    pictureHintText = (TextView) findViewById(R.id.profile_picture_hint_text);
    cameraButton = (ImageView) findViewById(R.id.button_pick_from_camera);
    galleryButton = (ImageView) findViewById(R.id.button_pick_from_gallery);
    resetButton = (ImageView) findViewById(R.id.button_reset_photo);
    nameInput = (EditText) findViewById(R.id.profile_update_name);
    nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        saveProfile();
        // Returns true for every action id, so any editor action both saves and is consumed.
        return true;
      }
    });

    ThemeTinter.tint(getContext(), cameraButton.getDrawable(), R.color.gray800);
    ThemeTinter.tint(getContext(), galleryButton.getDrawable(), R.color.gray800);
    ThemeTinter.tint(getContext(), resetButton.getDrawable(), R.color.gray800);

    // A null or empty stored name leaves the field with whatever the layout gives it.
    String selfDisplayName = SelfInfoStore.getSelfDisplayName(getContext());
    if (selfDisplayName != null && !selfDisplayName.isEmpty()) {
      nameInput.setText(selfDisplayName);
    }

    // Chooses the initial state by whether the cropped picture file exists on disk.
    if (new File(getProfilePicturePath()).exists()) {
      showProfilePicture();
    } else {
      showPictureControls(false /* hasPicture */);
    }
  }

  /**
   * The argument must not be null, because its window is used right away; the picture button
   * listeners are bound here, not in initViews.
   */
  public void setParentActivity(Activity parentActivity) {
    this.parentActivity = parentActivity;
    // Resize the layout when the keyboard is shown
    this.parentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    bindClickListeners();
  }

  public void setOnDoneListener(OnDoneListener doneListener) {
    this.doneListener = doneListener;
  }

  public void bindClickListeners() {
    cameraButton.setOnClickListener(ProfileUpdateClickListener.create(this));
    galleryButton.setOnClickListener(ProfileUpdateSecondaryClickListener.create(this));
    resetButton.setOnClickListener(ProfileUpdateActionClickListener.create(this));
  }

  final void onCameraPickClicked(View view) {
    Analytics.getInstance().logEvent("Profile", "CameraPick");
    // Take photo using camera
    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera app writes the full photo to the camera path, and handleActivityResult later
    // crops it from there.
    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getProfilePicturePathForCamera())));
    parentActivity.startActivityForResult(takePictureIntent, MESSENGER_REQUEST_CODE_TAKE_PROFILE_PICTURE);
  }

  final void onGalleryPickClicked(View view) {
    // The picked image comes back with Crop.REQUEST_PICK and its URI in the result data.
    Analytics.getInstance().logEvent("Profile", "GalleryPick");
    // Pick photo from gallery.
    Crop.pickImage(parentActivity);
  }

  final void onResetPhotoClicked(View view) {
    Analytics.getInstance().logEvent("Profile", "PictureReset");
    resetProfilePicture();
  }


  /**
   * Camera success crops the camera file and gallery success crops the returned URI. Any crop
   * result, success or not, goes to handleCroppedImage. Other request codes, and cancelled camera
   * or gallery results, are ignored.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    try {
      if (requestCode == MESSENGER_REQUEST_CODE_TAKE_PROFILE_PICTURE && resultCode == Activity.RESULT_OK) {
        cropImage(Uri.fromFile(new File(getProfilePicturePathForCamera())));
      } else if (requestCode == Crop.REQUEST_PICK && resultCode == Activity.RESULT_OK) {
        cropImage(data.getData());
      } else if (requestCode == Crop.REQUEST_CROP) {
        handleCroppedImage(resultCode, data);
      }
    } catch (NullPointerException e) {
      Snackbar.make(this, "Camera error. Please try again", Snackbar.LENGTH_LONG).show();
      Log2.e(TAG, e.getMessage());
    }
  }


  /**
   * Writes the square crop to the same private path every time, the path that showProfilePicture
   * and saveProfile check.
   */
  private void cropImage(Uri uri) {
    // Crop image
    Crop.of(uri, Uri.fromFile(new File(getProfilePicturePath()))).asSquare()
        .start(parentActivity);
  }

  private void handleCroppedImage(int resultCode, Intent data) {
    Log2.d(TAG, "handleCroppedImage");
    // A cancelled crop matches neither branch, so the previous picture and controls stay as they
    // were.
    if (resultCode == Activity.RESULT_OK) {
      Analytics.getInstance().logEvent("Profile", "RefreshPicture");
      showProfilePicture();
    } else if (resultCode == Crop.RESULT_ERROR) {
      Snackbar.make(this, "Please try again", Snackbar.LENGTH_LONG).show();
      Log2.e(TAG, Crop.getError(data).getMessage());
    }
  }

  private void showProfilePicture() {
    // Clear the image first so the same URI is loaded again.
    Uri imageUri = Uri.fromFile(new File(getProfilePicturePath()));
    pictureView.setImageURI(null);
    pictureView.setImageURI(imageUri);
    showPictureControls(true /* hasPicture */);
  }

  private void resetProfilePicture() {
    // A failed delete, including when no file exists, is only logged; the view still resets to the
    // placeholder.
    if (!new File(getProfilePicturePath()).delete()) {
      Log2.e(TAG, "Could not delete profile picture file: " + getProfilePicturePath());
    }
    pictureView.setImageResource(R.drawable.person_with_background);
    showPictureControls(false /* hasPicture */);
  }

  /**
   * With a picture, only the reset button shows; without one, the hint, gallery and camera buttons
   * show instead.
   */
  private void showPictureControls(boolean hasPicture) {
    if (hasPicture) {
      resetButton.setVisibility(VISIBLE);
      pictureHintText.setVisibility(GONE);
      galleryButton.setVisibility(GONE);
      cameraButton.setVisibility(GONE);
    } else {
      resetButton.setVisibility(GONE);
      pictureHintText.setVisibility(VISIBLE);
      galleryButton.setVisibility(VISIBLE);
      cameraButton.setVisibility(VISIBLE);
    }
  }

  /**
   * Saves only a non-empty trimmed name: input '  Ann ' is stored as 'Ann', while all-whitespace
   * input shows a toast and returns false. The listener is called before the analytics event
   * records whether a picture file exists.
   */
  private boolean saveProfile() {
    if (nameInput.getText() != null) {
      String name = nameInput.getText().toString().trim();
      Log2.d("ProfileUpdateView", "nameInput: " + name);
      if (!name.isEmpty()) {
        SelfInfoStore.setSelfDisplayName(getContext(), name);
        if (doneListener != null) {
          doneListener.onDone();
        }
        boolean hasPicture = new File(getProfilePicturePath()).exists();
        Analytics.getInstance().logEvent("Profile", "Done", (hasPicture ? "withPicture" : "withoutPicture"));
        return true;
      } else {
        Toast.makeText(getContext(), "Please enter display name.", Toast.LENGTH_SHORT).show();
        return false;
      }
    } else {
      Log2.d("ProfileUpdateView", "inputView null");
    }
    return false;
  }

  private String getProfilePicturePath() {
    return FileUtils.joinPath(FileUtils.getInstance(null).getPrivateDirectory("profile", Context.MODE_PRIVATE),
        "profile.jpg");
  }

  /**
   * Uses the same file name as the profile path but in the camera directory, so the raw capture
   * and the cropped result are kept apart.
   */
  private String getProfilePicturePathForCamera() {
    return FileUtils.joinPath(FileUtils.getInstance(null).getCameraDirectory(),
        "profile.jpg");
  }

  public interface OnDoneListener {
    void onDone();
  }

}
