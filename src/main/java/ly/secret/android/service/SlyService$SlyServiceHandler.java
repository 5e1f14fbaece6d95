/*
 * Turns each message from a bound client into a pool-thread action: arg1 is the action code, the
 * data bundle is the extras, replyTo is the reply target, and the request id is 0.
 */
package ly.secret.android.service;

import android.os.Handler;
import android.os.Message;

class SlyService$SlyServiceHandler extends Handler {
    final SlyService service;

    SlyService$SlyServiceHandler(SlyService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg != null && msg.getData() != null) {
            // The app's class loader lets the action unmarshal the app's own Parcelable types from
            // this bundle.
            msg.getData().setClassLoader(this.service.getClassLoader());
            this.service.executor.execute(new SlyService$ExecutionRunnable(this.service, 0, msg.arg1, msg.getData(), null, msg.replyTo));
        }
    }
}
