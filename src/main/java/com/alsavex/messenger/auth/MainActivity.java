/*
 * Drives first-run registration as a small state machine and shows its progress with a status
 * text, a spinner and a retry button. The status text's message and background colour follow the
 * state, and the retry button appears only on failure. On resume it either goes straight on when a
 * registration is already stored, or starts the RegistrationFlow. The flow's three callbacks step
 * the state from DIGITS_STARTED through DIGITS_DONE and COGNITO_DONE to CREATE_USER_DONE, or to
 * FAILED at any step. After success it starts the XMPP service and asks for a display name if none
 * is stored. It then opens the camera or posts a context event, and finishes.
 */
package com.alsavex.messenger.auth;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alsavex.camera.library.CameraActivity;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.database.SelfInfoStore;
import com.alsavex.messenger.R;
import com.alsavex.messenger.messaging.ProfileUpdateActivity;
import com.alsavex.messenger.social.ContactsUpdateService;
import com.alsavex.messenger.xmpp.SmackService;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity {
  private static final String logTag = MainActivity.class.getSimpleName();

  /**
   * Each value maps to one status look in updateRegistrationState. NOT_STARTED is only the initial
   * value and is never set again, so onResume starts work at most once per activity instance.
   */
  private enum RegistrationState {
    NOT_STARTED,
    DIGITS_STARTED,
    DIGITS_DONE,
    COGNITO_DONE,
    CREATE_USER_DONE,
    FAILED,
  }

  private RegistrationState registrationState = RegistrationState.NOT_STARTED;

  private RegistrationFlow registrationFlow;
  private GoogleProgressBar progressBar;
  private Button retryButton;
  private TextView statusView;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // One flow object serves every attempt, and each authenticate call replaces the listener it
    // reports to.
    registrationFlow = new RegistrationFlow();

    setContentView(R.layout.activity_main);

    progressBar = (GoogleProgressBar) findViewById(R.id.google_progress);
    retryButton = (Button) findViewById(R.id.registration_retry_button);
    statusView = (TextView) findViewById(R.id.registration_status_view);

    statusView.setText(R.string.messaging_registering_message);
    progressBar.setVisibility(View.VISIBLE);
    retryButton.setVisibility(View.GONE);

    retryButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        MainActivity.this.startRegistration();
      }
    });
  }

  @Override
  protected void onResume() {
    Log2.d(logTag, "onResume");
    super.onResume();

    // The first resume either reuses a stored registration, jumping straight to CREATE_USER_DONE,
    // or starts a new one.
    if (registrationState.equals(RegistrationState.NOT_STARTED)) {
      if (new RegistrationStore(this).isRegistered()) {
        updateRegistrationState(RegistrationState.CREATE_USER_DONE);
        proceedAfterRegistration();
      } else {
        startRegistration();
      }
    } else if (registrationState.equals(RegistrationState.DIGITS_STARTED)) {
      updateRegistrationState(RegistrationState.FAILED);
    }
  }

  private void startRegistration() {
    Analytics.getTracker().trackEvent("Registration", "Start");
    // The state is set before authenticate, so a resume during the Digits screen lands in the
    // DIGITS_STARTED branch of onResume.
    updateRegistrationState(RegistrationState.DIGITS_STARTED);
    registrationFlow.authenticate(new RegistrationFlow.RegistrationCallback() {
      @Override
      public void onDigitsResult(boolean success) {
        Log2.d(logTag, "onDigitsDone. success: " + success);
        Analytics.getTracker().trackLabeledEvent("Registration", "Digits", success ? "successful" : "failed");
        if (success) {
          updateRegistrationState(RegistrationState.DIGITS_DONE);
        } else {
          updateRegistrationState(RegistrationState.FAILED);
        }
      }

      @Override
      public void onCognitoResult(boolean success) {
        Log2.d(logTag, "onCognitoDone. success: " + success);
        Analytics.getTracker().trackLabeledEvent("Registration", "Cognito", success ? "successful" : "failed");
        if (success) {
          updateRegistrationState(RegistrationState.COGNITO_DONE);
        } else {
          updateRegistrationState(RegistrationState.FAILED);
        }
      }

      @Override
      public void onCreateUserResult(boolean success) {
        Log2.d(logTag, "onCreateUserDone. success: " + success);
        Analytics.getTracker().trackLabeledEvent("Registration", "CreateUser", success ? "successful" : "failed");
        if (success) {
          updateRegistrationState(RegistrationState.CREATE_USER_DONE);
          // This runs only after the store has saved the registration, since the flow reports
          // success only once saveRegistration returns true.
          ContactsUpdateService.copyContactsToDb(MainActivity.this, true);
          proceedAfterRegistration();
        } else {
          updateRegistrationState(RegistrationState.FAILED);
        }
      }
    });
  }

  private void updateRegistrationState(RegistrationState newState) {
    Log2.d(logTag, "updateRegistrationStateAndUI. registrationState: " + newState);
    registrationState = newState;
    // Spinner and retry visibility are reset on every change, so only the FAILED case below hides
    // the spinner and shows retry. The three in-progress states share one message and colour.
    progressBar.setVisibility(View.VISIBLE);
    retryButton.setVisibility(View.GONE);
    switch(newState) {
      case DIGITS_STARTED:
        statusView.setText(R.string.messaging_registering_message);
        statusView.setBackgroundColor(ContextCompat.getColor(this,
                                                             R.color.accentColor));
        break;
      case DIGITS_DONE:
        statusView.setText(R.string.messaging_registering_message);
        statusView.setBackgroundColor(ContextCompat.getColor(this,
                                                             R.color.accentColor));
        break;
      case COGNITO_DONE:
        statusView.setText(R.string.messaging_registering_message);
        statusView.setBackgroundColor(ContextCompat.getColor(this,
                                                             R.color.accentColor));
        break;
      case CREATE_USER_DONE:
        statusView.setText(R.string.messaging_registration_success_message);
        statusView.setBackgroundColor(ContextCompat.getColor(this,
                                                             R.color.primaryColorDark));
        break;
      case FAILED:
        progressBar.setVisibility(View.GONE);
        retryButton.setVisibility(View.VISIBLE);
        statusView.setText(R.string.messaging_registration_failed_message);
        statusView.setBackgroundColor(ContextCompat.getColor(this,
                                                             R.color.red));
    }
  }

  /**
   * The service is started before the name check, so it runs whether or not the profile screen
   * follows. With no stored display name, ProfileUpdateActivity opens with request code 1 and
   * onActivityResult finishes the activity later. Otherwise this activity finishes now.
   */
  private void proceedAfterRegistration() {
    startSmackService();
    String displayName = SelfInfoStore.getSelfDisplayName(this);
    if (displayName.isEmpty()) {
      startActivityForResult(new Intent(this, ProfileUpdateActivity.class), 1);
    } else {
      launchCameraOrPrompt();
      finish();
    }
  }

  private void startSmackService() {
    Intent startXmppIntent = new Intent(this, SmackService.class);
    startService(startXmppIntent);
  }

  /**
   * The start-camera-on-launch preference reads as false when it was never set, and in that case
   * an EventBus ContextEvent carrying this activity is posted instead of opening the camera. When
   * the camera is started, EXTRA_TAKE_VIDEO_FOR_EXTERNAL is set to false.
   */
  private void launchCameraOrPrompt() {
    boolean startCameraOnLaunch = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean("prefs_key_start_camera_on_launch", false);
    Log2.d(logTag, "Setting: startCameraOnLaunch: " + startCameraOnLaunch);
    if (startCameraOnLaunch) {
      Intent intent = new Intent(this, CameraActivity.class);
      intent.putExtra("EXTRA_TAKE_VIDEO_FOR_EXTERNAL", false);
      startActivity(intent);
    } else {
      EventBus.getDefault().post(new EventPayloads.ContextEvent(this));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 1 matches the profile screen started in proceedAfterRegistration. The activity
    // finishes for any result, but the camera-or-prompt step runs only on RESULT_OK with a display
    // name now stored, so a cancelled profile screen just closes registration.
    if (requestCode == 1) {
      Log2.d(logTag, "Profile update resultCode: " + resultCode);
      if (resultCode == RESULT_OK) {
        Log2.d(logTag, "Self displayName: " + SelfInfoStore.getSelfDisplayName(this));
        if (!SelfInfoStore.getSelfDisplayName(this).isEmpty()) {
          launchCameraOrPrompt();
        }
      }
      finish();
    }
  }
}
