// Stand-in for the Digits SDK's Digits entry point (not served; its phone sign-in service is gone).
// authenticate signs in with the device's own phone number (TelephonyManager.getLine1Number(), in
// international form, read in the SIM's country) and fails with a DigitsException when the device has
// none. The result arrives on the main thread.
package com.digits.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alsavex.common.library.Analytics;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

public class Digits {
    private static final SessionManager sessionManager = new SessionManager();

    public static class SessionManager {
        private volatile DigitsSession activeSession;

        public DigitsSession getActiveSession() {
            return activeSession;
        }
    }

    public static SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * themeResId is ignored and no sign-in screen or confirmation code is used, while the SDK ran
     * its own themed phone sign-in flow.
     */
    public static void authenticate(final AuthCallback callback, int themeResId) {
        Context context = Analytics.getAppContext();
        String number = null;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            number = util.format(util.parse(tm.getLine1Number(), tm.getSimCountryIso().toUpperCase(Locale.ROOT)),
                    PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (SecurityException | NumberParseException e) {
            // no READ_PHONE_STATE, or no number that can be read: no number
        }
        final String phoneNumber = number;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (phoneNumber == null) {
                callback.failure(new DigitsException("This device has no phone number"));
                return;
            }
            DigitsSession session = new DigitsSession(new SecureRandom().nextLong() & Long.MAX_VALUE,
                    new TwitterAuthToken(UUID.randomUUID().toString(), UUID.randomUUID().toString()), phoneNumber);
            sessionManager.activeSession = session;
            callback.success(session, phoneNumber);
        });
    }
}
