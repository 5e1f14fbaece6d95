package ly.secret.android.service;

import android.content.Intent;

import ly.secret.android.api.SecretService;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Callback for the foreground pull. Failures are ignored. Success refreshes the cache and
 * broadcasts NOTIFICATION_ACTION so open views can update.
 */
class SlyGcmIntentService$5 implements Callback {
    final SlyGcmIntentService service;

    SlyGcmIntentService$5(SlyGcmIntentService slygcmintentservice) {
        service = slygcmintentservice;
    }

    @Override
    public void failure(RetrofitError retrofiterror) {
    }

    @Override
    public void success(Object obj, Response response) {
        handleNotificationsResponse((SecretService.NotificationsResponse) obj, response);
    }

    public void handleNotificationsResponse(SecretService.NotificationsResponse notificationsresponse, Response response) {
        // The broadcast goes out right away, so receivers may run before the cache update queued
        // on the main thread.
        service.mainHandler.post(new SlyGcmIntentService$5$1(this, notificationsresponse));
        // Dispatch an intent to update the views
        Intent intent = new Intent(SlyGcmIntentService.NOTIFICATION_ACTION);
        service.sendBroadcast(intent);
    }
}
