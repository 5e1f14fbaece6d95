/*
 * Holds one package id behind two getters and exposes channel as a mutable static field.
 */
package ly.secret.android.utils;

/**
 * Build facts the code sends or uses as prefixes.
 */
public class BuildUtil {

    private static final String APPLICATION_ID = "ly.secret.android.china";

    /**
     * The distribution channel, sent as the tickle's Channel.
     */
    public static String channel = "default";

    /**
     * The app id sent as X-App-Id with every signed-in request.
     */
    public static String getAppId() {
        // Both getters return the same constant, so the sent app id and the broadcast prefix
        // cannot differ.
        return APPLICATION_ID;
    }

    /**
     * The application id (the package of R); broadcast actions are prefixed with it.
     */
    public static String getApplicationId() {
        return APPLICATION_ID;
    }
}
