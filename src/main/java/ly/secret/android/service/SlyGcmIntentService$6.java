package ly.secret.android.service;

import android.app.Notification;
import android.app.NotificationManager;

import ly.secret.android.api.SecretService;
import ly.secret.android.utils.Log;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the background pull. On success it caches the notifications and posts the prepared
 * notification. On failure nothing is shown, so the notification depends on a successful response.
 */
class SlyGcmIntentService$6 implements Callback {
    final Notification.Builder builder;
    final int notificationId;
    final NotificationManager notificationManager;
    final SlyGcmIntentService service;

    SlyGcmIntentService$6(SlyGcmIntentService slygcmintentservice, NotificationManager notificationmanager, int i, Notification.Builder builder1) {
        service = slygcmintentservice;
        notificationManager = notificationmanager;
        notificationId = i;
        builder = builder1;
    }

    @Override
    public void failure(RetrofitError retrofiterror) {
    }

    @Override
    public void success(Object obj, Response response) {
        handleMergedResponse((SecretService.NotificationsResponse) obj, response);
    }

    public void handleMergedResponse(SecretService.NotificationsResponse notificationsresponse, Response response) {
        Log.d("SlyGcmIntentService", "Merge notifications and showing it");
        service.mainHandler.post(new SlyGcmIntentService$6$1(this, notificationsresponse));
        // Posted under the id the caller passed, which is 3 from the handler, so each later burst
        // replaces it.
        notificationManager.notify(notificationId, builder.build());
    }
}
