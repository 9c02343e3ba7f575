/*
 * Runs as one of InitManager's scripts, and its only effect is one info line logged under the
 * InitManager tag.
 */
package com.alsavex.gallery.init;

import android.content.Context;

import com.alsavex.common.library.Log2;

/**
 * Upgrade step for installs older than version 102118. Nothing in the app says what it migrated, so it
 * only records that it ran.
 */
class Version102118Script implements InitManager.Script {

    Version102118Script(Context context) {
    }

    @Override
    public void run() {
        Log2.info("InitManager", "Version102118Script ran");
    }
}
