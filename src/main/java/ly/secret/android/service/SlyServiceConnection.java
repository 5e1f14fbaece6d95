/*
 * Client side of the Messenger link to SlyService. sendRequest tags the extras with a random
 * request id, then sends the Message, or queues it while no service Messenger is held.
 * onServiceConnected flushes the queue in order, and onServiceDisconnected drops the Messenger so
 * that later requests queue again. Replies are handled on the main looper, where the handler
 * unpacks the request code, status and echoed id.
 */
package ly.secret.android.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.UUID;

import ly.secret.android.utils.Log;

/**
 * Connection to SlyService's Messenger. Each request is a Message with arg1 = request code, the
 * extras as data and the reply Messenger in replyTo. Requests sent before the service connects
 * are queued and sent on connect. The service echoes the extras back, request id included, and
 * replies reach the handler on the main thread.
 */
public class SlyServiceConnection implements ServiceConnection {

    public interface ServiceResponseHandler {
        void handleResponse(int request, int status, String reqId, Bundle data);
    }

    private static final String KEY_REQUEST_ID = "e_req_id";

    private final Context context;
    private Messenger service;
    private final ArrayList<Message> queue = new ArrayList<Message>();
    private final Messenger replyMessenger;

    public SlyServiceConnection(Context context, final ServiceResponseHandler handler) {
        this.context = context;
        replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                // Setting the class loader lets the Bundle unparcel the app's own Parcelable
                // extras.
                data.setClassLoader(SlyServiceConnection.this.context.getClassLoader());
                // A reply's what is passed on as the request code and its arg1 as the status.
                handler.handleResponse(msg.what, msg.arg1, data.getString(KEY_REQUEST_ID), data);
            }
        });
    }

    /**
     * Synchronized with onServiceConnected, so a request cannot be queued after the queue has been
     * flushed and then never be sent.
     */
    public synchronized String sendRequest(int request, Bundle b) {
        // A random UUID lets the caller match a reply to this request.
        String reqId = UUID.randomUUID().toString();
        b.putString(KEY_REQUEST_ID, reqId);
        // what is 0, and arg1 carries the request code.
        Message msg = Message.obtain(null, 0, request, 0);
        msg.setData(b);
        msg.replyTo = replyMessenger;
        if (service == null) {
            queue.add(msg);
        } else {
            send(msg);
        }
        return reqId;
    }

    private void send(Message msg) {
        try {
            service.send(msg);
        } catch (RemoteException e) {
            // A failed send is only logged, so no reply ever arrives for that request id.
            Log.e("SlyServiceConnection", "Unable to send request " + msg.arg1);
        }
    }

    @Override
    public synchronized void onServiceConnected(ComponentName name, IBinder binder) {
        // A null binder keeps service null, so requests keep queuing.
        if (binder == null) {
            return;
        }
        service = new Messenger(binder);
        for (Message msg : queue) {
            send(msg);
        }
        queue.clear();
    }

    @Override
    public synchronized void onServiceDisconnected(ComponentName name) {
        service = null;
    }
}
