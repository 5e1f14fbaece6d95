/*
 * A process-wide singleton over one preferences file. setCurrentUser writes the user and, when the
 * user has one, the sid. isLoggedIn, getSid and getUserId read them back, and removeAccount wipes
 * both.
 */
package ly.secret.android.accounts;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ly.secret.android.model.SecretUser;
import ly.secret.android.utils.Util;

/**
 * The signed-in account, kept in the SharedPreferences file "sly_account": the current user (its
 * Gson JSON) and the session id (sid) that login and signup return in CurrentUser.Sid. The user
 * is signed in while a sid is stored.
 */
public class SlyAccountManager {

    private static final String KEY_USER = "user";
    private static final String KEY_SID = "sid";

    private static SlyAccountManager instance;

    private final SharedPreferences prefs;

    private SlyAccountManager(Context context) {
        prefs = context.getSharedPreferences("sly_account", Context.MODE_PRIVATE);
    }

    /**
     * Keeps the application context rather than the caller's, so the singleton holds no Activity
     * alive. It is synchronized so two threads can't build two instances, and only the first
     * caller's context is ever used.
     */
    public static synchronized SlyAccountManager getInstance(Context context) {
        if (instance == null) {
            instance = new SlyAccountManager(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isLoggedIn() {
        // An empty stored sid counts as signed out, like a missing one.
        return !TextUtils.isEmpty(getSid());
    }

    public String getSid() {
        return prefs.getString(KEY_SID, null);
    }

    public void removeAccount() {
        // Clears every key in the file, the user as well as the sid.
        prefs.edit().clear().apply();
    }

    /**
     * Replaces the stored user. A user without a sid (tickle, auth) keeps the stored sid; null
     * (a login reply without a user) signs out.
     */
    public void setCurrentUser(SecretUser user) {
        if (user == null) {
            removeAccount();
            return;
        }
        // apply() updates the in-memory values at once and writes the file in the background.
        SharedPreferences.Editor editor = prefs.edit().putString(KEY_USER, Util.getGson().toJson(user));
        if (!TextUtils.isEmpty(user.Sid)) {
            editor.putString(KEY_SID, user.Sid);
        }
        editor.apply();
    }

    /**
     * The signed-in user's numeric id (CurrentUser.Id), or null.
     */
    public String getUserId() {
        String json = prefs.getString(KEY_USER, null);
        // Parses the whole stored JSON on every call.
        return json != null ? Util.getGson().fromJson(json, SecretUser.class).Id : null;
    }
}
