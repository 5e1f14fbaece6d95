/*
 * Callback through which an action hands back its result bundle.
 */
package ly.secret.android.service;

import android.os.Bundle;

interface SlyService$OnCompleteListener {
    void onComplete(Bundle bundle);
}
