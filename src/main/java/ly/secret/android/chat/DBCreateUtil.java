/*
 * Lazily opens one process-wide DbUtils on the file chat.db and hands it to every chat screen, so
 * the chat list, the messages and the chat partners share one database; both getters are
 * synchronized.
 */
package ly.secret.android.chat;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;

import ly.secret.android.utils.Log;

/**
 * Holds the one DbUtils of the chat database.
 */
public class DBCreateUtil {
    private static DBCreateUtil instance;
    private DbUtils dbUtils;

    public static synchronized DBCreateUtil getInstance() {
        if (instance == null) {
            instance = new DBCreateUtil();
        }
        return instance;
    }

    /** Null only if the database cannot be opened. */
    public synchronized DbUtils getDbUtils(Context context) {
        // A failed open leaves dbUtils null, so the next call tries again.
        if (dbUtils == null) {
            try {
                dbUtils = DbUtils.create(context, "chat.db");
            } catch (DbException e) {
                Log.d("DBCreateUtil", "cannot open the chat database: " + e);
            }
        }
        return dbUtils;
    }
}
