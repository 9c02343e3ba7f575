// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider (Amazon Cognito identity cannot be
// reached from here). It comes before the SDK's own class on the class path. The identity id is made
// on this device, once per identity pool, and kept in its shared preferences across runs.
package com.amazonaws.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.regions.Regions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CognitoCachingCredentialsProvider implements AWSCredentialsProvider {
    private final SharedPreferences prefs;
    private final String key;
    private final Regions region;
    private Map<String, String> logins = new HashMap<>();

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.prefs = context.getSharedPreferences("cognito_stand_in", Context.MODE_PRIVATE);
        this.key = "identityId." + identityPoolId;
        this.region = region;
    }

    public void setLogins(Map<String, String> logins) {
        this.logins = new HashMap<>(logins);
    }

    public synchronized String getIdentityId() {
        String id = prefs.getString(key, null);
        if (id == null) {
            id = region.getName() + ":" + UUID.randomUUID();
            prefs.edit().putString(key, id).commit();
        }
        return id;
    }

    /** An OpenID token for the identity, made locally; logins given through setLogins are kept only. */
    public String getToken() {
        return "local-token:" + getIdentityId();
    }

    @Override
    public AWSCredentials getCredentials() {
        // The keys are fixed "local" strings here, while the SDK hands out temporary credentials
        // obtained from Cognito.
        return new BasicSessionCredentials("local", "local", getToken());
    }

    /**
     * Does nothing in this stub, while the SDK's refresh fetches new credentials.
     */
    @Override
    public void refresh() {
    }
}
