package ly.secret.android.service;

import com.google.gson.reflect.TypeToken;

/**
 * Type token for reading the cached inbox message object from preferences.
 */
class SlyGcmIntentService$3 extends TypeToken<SlyGcmIntentService$MessageObject> {
    final SlyGcmIntentService service;

    SlyGcmIntentService$3(SlyGcmIntentService slygcmintentservice) {
        super();
        service = slygcmintentservice;
    }
}
