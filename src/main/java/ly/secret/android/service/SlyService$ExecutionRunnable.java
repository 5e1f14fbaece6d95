/*
 * Carries one service action from a pool thread back to its caller. run lowers the thread to
 * background priority and hands the action code and extras to SlyService.executeAction, passing
 * itself as the completion listener. onComplete reads the HTTP status and title from the bundle it
 * receives, then posts a reply runnable to the service's main-looper handler, so the caller is
 * answered on the main thread.
 */
package ly.secret.android.service;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Process;

import java.net.HttpURLConnection;

import ly.secret.android.utils.Log;

class SlyService$ExecutionRunnable implements Runnable, SlyService$OnCompleteListener {
    final SlyService service;
    private final int requestId;
    private final int actionCode;
    private final Bundle extras;
    private final SlyServiceResponder responder;
    private final Messenger replyMessenger;

    public SlyService$ExecutionRunnable(SlyService service, int requestId, int actionCode, Bundle extras, SlyServiceResponder responder, Messenger replyMessenger) {
        this.service = service;
        this.requestId = requestId;
        this.actionCode = actionCode;
        this.extras = extras;
        this.responder = responder;
        this.replyMessenger = replyMessenger;
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        this.service.executeAction(this.actionCode, this.extras, this);
    }

    @Override
    public void onComplete(Bundle data) {
        Runnable r;
        data.getInt("e_c");
        int statusCode = data.getInt("e_s_c");
        String responseTitle = data.getString("e_r_p");
        // getInt returns 0 for a missing "e_s_c", which differs from 200 and so is logged as an
        // HTTP error.
        if (statusCode != HttpURLConnection.HTTP_OK) {
            Log.httpError(statusCode, responseTitle);
        }

        // A responder is used before a reply messenger; with neither, nothing is posted. Both
        // runnables get this.extras, the bundle the action filled in, not the bundle passed here.
        if (this.responder != null) {
            r = new SlyService$ResponderRunnable(this.service, this.responder, this.actionCode, statusCode, responseTitle, this.extras, this.requestId);
        } else if (this.replyMessenger != null) {
            r = new SlyService$MessengerResponderRunnable(this.service, this.replyMessenger, this.actionCode, statusCode, responseTitle, this.extras, this.requestId);
        } else {
            r = null;
        }
        if (r != null) {
            this.service.mainHandler.post(r);
        }
    }
}
