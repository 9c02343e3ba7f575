/*
 * Keeps the current Digits session next to a Cognito caching credentials provider built for the US
 * East 1 region with the identity pool id from AppConfig. Setting a non-null session hands that
 * session's token and secret to the provider as its only login entry, joined by a semicolon. The
 * constructor picks up any session Digits already holds as active, but only setSession pushes
 * logins into the provider.
 */
package com.alsavex.messenger.auth;

import android.content.Context;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.alsavex.common.library.AppConfig;
import com.alsavex.common.library.Log2;
import com.digits.sdk.android.Digits;
import com.digits.sdk.android.DigitsSession;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.util.HashMap;

public class CredentialsManager {
  private DigitsSession session;
  private CognitoCachingCredentialsProvider credentialsProvider;
  private static final String logTag = CredentialsManager.class.getSimpleName();

  private Context context;

  public CredentialsManager(Context context) {
    // The application context is kept, so holding this object does not also hold the calling
    // Activity.
    this.context = context.getApplicationContext();

    initialize();
  }

  private void initialize() {
    session = (DigitsSession) Digits.getSessionManager().getActiveSession();
    credentialsProvider = new CognitoCachingCredentialsProvider(
        context,
        AppConfig.getInstance().getIdentityPoolId(),
        Regions.US_EAST_1);
  }

  public DigitsSession getSession() {
    return session;
  }

  public void setSession(DigitsSession session) {
    this.session = session;
    // A null session is stored, but the provider keeps the logins it was given earlier.
    if (this.session != null) {
      updateLogins(this.session);
    }
  }

  private void updateLogins(DigitsSession session) {
    TwitterAuthToken authToken = (TwitterAuthToken) session.getAuthToken();
    String digitsToken = authToken.token + ";" + authToken.secret;
    HashMap<String, String> logins = new HashMap<String, String>();
    logins.put("www.digits.com", digitsToken);

    Log2.d(logTag, "digits Id: " + session.getPhoneNumber());

    credentialsProvider.setLogins(logins);
  }

  public CognitoCachingCredentialsProvider getCredentialsProvider() {
    return credentialsProvider;
  }
}
