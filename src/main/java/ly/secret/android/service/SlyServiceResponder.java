/*
 * Lets the service hand an action's code, status, title and result bundle back to its caller.
 */
package ly.secret.android.service;

import android.os.Bundle;

/**
 * Receives the result of an intent-started SlyService action in the same process.
 */
public interface SlyServiceResponder {
    void respond(int actionCode, int statusCode, String responseTitle, Bundle data);
}
