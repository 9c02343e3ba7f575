package com.alsavex.messenger.xmpp;

import android.content.Context;
import android.content.Intent;

import com.alsavex.common.library.Analytics;
import com.alsavex.messenger.auth.RegistrationStore;

/**
 * The messenger's part of process start: a registered device connects to chat at once (the
 * periodic task only restarts the service every 15 minutes, and MainActivity only after
 * registration).
 */
public class MessengerInitializer {

    public static void initialize() {
        Context context = Analytics.getAppContext();
        if (new RegistrationStore(context).isRegistered()) {
            context.startService(new Intent(context, SmackService.class));
        }
    }
}
