/*
 * A singleton lookup that lays server-sent string tables over the app's resources. setStrings
 * replaces the whole table in one assignment, and each read copies the reference into a local
 * before using it, so one lookup never mixes an old table with a new one.
 */
package ly.secret.android.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

/**
 * Strings the server may override. The tickle sends Strings as {language: {name: text}}, where
 * name is a string resource's name (e.g. "app_name"). getString returns the server's text for the
 * device language when there is one, else the resource's own text.
 *
 * Placeholder syntax for format: a named placeholder is written {name} in the text, e.g.
 * "{num_unread_notifications} new notifications".
 */
public class S {

    private static S instance;

    private final Context context;
    /**
     * volatile so that a table set on one thread is seen by readers on others.
     */
    private volatile HashMap<String, HashMap<String, String>> strings;

    private S(Context context) {
        this.context = context;
    }

    public static synchronized S getInstance(Context context) {
        if (instance == null) {
            instance = new S(context.getApplicationContext());
        }
        return instance;
    }

    public void setStrings(HashMap<String, HashMap<String, String>> strings) {
        this.strings = strings;
    }

    public String getString(int resId) {
        HashMap<String, HashMap<String, String>> all = strings;
        if (all != null) {
            // Keyed by language only, e.g. "en", with no region.
            HashMap<String, String> lang = all.get(Locale.getDefault().getLanguage());
            if (lang != null) {
                // getResourceEntryName turns R.string.app_name into "app_name", the key the server
                // uses.
                String text = lang.get(context.getResources().getResourceEntryName(resId));
                if (text != null) {
                    return text;
                }
            }
        }
        // Used when there is no table, no entry for the language, or no entry for the name.
        return context.getString(resId);
    }

    /**
     * getString(resId) with the format arguments applied, as Context.getString(resId, args) does.
     */
    public String getString(int resId, Object... args) {
        // The server text is used as the pattern too: "%d new" with 3 gives "3 new".
        return String.format(getString(resId), args);
    }

    /**
     * The text of resId with the placeholder {key} replaced by value.
     */
    public String format(int resId, String key, String value) {
        // Every occurrence is replaced: "{num_unread_notifications} new notifications" with value
        // "5" gives "5 new notifications".
        return getString(resId).replace("{" + key + "}", value);
    }
}
