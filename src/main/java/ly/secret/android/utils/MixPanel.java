/*
 * Keeps a singleton whose only state is the distinct id set by identify. Every track variant
 * formats its event into one debug line that ends with that id.
 */
package ly.secret.android.utils;

import android.content.Context;

import java.util.Map;

import ly.secret.android.api.SecretService;

/**
 * Analytics. The analytics service cannot be had here, so this class does not send anything:
 * it writes each event, property update and identify call to the log (tag "MixPanel").
 */
public class MixPanel {

    private static final String TAG = "MixPanel";
    private static MixPanel instance;

    /**
     * Null until identify is called, so earlier events log user=null.
     */
    private String distinctId;

    public static synchronized MixPanel getInstance(Context context) {
        if (instance == null) {
            instance = new MixPanel();
        }
        return instance;
    }

    public void track(String event) {
        Log.d(TAG, "track " + event + " user=" + distinctId);
    }

    public void track(String event, String key, Object value) {
        Log.d(TAG, "track " + event + " {" + key + "=" + value + "} user=" + distinctId);
    }

    public void trackWithProperty(String event, String key, Object value) {
        // An alias of track(event, key, value).
        track(event, key, value);
    }

    public void trackWithProperties(String event, Map<String, Object> properties) {
        // The properties are printed through the map's toString, e.g. {plan=free}.
        Log.d(TAG, "track " + event + " " + properties + " user=" + distinctId);
    }

    public void trackEvent(String event, String key, String value) {
        // The String value goes through the same Object overload as trackWithProperty.
        track(event, key, value);
    }

    /**
     * The tickle's user stats and experiments become the user's properties; either may be null.
     */
    public void updateProperties(SecretService.ClientUserStats stats,
                                 SecretService.ClientExperiments experiments) {
        // Serialized with the shared Gson from Util; a null argument prints as null.
        Log.d(TAG, "properties " + Util.getGson().toJson(stats)
                + " experiments " + Util.getGson().toJson(experiments));
    }

    /**
     * Later events are logged under this user id.
     */
    public void identify(String userId) {
        distinctId = userId;
        Log.d(TAG, "identify " + userId);
    }

    public void trackEvent(String event) {
        track(event);
    }
}
