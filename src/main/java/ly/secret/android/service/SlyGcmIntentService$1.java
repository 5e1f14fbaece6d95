package ly.secret.android.service;

import com.google.gson.reflect.TypeToken;

import ly.secret.android.api.SecretService;

/**
 * Captures SecretService.Metadata as a Gson type for parsing push metadata.
 */
class SlyGcmIntentService$1 extends TypeToken<SecretService.Metadata> {
    final SlyGcmIntentService service;

    SlyGcmIntentService$1(SlyGcmIntentService slygcmintentservice) {
        super();
        service = slygcmintentservice;
    }
}
