/*
 * Two entry points, both called from elsewhere when a request fails, and each touches only its own
 * state: the account manager and SecretCache for clearUser, one timestamp for onStreamFailed.
 */
package ly.secret.android.china;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.model.SecretCache;
import ly.secret.android.utils.Log;

/**
 * Runtime state of the China build; InitializationUtil.initialize creates the one instance.
 * - clearUser(): called when the server answers 401 (the session is no longer valid). Signs the
 *   user out locally: the stored account and its sid go, and the cached posts and notifications
 *   of that user are cleared (on the main thread, as the service does for the cache).
 * - onStreamFailed(): called when a feed request fails. The listeners already get the failed
 *   status in the feed reply, so all the config has to do is note when the feed last failed
 *   (lastStreamFailure, milliseconds) and log it.
 */
public class CnConfig {

    public static CnConfig instance;

    private final Context context;
    /**
     * Stays 0 until the first failure.
     */
    public long lastStreamFailure;

    public CnConfig(Context context) {
        this.context = context;
    }

    public void clearUser() {
        // The account is removed at once on the calling thread; the cache clear is queued on the
        // main looper and runs later, so for a short while the cache outlives the account.
        SlyAccountManager.getInstance(context).removeAccount();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                SecretCache.clearAll();
            }
        });
    }

    public void onStreamFailed() {
        lastStreamFailure = System.currentTimeMillis();
        Log.d("CnConfig", "stream failed at " + lastStreamFailure);
    }
}
