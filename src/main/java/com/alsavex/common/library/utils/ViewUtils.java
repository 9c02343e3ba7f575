/*
 * Opens the invite screen indirectly by posting a ContextHolder on the default EventBus. The other
 * two entry points both end in startInvite, one directly and one after a confirming dialog.
 */
package com.alsavex.common.library.utils;

import android.app.AlertDialog;
import android.content.Context;

import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Entry points to the invite screen. This library cannot name the messenger's screens, so they post
 * EventPayloads.ContextHolder, which the application turns into the invite screen.
 */
public class ViewUtils {

    public static void startInvite(Context context) {
        // Nothing opens unless a subscriber for ContextHolder is registered when this is posted.
        EventBus.getDefault().post(new EventPayloads.ContextHolder(context));
    }

    /**
     * The empty conversation list has no one to talk to yet, so its notifier opens the invite screen.
     */
    public static void handleNoConversationClick(Context context) {
        startInvite(context);
    }

    /**
     * Asks first; the invite screen opens only on the positive answer.
     */
    public static void showInviteDialog(Context context) {
        // The negative button has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(R.string.invite_dialog_message)
                .setPositiveButton(R.string.invite_dialog_ok, (dialog, which) -> startInvite(context))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
