/*
 * Shows the question in a non-cancellable AlertDialog with a checkbox, and remembers that checkbox
 * through Prefs under a key built from the caller's key.
 */
package com.alsavex.messenger.widgets;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;

import com.alsavex.common.library.Prefs;

/**
 * A yes/no question with a "don't ask again" box. Once the user confirms with the box ticked,
 * canShowDialog() is false for this key.
 */
public class ConfirmationDialog {

    public interface ConfirmationCallback {
        void onConfirm();
        void onCancel();
    }

    private final Context context;
    private final String prefsKey;
    private ConfirmationCallback callback;

    public ConfirmationDialog(Context context, String key) {
        this.context = context;
        // Puts the caller's key under a prefix: with key "delete", the flag is stored as
        // "ConfirmationDialog.DONT_ASK_AGAIN.delete", so each key is tracked on its own.
        this.prefsKey = "ConfirmationDialog.DONT_ASK_AGAIN." + key;
    }

    public boolean canShowDialog() {
        // An absent flag reads as false, so a key that has never been confirmed can always be
        // shown.
        return !Prefs.getInstance(context).getBoolean(prefsKey, false);
    }

    public void setListener(ConfirmationCallback callback) {
        this.callback = callback;
    }

    public void show(String message) {
        final CheckBox dontAsk = new CheckBox(context);
        dontAsk.setText("Don't ask again");
        // With setCancelable(false), back and outside taps do not close the dialog, so only one of
        // the two buttons can end it.
        new AlertDialog.Builder(context).setMessage(message).setView(dontAsk).setCancelable(false)
                .setPositiveButton("Yes", (d, w) -> {
                    // Every Yes writes the checkbox, so a Yes with the box unticked sets the flag
                    // back to false; No never writes it.
                    Prefs.getInstance(context).putBoolean(prefsKey, dontAsk.isChecked());
                    // The callback may be unset, and then the buttons only close the dialog.
                    if (callback != null) callback.onConfirm();
                })
                .setNegativeButton("No", (d, w) -> {
                    if (callback != null) callback.onCancel();
                })
                .show();
    }
}
