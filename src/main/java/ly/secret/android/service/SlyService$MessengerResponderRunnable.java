/*
 * Answers a bound client over its reply Messenger on the main looper, then lets the service mark
 * the request finished. The message's what holds the action code and arg1 the HTTP status, and its
 * data bundle holds the response title plus every entry of the action's extras.
 */
package ly.secret.android.service;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;

import ly.secret.android.utils.Log;

class SlyService$MessengerResponderRunnable implements Runnable {
    final SlyService service;
    private final Messenger replyMessenger;
    private final int what;
    private final int arg1;
    private final String responseTitle;
    private final Bundle responseData;
    private final int requestId;

    public SlyService$MessengerResponderRunnable(SlyService service, Messenger replyMessenger, int what, int arg1, String responseTitle, Bundle responseData, int requestId) {
        this.service = service;
        this.replyMessenger = replyMessenger;
        this.what = what;
        this.arg1 = arg1;
        this.responseTitle = responseTitle;
        this.responseData = responseData;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        Bundle dest;
        if (this.replyMessenger != null) {
            Message msg = new Message();
            msg.what = this.what;
            msg.arg1 = this.arg1;
            dest = msg.getData();
            dest.putString("e_r_p", this.responseTitle);
            // putAll runs after the title is stored, so an "e_r_p" entry already in the extras
            // replaces it.
            dest.putAll(this.responseData);
            try {
                this.replyMessenger.send(msg);
            } catch (Exception e) {
                Log.e("SlyService", "Unable to send message");
            }
        }
        // In the shown callers a messenger reply always comes from SlyServiceHandler with request
        // id 0, so this step is skipped.
        if (this.requestId > 0) {
            this.service.onActionComplete(this.requestId);
        }
    }
}
