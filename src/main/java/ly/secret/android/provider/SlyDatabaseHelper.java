/*
 * SQLite store of posts and promos, keyed by item id and group. savePosts writes a whole page in
 * one transaction, optionally clearing the group first, and savePost adds one post. The remove
 * methods delete by id, either across all groups or within one group. Every write goes through
 * insert, which serializes the item with the shared Gson and replaces any row that has the same id
 * and group.
 */
package ly.secret.android.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import ly.secret.android.model.Promo;
import ly.secret.android.model.SecretPost;
import ly.secret.android.utils.Util;

/**
 * Local store of posts and promos by group (group 3 = posts reached from notifications). A row
 * is the item's id, its group and its Gson JSON.
 */
public class SlyDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "sly.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on databases created with an older
     * version.
     */
    private static final int DATABASE_VERSION = 1;

    private static SlyDatabaseHelper instance;

    private SlyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static synchronized SlyDatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new SlyDatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key lets the same post id be stored once per group, for example in a feed
        // group and in group 3 at the same time.
        db.execSQL("CREATE TABLE posts (id TEXT NOT NULL, grp INTEGER NOT NULL, json TEXT,"
                + " PRIMARY KEY (id, grp))");
        db.execSQL("CREATE TABLE promos (id TEXT NOT NULL, grp INTEGER NOT NULL, json TEXT,"
                + " PRIMARY KEY (id, grp))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far: nothing to migrate.
    }

    /**
     * Saves a page of a group's posts and promos. A new page (suppressListUpdates false) replaces
     * the group's stored list; an older page (true) is added to it. Null lists save nothing.
     */
    public void savePosts(int group, List<SecretPost> posts, List<Promo> promos,
                          boolean suppressListUpdates) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the deletes and inserts atomic: if an insert throws,
        // endTransaction runs without setTransactionSuccessful and rolls everything back, so the
        // old page stays in place.
        db.beginTransaction();
        try {
            if (!suppressListUpdates) {
                // SQLite bind arguments are strings, so the group number is passed as its decimal
                // text, for example "3".
                String[] args = { String.valueOf(group) };
                db.delete("posts", "grp = ?", args);
                db.delete("promos", "grp = ?", args);
            }
            if (posts != null) {
                for (SecretPost post : posts) {
                    // A duplicate id within a page replaces the earlier row, so each id is stored
                    // at most once per group.
                    insert(db, "posts", group, post.id, post);
                }
            }
            if (promos != null) {
                for (Promo promo : promos) {
                    insert(db, "promos", group, promo.id, promo);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void savePost(int group, SecretPost post) {
        // Runs outside any transaction and replaces an existing row that has the same id and
        // group.
        insert(getWritableDatabase(), "posts", group, post.id, post);
    }

    public void removePost(String postId) {
        // Deletes the post from every group that holds it.
        getWritableDatabase().delete("posts", "id = ?", new String[] { postId });
    }

    public void removePost(String postId, int group) {
        getWritableDatabase().delete("posts", "id = ? AND grp = ?",
                new String[] { postId, String.valueOf(group) });
    }

    public void removePromo(String promoId) {
        getWritableDatabase().delete("promos", "id = ?", new String[] { promoId });
    }

    private static void insert(SQLiteDatabase db, String table, int group, String id, Object item) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("grp", group);
        values.put("json", Util.getGson().toJson(item));
        // CONFLICT_REPLACE deletes the old row with the same primary key and inserts the new one,
        // so saving again refreshes the stored JSON.
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
