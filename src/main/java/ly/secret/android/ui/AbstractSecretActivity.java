/*
 * Ties each screen's listeners to the span between onResume and onPause. The subclass only fills
 * sessionListener and cacheUpdatesListener, and this class adds and removes them in matched pairs.
 * Session listeners go to the AppController fetched in onCreate; cache listeners go to
 * SecretCache's static registry.
 */
package ly.secret.android.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import ly.secret.android.AppController;
import ly.secret.android.AppSessionListener;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretCacheUpdatesListener;

/**
 * Base of the app's screens: it holds the AppController as session, and keeps the screen's
 * session and cache listeners registered while the screen is resumed. A subclass sets the
 * listeners in its onCreate, after super.onCreate.
 */
public abstract class AbstractSecretActivity extends FragmentActivity {
    protected AppController session;
    protected AppSessionListener sessionListener;
    protected SecretCacheUpdatesListener cacheUpdatesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after super.onCreate, so a subclass's onCreate, which runs its own code after this
        // call, can already use session.
        session = AppController.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each null check repeats in onPause, so a screen that never set a listener neither adds
        // nor removes it.
        if (sessionListener != null) {
            session.addSessionListener(sessionListener);
        }
        if (cacheUpdatesListener != null) {
            SecretCache.addListener(cacheUpdatesListener);
        }
    }

    @Override
    protected void onPause() {
        if (sessionListener != null) {
            session.removeSessionListener(sessionListener);
        }
        if (cacheUpdatesListener != null) {
            SecretCache.removeListener(cacheUpdatesListener);
        }
        // The listeners are detached before super.onPause, the reverse of the order in onResume.
        super.onPause();
    }
}
