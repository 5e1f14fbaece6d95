/*
 * Passes an in-process responder through a Parcel by id. The constructor stores the responder in a
 * static map under a new id, only that id is parcelled, and getResponder removes and returns the
 * responder for it.
 */
package ly.secret.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries a SlyServiceResponder in a start Intent ("e_callback"). The Intent is parcelled, so only
 * an id travels; the responder stays in this process's registry until it is taken back.
 */
public class SlyServiceCallback implements Parcelable {
    private static final ConcurrentHashMap<Integer, SlyServiceResponder> responders = new ConcurrentHashMap<Integer, SlyServiceResponder>();
    private static final AtomicInteger nextId = new AtomicInteger();

    private final int id;

    public SlyServiceCallback(SlyServiceResponder responder) {
        // incrementAndGet is atomic and the first id is 1, so concurrent constructions get
        // distinct ids.
        id = nextId.incrementAndGet();
        responders.put(id, responder);
    }

    private SlyServiceCallback(Parcel in) {
        id = in.readInt();
    }

    public SlyServiceResponder getResponder() {
        // Removes on lookup, so the first call gets the responder; any later call, or a call in
        // another process where the map is empty, gets null.
        return responders.remove(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Creator<SlyServiceCallback> CREATOR = new Creator<SlyServiceCallback>() {
        @Override
        public SlyServiceCallback createFromParcel(Parcel in) {
            return new SlyServiceCallback(in);
        }

        @Override
        public SlyServiceCallback[] newArray(int size) {
            return new SlyServiceCallback[size];
        }
    };
}
