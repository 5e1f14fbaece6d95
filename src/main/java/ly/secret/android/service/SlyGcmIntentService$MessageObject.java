/*
 * Holds push texts, post ids and unread counts, cached newest first as Gson JSON in shared
 * preferences.
 */
package ly.secret.android.service;

import java.util.ArrayList;

public class SlyGcmIntentService$MessageObject {
    public ArrayList<String> messages;
    public ArrayList<String> ids;
    public int unreadCount;
    public ArrayList<Integer> unreadCounts;
}
