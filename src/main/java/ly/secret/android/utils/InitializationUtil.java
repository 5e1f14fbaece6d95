/*
 * Creates the shared CnConfig once, under the class lock, with the application context so that it
 * outlives any activity.
 */
package ly.secret.android.utils;

import android.content.Context;

import ly.secret.android.china.CnConfig;

/**
 * App-wide start-up, run when the app starts and when a push starts the process. Safe to call
 * more than once.
 */
public class InitializationUtil {

    public static synchronized void initialize(Context context) {
        // Later calls find the instance already set and return without doing anything.
        if (CnConfig.instance == null) {
            CnConfig.instance = new CnConfig(context.getApplicationContext());
        }
    }
}
