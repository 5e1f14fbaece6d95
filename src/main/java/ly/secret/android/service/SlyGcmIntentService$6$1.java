package ly.secret.android.service;

import ly.secret.android.api.SecretService;
import ly.secret.android.model.SecretCache;

/**
 * Stores the fetched notifications in SecretCache. It is posted to the main looper, so the cache
 * is written on the UI thread.
 */
class SlyGcmIntentService$6$1 implements Runnable {
    final SlyGcmIntentService$6 owner;
    final SecretService.NotificationsResponse response;

    SlyGcmIntentService$6$1(SlyGcmIntentService$6 callback, SecretService.NotificationsResponse notificationsresponse) {
        owner = callback;
        response = notificationsresponse;
    }

    @Override
    public void run() {
        SecretCache.setNotifications(response.Notifications);
    }
}
