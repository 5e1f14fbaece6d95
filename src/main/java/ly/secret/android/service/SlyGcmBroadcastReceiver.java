/*
 * Receiver for push messages that starts the intent service while holding a wake lock. Each
 * broadcast gets a fresh numeric id, which is stored in the service intent and keys its lock in a
 * static map. completeWakefulIntent looks the id up, releases the lock and removes it from the
 * map. All map access happens while holding the map's monitor.
 */
package ly.secret.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

/**
 * Receives a push (com.google.android.c2dm.intent.RECEIVE) and hands its extras to
 * SlyGcmIntentService. A partial wake lock, keyed by an id put into the service's intent, keeps
 * the device awake until the service calls completeWakefulIntent.
 */
public class SlyGcmBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_WAKE_LOCK_ID = "ly.secret.android.wakelockid";

    private static final SparseArray<PowerManager.WakeLock> wakeLocks =
            new SparseArray<PowerManager.WakeLock>();
    /**
     * Starts at 1, so id 0, the value getIntExtra returns for an intent without an id, never
     * matches a held lock.
     */
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent service = new Intent(context, SlyGcmIntentService.class);
        service.putExtras(intent);
        synchronized (wakeLocks) {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_LOCK_ID, id);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "SlyGcmBroadcastReceiver");
            // A lock that is not reference counted is freed by a single release, however often it
            // was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
            wakeLocks.put(id, wakeLock);
            // The lock is acquired before the service starts, so the device cannot sleep between
            // the broadcast and the service's work.
            context.startService(service);
        }
    }

    /**
     * Releases the wake lock taken for the intent; false when it carries none that is held.
     */
    public static boolean completeWakefulIntent(Intent intent) {
        int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
        synchronized (wakeLocks) {
            PowerManager.WakeLock wakeLock = wakeLocks.get(id);
            if (wakeLock == null) {
                return false;
            }
            wakeLock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
