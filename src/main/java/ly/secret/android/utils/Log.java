/*
 * Forwards each call unchanged to the matching android.util.Log method, so tags and messages reach
 * logcat as given. httpError adds a fixed-tag error line, and v logs at verbose level.
 */
package ly.secret.android.utils;

/**
 * The app's log: a thin wrapper on android.util.Log under the names the code calls.
 * d writes at debug level, i at info level, e at error level.
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * A request that did not end with HTTP 200; status 0 means no HTTP response (network error or
     * a local action).
     */
    public static void httpError(int status, String title) {
        // httpError(404, "Not Found") logs "HTTP 404: Not Found" under the tag HttpError; a null
        // title gives just "HTTP 404".
        android.util.Log.e("HttpError", "HTTP " + status + (title != null ? ": " + title : ""));
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }
}
