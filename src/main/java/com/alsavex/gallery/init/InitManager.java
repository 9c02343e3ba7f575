/*
 * Singleton that runs one-time upgrade scripts keyed by app versionCode. The constructor reads the
 * installed versionCode and registers scripts in a TreeMap, so runInBackground's task walks them
 * in ascending version order on a worker thread. The task runs each script newer than the stored
 * last-run version and records progress in Prefs after every script. When the task ends, it posts
 * a sticky RefreshEvent whether or not any script ran.
 */
package com.alsavex.gallery.init;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.alsavex.common.library.Analytics;
import com.alsavex.common.library.EventPayloads;
import com.alsavex.common.library.Log2;
import com.alsavex.common.library.Prefs;

import java.util.Set;
import java.util.TreeMap;

import junit.framework.Assert;

import org.greenrobot.eventbus.EventBus;

public class InitManager {
    public static final String PREF_KEY_LAST_SCRIPT_RUN_VERSION = "LAST_SCRIPT_RUN_VERSION";

    private static final String TAG = "InitManager";

    private static InitManager instance;

    private TreeMap<Integer, Script> scriptsByVersion = new TreeMap<Integer,Script>();

    private int versionCode;
    private Context context;

    private InitManager() {
        context = Analytics.getAppContext();

        try {
            // If the package lookup fails, versionCode stays 0 and no scripts are registered, so
            // the task finds nothing to run.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            Log2.debug(TAG, "Current app versionCode: " + versionCode);

            registerScripts();

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public class ScriptTask extends AsyncTask<String, Integer, Boolean> {
        ScriptTask() {}

        @Override
        protected Boolean doInBackground(String... params) {
            // A stored 0 means nothing was recorded yet; a fresh install adopts the current
            // version and skips every older script.
            int lastVersionPref = Prefs.getInstance(context).getInt(PREF_KEY_LAST_SCRIPT_RUN_VERSION, 0);
            if (lastVersionPref == 0) {
                Prefs.getInstance(context).putInt(PREF_KEY_LAST_SCRIPT_RUN_VERSION, versionCode);
                lastVersionPref = versionCode;
            }

            boolean scriptsRun = false;

            Log2.debug(TAG, "lastVersionPref: " + lastVersionPref + ", mVersionCode: " + versionCode);
            if ( lastVersionPref == versionCode )  {
                Log2.info(TAG, "No Scripts to Run");
                scriptsRun = false;
            } else {
                Set<Integer> versionKeySet = scriptsByVersion.keySet();
                // Example: stored 103206, scripts at 102118, 103206 and 104137, and an installed
                // version above them. Only 104137 runs, and the pref becomes 104137.
                for ( int version : versionKeySet) {
                    if (version <= lastVersionPref) {
                        Log2.info(TAG, "Scripts already run: " + version);
                        continue;
                    }

                    // Debug builds assert that no registered script is newer than the installed
                    // version.
                    if (Analytics.isDebug()) {
                        Assert.assertTrue(version <= versionCode);
                    }

                    Script script = scriptsByVersion.get(version);
                    Log2.info(TAG, "Scripts About to run for version : " + version);
                    script.run();

                    //update pref to reflect successful run of the script
                    Prefs.getInstance(context).putInt(PREF_KEY_LAST_SCRIPT_RUN_VERSION, version);
                    Log2.info(TAG, "Successfully updated pref's for script version : " + version);
                }
                scriptsRun = true;
            }
            return scriptsRun;
        }

        /**
         * Runs on the main thread; the sticky post lets subscribers that register later still
         * receive the refresh.
         */
        protected void onPostExecute(Boolean scriptsRun) {
            super.onPostExecute(scriptsRun);
            if ( scriptsRun ) {
                Log2.info(TAG, "Successfully completed");
            } else {
                Log2.info(TAG, "no scripts run");
            }
            // let everybody know we've changed some data
            EventBus.getDefault().postSticky(new EventPayloads.RefreshEvent());
        }
    }

    /**
     * Lazily created under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized InitManager getInstance() {
        if (instance == null) {
            instance = new InitManager();
        }

        return instance;
    }

    void registerScripts() {

        scriptsByVersion.put(102118, new Version102118Script(context));

        scriptsByVersion.put(103206, new Version103206Script());

        // Only one of 104137 and 104139 is registered, chosen by whether analytics is enabled.
        if (Analytics.getInstance().enabled) {
            scriptsByVersion.put(104137, new Version104137Script());
        } else {
            scriptsByVersion.put(104139, new Version104139Script());
        }

        // add more scripts here...
    }

    public void runInBackground() {
        new ScriptTask().execute(new String[] {"BackGroundInitManagerTask"});
    }

    /**
     * run is called from doInBackground, so implementations execute off the main thread.
     */
    static public interface Script {
        void run();
    }
}
