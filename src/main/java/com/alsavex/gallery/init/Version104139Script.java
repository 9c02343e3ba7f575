/*
 * Runs as one of InitManager's scripts, and its only effect is one info line logged under the
 * InitManager tag.
 */
package com.alsavex.gallery.init;

import com.alsavex.common.library.Log2;

/**
 * Upgrade step for installs older than version 104139. Nothing in the app says what it migrated, so it
 * only records that it ran.
 */
class Version104139Script implements InitManager.Script {

    @Override
    public void run() {
        Log2.info("InitManager", "Version104139Script ran");
    }
}
