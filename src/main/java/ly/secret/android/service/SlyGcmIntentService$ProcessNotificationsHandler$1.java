package ly.secret.android.service;

import com.google.gson.reflect.TypeToken;

/**
 * Type token for reading the cached inbox message object inside the handler.
 */
class SlyGcmIntentService$ProcessNotificationsHandler$1 extends TypeToken<SlyGcmIntentService$MessageObject> {
    final SlyGcmIntentService$ProcessNotificationsHandler handler;

    SlyGcmIntentService$ProcessNotificationsHandler$1(SlyGcmIntentService$ProcessNotificationsHandler processnotificationshandler) {
        super();
        handler = processnotificationshandler;
    }
}
