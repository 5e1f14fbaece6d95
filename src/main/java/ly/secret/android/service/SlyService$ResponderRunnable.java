/*
 * Delivers an action's result to an in-process SlyServiceResponder on the main looper: the action
 * code, HTTP status, title and the filled extras. It then reports the start id to
 * SlyService.onActionComplete, so the service can stop once every started request has replied.
 */
package ly.secret.android.service;

import android.os.Bundle;

class SlyService$ResponderRunnable implements Runnable {
    final SlyService service;
    private final SlyServiceResponder responder;
    private final int actionCode;
    private final int statusCode;
    private final String responseTitle;
    private final Bundle responseData;
    private final int requestId;

    public SlyService$ResponderRunnable(SlyService service, SlyServiceResponder responder, int actionCode, int statusCode, String responseTitle, Bundle responseData, int requestId) {
        this.service = service;
        this.responder = responder;
        this.actionCode = actionCode;
        this.statusCode = statusCode;
        this.responseTitle = responseTitle;
        this.responseData = responseData;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        if (this.responder != null) {
            this.responder.respond(this.actionCode, this.statusCode, this.responseTitle, this.responseData);
        }
        // Start ids from onStartCommand are positive; 0 marks a request that did not come from a
        // started intent.
        if (this.requestId > 0) {
            this.service.onActionComplete(this.requestId);
        }
    }
}
