package ly.secret.android.service;

import com.google.gson.reflect.TypeToken;

/**
 * Type token for reading the cached stream message object from preferences.
 */
class SlyGcmIntentService$2 extends TypeToken<SlyGcmIntentService$MessageObject> {
    final SlyGcmIntentService service;

    SlyGcmIntentService$2(SlyGcmIntentService slygcmintentservice) {
        super();
        service = slygcmintentservice;
    }
}
