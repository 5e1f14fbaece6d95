package ly.secret.android.service;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Type token so Gson returns an ArrayList of post id strings.
 */
class SlyGcmIntentService$4 extends TypeToken<ArrayList<String>> {
    final SlyGcmIntentService service;

    SlyGcmIntentService$4(SlyGcmIntentService slygcmintentservice) {
        super();
        service = slygcmintentservice;
    }
}
