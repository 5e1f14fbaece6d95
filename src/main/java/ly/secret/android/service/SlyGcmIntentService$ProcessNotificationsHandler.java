/*
 * Debounces inbox pushes. Each cached inbox push sends one delayed message, and every message
 * decrements a shared pending counter. Only the message that finds the counter at 1 or below
 * builds a notification. That message reads the inbox cache written by processPushBundle and picks
 * a single-secret or notifications-list destination, depending on whether all cached ids match. It
 * joins up to seven cached messages, dropping repeats, into the expanded text. The built
 * notification is not posted here: when the newest id is non-empty it goes to pullNotifications,
 * which posts it after a background fetch succeeds.
 */
package ly.secret.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import ly.secret.android.china.R;
import ly.secret.android.model.SecretPost;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.S;
import ly.secret.android.utils.Util;

/**
 * Created in the service's onCreate with the no-argument Handler constructor, so it runs on the
 * main thread's looper, not on the intent worker thread.
 */
class SlyGcmIntentService$ProcessNotificationsHandler extends Handler {
    /**
     * The what code that processPushBundle sends; any other code falls to the default branch and
     * is ignored.
     */
    static final int NUM_MESSAGES_KEY = 100;

    final SlyGcmIntentService service;

    SlyGcmIntentService$ProcessNotificationsHandler(SlyGcmIntentService service) {
        this.service = service;
    }

