/*
 * Runs three registration steps in a fixed order and reports each outcome to one
 * RegistrationCallback. The steps are Digits phone sign-in, then fetching a Cognito identity id
 * and OpenID token on a background thread, then a backend create-user call. Each step starts only
 * after the previous one succeeded, so a failure report ends the run. The Digits session is parked
 * in the CredentialsManager and the Cognito values in fields, and createUser reads both. On a
 * successful response the credentials are saved through RegistrationStore before success is
 * reported.
 */
package com.alsavex.messenger.auth;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.Log2;
import com.alsavex.messenger.R;
import com.alsavex.messenger.backend.Api;
import com.alsavex.messenger.backend.BackendUtils;
import com.digits.sdk.android.AuthCallback;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsException;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthToken;

import rx.Observable;
import rx.SingleSubscriber;

public class RegistrationFlow {
  private static final String logTag = RegistrationFlow.class.getSimpleName();

  /**
   * Replaced by each authenticate call, so every later callback of the run goes to whichever
   * listener was set last.
   */
  private RegistrationCallback listener;

  public interface RegistrationCallback {
    void onDigitsResult(boolean success);
    void onCognitoResult(boolean success);
    void onCreateUserResult(boolean success);
  }

  private CredentialsManager credentialsHolder;
  private RegistrationStore registrationStore;

  private AuthCallback authCallback;
  /**
   * Filled by fetchCognitoCredentials and read by createUser. A failed fetch may leave the id
   * updated while the token keeps its earlier value.
   */
  private String cognitoIdentityId;
  private String openIdToken;

  public RegistrationFlow() {
    // The context comes from Analytics rather than from the caller, so construction does not
    // depend on an Activity.
    Context context = Analytics.getContext();
    this.credentialsHolder = new CredentialsManager(context);
    this.registrationStore = new RegistrationStore(context);
  }

  public void authenticate(RegistrationCallback listener) {
    Log2.d(logTag, "Calling Digits.authenticate");
    this.listener = listener;
    createAuthCallback();
    Digits.authenticate(authCallback, R.style.Digits_custom);
  }

  private void createAuthCallback() {
    authCallback = new AuthCallback() {
      @Override
      public void success(DigitsSession session, String phoneNumber) {
        Log2.d(logTag, "Digits::success for phoneNumber: " + phoneNumber);
        Log2.d(logTag, "Digits::success session: id: " + session.getId() + ", phoneNumber: " +
            session.getPhoneNumber());
        // Storing the session first means the provider already carries the Digits login when the
        // Cognito task asks it for an identity id.
        credentialsHolder.setSession(session);
        listener.onDigitsResult(true);
        new CognitoLoginTask().execute();
      }

      @Override
      public void failure(DigitsException exception) {
        Log2.error(logTag, "Digits::failure exception: " + exception.getMessage(), exception);
        listener.onDigitsResult(false);
      }
    };
  }

  /**
   * doInBackground runs the credential fetch off the main thread. onPostExecute then reports on
   * the main thread and, on success, starts createUser.
   */
  private class CognitoLoginTask extends AsyncTask<String, Void, Boolean> {
    @Override
    protected Boolean doInBackground(String... params) {
      return loginInBackground(params);
    }

    @Override
    protected void onPostExecute(Boolean success) {
      onLoginResult(success);
    }

    protected Boolean loginInBackground(String... params) {
      boolean success = fetchCognitoCredentials();
      if (!success) {
        return false;
      }
      return true;
    }

    protected void onLoginResult(Boolean success) {
      super.onPostExecute(success);
      listener.onCognitoResult(success);
      if (success) {
        createUser();
      }
    }
  }

  /**
   * Any exception from the provider becomes false and is logged, so the task itself never sees it.
   */
  private boolean fetchCognitoCredentials() {
    CognitoCachingCredentialsProvider credentialsProvider =
        credentialsHolder.getCredentialsProvider();
    try {
      cognitoIdentityId = credentialsProvider.getIdentityId();
      openIdToken = credentialsProvider.getToken();

      Log2.d(logTag, "Cognito: mCognitoIdentityId: " + cognitoIdentityId);
    } catch (Exception e) {
      Log2.error(logTag, "Exception during getting cognito credentials.", e);
      return false;
    }
    return true;
  }

  private void createUser() {
    DigitsSession session = credentialsHolder.getSession();
    TwitterAuthToken authToken = (TwitterAuthToken) session.getAuthToken();
    // The token and secret are joined with a semicolon, the same form CredentialsManager gives the
    // provider, and sent to the backend as the Digits token.
    String digitsToken = authToken.token + ";" + authToken.secret;
    final String phoneNumber = session.getPhoneNumber();
    Observable<Api.CreateUserResponse> responseObservable =
        BackendUtils.constructCreateUserObservable(
            cognitoIdentityId,
            openIdToken,
            "www.digits.com",
            phoneNumber,
            digitsToken);
    // toSingle expects exactly one response. An empty or multi-item observable arrives as onError
    // and is reported as failure like any other error.
    responseObservable.toSingle().subscribe(new SingleSubscriber<Api.CreateUserResponse>() {
      @Override
      public void onSuccess(Api.CreateUserResponse value) {
        handleResponse(value);
      }

      public void handleResponse(Api.CreateUserResponse response) {
        Log2.d(logTag, "Got response. success: " + response.success);

        if (response.success) {
          Log2.d(logTag, "createUserSuccessful");
          // Saved before onCreateUserResult(true), because that callback goes on to read the
          // stored self data. A phone number that cannot be parsed is not saved, and fails.
          listener.onCreateUserResult(registrationStore.saveRegistration(
              cognitoIdentityId, response.securityToken, response.communicationId,
              response.communicationPassword, credentialsHolder.getSession()));
        } else {
          listener.onCreateUserResult(false);
        }
      }

      @Override
      public void onError(Throwable e) {
        Log2.d(logTag, "CreateUser Error " + e);
        listener.onCreateUserResult(false);
      }
    });
  }
}