    /**
     * Runs one second after each inbox push has been cached and the pending counter raised.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case NUM_MESSAGES_KEY:
                // Get the number of pending messages. If it's more than 1, leave it.
                // Otherwise, process and post the notifications.
                int numMessages = service.preferences.getInt(
                        "pref_notif_pending",
                        0);
                // The counter is decremented before the decision and clamped at zero. Example:
                // three pushes within a second set it to 3; the first message reads 3 and stores
                // 2, the second reads 2 and stores 1, and the third reads 1, stores 0 and builds
                // the notification.
                service.preferences.edit().putInt(
                        "pref_notif_pending",
                        Math.max(0, numMessages - 1))
                        .commit();
                if (numMessages > 1) {
                    Log.d("SlyGcmIntentService", "Processing notification " + numMessages
                            + ". We aren't the last one, moving on.");
                } else {
                    Log.d("SlyGcmIntentService", "Processing notification " + numMessages
                            + ".");
                    NotificationManager notificationManager = (NotificationManager)
                            service.getSystemService(Context.NOTIFICATION_SERVICE);

                    // Generate a String of all the messages we've got so far
                    String messageObjectSerialized = service.preferences.getString(
                            "pref_notif_secret_or_notifs",
                            null);
                    SlyGcmIntentService$MessageObject messageObject;

                    // With no cache the counter has already been decremented, and break leaves the
                    // switch without posting anything.
                    if (messageObjectSerialized == null) {
                        Log.d("SlyGcmIntentService", "No notifications were found to process");
                        break;
                    } else {
                        messageObject = service.gson.fromJson(messageObjectSerialized,
                                new MessageObjectTypeToken(this).getType());
                    }
                    if (messageObject.messages == null) {
                        Log.d("SlyGcmIntentService", "No notifications were found to process");
                        break;
                    }

                    // Check if all the ids we've got in the message objects are the same
                    boolean allSame = true;
                    String id = null;
                    // A single cached id counts as all the same. If the newest id is null, no
                    // comparison runs and allSame stays true with a null id.
                    if (messageObject.ids != null && messageObject.ids.size() > 0) {
                        // Index 0 is the newest id, because the service inserts each push at the
                        // front of the lists.
                        id = messageObject.ids.get(0);
                        for (int i = 1; i < messageObject.ids.size(); i++) {
                            if (id != null && !id.equals(messageObject.ids.get(i))) {
                                allSame = false;
                                break;
                            }
                        }
                    } else {
                        // No cached ids counts as mixed, so a tap opens the notifications list
                        // with no secret id.
                        allSame = false;
                    }

                    Intent intent = new Intent(service, MainActivity.class);
                    // Matching ids open that one secret; otherwise extra_go_to_notifs sends the
                    // activity to the notifications list.
                    intent.putExtra("extra_secret_id", allSame ? id : null);
                    intent.putExtra("extra_go_to_notifs", !allSame);
                    intent.putExtra("extra_from_system_notif", 3);
                    intent.setAction("action_secret_or_notif");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // A fresh request code per call, together with FLAG_CANCEL_CURRENT, gives each
                    // notification its own pending intent carrying the extras above.
                    PendingIntent pendingIntent = PendingIntent.getActivity(service,
                            Util.nextRequestCode(),
                            intent, PendingIntent.FLAG_CANCEL_CURRENT);
                    int totalUnreadCount = Util.getUnreadCount(service.preferences);
                    String firstLine;
                    // Two or more unread shows the formatted count as the collapsed line, and
                    // exactly one shows the newest message. Zero or less breaks out without
                    // building anything, leaving the cache as it is.
                    if (totalUnreadCount > 1) {
                        firstLine = S.getInstance(this.service).format(R.string.unread_notifications,
                                "num_unread_notifications",
                                String.valueOf(totalUnreadCount));
                    } else if (totalUnreadCount == 1){
                        firstLine = messageObject.messages.get(0);
                    } else {
                        break;
                    }

                    Log.d("SlyGcmIntentService", "Got an unread count of "
                            + messageObject.unreadCount + " and building notification");

                    String contentText = messageObject.messages.get(0);

                    Log.d("SlyGcmIntentService", "Last message is " + contentText);
                    // Only the seven newest cached entries are considered; older ones never reach
                    // the expanded text.
                    int truncationLimit = 7;

                    int currentUnreadCount = -1;
                    String currentMessage = null;
                    String currentId = null;

                    // truncate
                    StringBuilder stringBuilder = new StringBuilder();
                    ArrayList<String> notificationsList = messageObject.messages;
                    for (int i = 0; i < Math.min(notificationsList.size(), truncationLimit);
                         i++) {
                        // Ensure this element isn't empty
                        if (TextUtils.isEmpty(messageObject.messages.get(i))) {
                            // Null or empty messages are skipped without changing the
                            // last-appended count, message or id.
                            continue;
                        }

                        // Skip the entry if its unread count is not above the previous one
                        // and both the message content and the id are the same
                        if (messageObject.unreadCounts.get(i) > currentUnreadCount
                                || messageObject.messages.get(i) == null
                                || !messageObject.messages.get(i).equals(currentMessage)
                                || !(messageObject.ids.get(i) != null
                                        && messageObject.ids.get(i).equals(currentId))) {
                            // Reached when the count is above the last appended one, or the
                            // message or id differs, or the id is null. Example: newest-first
                            // entries (A, x, 2) then (A, x, 2) give just A. If the second had
                            // count 3, A would appear twice.
                            Log.d("SlyGcmIntentService", "New unread count is "
                                    + String.valueOf(messageObject.unreadCounts.get(i)));
                            currentUnreadCount = messageObject.unreadCounts.get(i);
                            currentMessage = messageObject.messages.get(i);
                            currentId = messageObject.ids.get(i);
                            stringBuilder.append(messageObject.messages.get(i));
                            // A newline separates entries; none is written after the entry at the
                            // last index of the seven-entry window.
                            if (i != Math.min(notificationsList.size(), truncationLimit) - 1)
                                stringBuilder.append("\n");
                        } else {
                            Log.d("SlyGcmIntentService", "Last unread count was "
                                    + currentUnreadCount
                                    + " and this one is "
                                    + String.valueOf(messageObject.unreadCounts.get(i))
                                    + ",  id:  " + currentId
                                    + " message: " + currentMessage
                                    + "  which is equal to the last one. Disregarding.");
                        }
                    }
                    // The ticker shows the newest message, the collapsed line shows firstLine, and
                    // the expanded style shows the joined list.
                    Notification.Builder builder = new Notification.Builder(service)
                            .setSmallIcon(R.drawable.notif_logo)
                            .setContentTitle(S.getInstance(service).getString(R.string.app_name))
                            .setStyle(new Notification.BigTextStyle().bigText(stringBuilder.toString()))
                            .setContentText(firstLine)
                            .setTicker(contentText);
                    builder.setContentIntent(pendingIntent);
                    // Reached with a non-empty id when at least one id is cached and the newest
                    // is non-empty. Posting then waits for pullNotifications to get a server
                    // response.
                    if (!TextUtils.isEmpty(id)) {
                        SecretPost post = new SecretPost();
                        post.id = id;
                        service.databaseHelper.savePost(3, post);
                        // The same 3 is passed as the notification id, so each inbox notification
                        // posted through pullNotifications replaces the previous one.
                        service.pullNotifications(notificationManager, 3, builder,
                                service.preferences.getBoolean(
                                        "pref_system_notifications_enabled",
                                        true));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * getType() yields the MessageObject type from this subclass's generic superclass, which
     * fromJson needs to build the object.
     */
    static class MessageObjectTypeToken extends TypeToken<SlyGcmIntentService$MessageObject> {
        final SlyGcmIntentService$ProcessNotificationsHandler handler;

        MessageObjectTypeToken(SlyGcmIntentService$ProcessNotificationsHandler handler) {
            super();
            this.handler = handler;
        }
    }
}
