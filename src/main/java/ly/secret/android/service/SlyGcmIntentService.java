/*
 * Handles each push bundle on the IntentService worker thread, then releases the receiver's wake
 * lock. An optional check first drops the push if its user id differs from the signed-in account.
 * A push with text then takes one of three paths. Without metadata it joins a stream cache and is
 * shown as one notification listing all cached stream messages. With metadata and FromInbox true
 * it joins the inbox cache and is handed, delayed, to ProcessNotificationsHandler. Otherwise it is
 * shown at once for its post and tracked in a list of the three newest. pullNotifications fetches
 * the server's notifications for the inbox path, then either refreshes the running app or posts
 * the deferred notification.
 */
package ly.secret.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.api.SecretClientInterface;
import ly.secret.android.api.SecretService;
import ly.secret.android.china.R;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretPost;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.provider.SlyDatabaseHelper;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.utils.BuildUtil;
import ly.secret.android.utils.InitializationUtil;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.S;
import ly.secret.android.utils.Util;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SlyGcmIntentService extends IntentService {

    /**
     * Broadcast after a foreground pull so that listening views refresh; prefixed with the
     * application id.
     */
    public static final String NOTIFICATION_ACTION = BuildUtil.getApplicationId() + ".notif";

    /**
     * Set in onCreate and read directly by ProcessNotificationsHandler, which also uses gson and
     * databaseHelper. onCreate runs before any intent is handled, so these are ready when pushes
     * arrive.
     */
    SharedPreferences preferences;
    SlyDatabaseHelper databaseHelper;
    Gson gson;
    /**
     * Bound to the main looper; both pull callbacks post their SecretCache writes through it so
     * the cache is updated on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public SlyGcmIntentService() {
        super("SlyGcmIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the preferences, database helper and Gson instance are obtained below.
        InitializationUtil.initialize(getApplicationContext());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        databaseHelper = SlyDatabaseHelper.getInstance(this);
        gson = Util.getGson();
        // onCreate runs on the main thread, so this handler processes its delayed messages there,
        // apart from onHandleIntent's worker thread.
        notificationsHandler = new SlyGcmIntentService$ProcessNotificationsHandler(this);
    }

    private SlyGcmIntentService$ProcessNotificationsHandler notificationsHandler;

    /**
     * Called on the IntentService worker thread, one intent at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null && !extras.isEmpty()) {
                Log.i("SlyGcmIntentService", "Received: " + extras.toString());
                // Matches gcm anywhere in the bundle's string form, in keys or values alike; other
                // bundles are only logged.
                if (extras.toString().contains("gcm")) {
                    processPushBundle(extras);
                }
            }
            // Completes the wakeful hand-off from SlyGcmBroadcastReceiver whether or not the
            // bundle was processed; a null intent skips this call.
            SlyGcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    /**
     * Reads the Metadata, Message, UnreadCount and FromInbox extras. Being synchronized on the
     * service, two calls of this method never run their cache read-modify-write steps at the same
     * time.
     */
    private synchronized void processPushBundle(Bundle extras) {
        boolean notificationEnabled = preferences.getBoolean(
                "pref_system_notifications_enabled", true);

        // Ensure userIds match before processing
        final String metadataString = extras.getString("Metadata");
        SecretService.Metadata metadata = null;
        if (!TextUtils.isEmpty(metadataString)) {
            metadata = gson.fromJson(metadataString,
                    new MetadataTypeToken(this).getType());
            long userId = metadata.userId;
            // The push is dropped only when its userId is positive, an account id is stored, and
            // the two differ. Example: push userId 42 proceeds with account 42 and returns with
            // account 7; a userId of 0 or no stored account skips the check.
            if (userId > 0) {
                String currentUserAccountId = SlyAccountManager.getInstance(SlyGcmIntentService.this).getUserId();
                if (!TextUtils.isEmpty(currentUserAccountId)) {
                    long accountUserIdAsLong = Long.parseLong(currentUserAccountId);
                    if (accountUserIdAsLong != userId) {
                        Log.d("SlyGcmIntentService", "Got different users, aborting:  "
                                + accountUserIdAsLong + " " + userId);
                        return;
                    } else {
                        Log.d("SlyGcmIntentService", "Got the same user, proceeding "
                                + accountUserIdAsLong);
                    }
                }

            } else {
                Log.d("SlyGcmIntentService", "Push userid was zero or empty.");
            }
        }

        String message = extras.getString("Message");
        String unreadCountString = extras.getString("UnreadCount");
        // An absent, empty or unreadable count becomes 0 and is not stored.
        int unreadCount = 0;
        try {
            unreadCount = Integer.parseInt(unreadCountString);
        } catch (NumberFormatException e) {
            unreadCountString = null;
        }
        String fromInboxString = extras.getString("FromInbox");

        // The same default SharedPreferences as the field, shadowed here by a final local.
        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(SlyGcmIntentService.this);

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        // Stored before the message check, so a push with a count but no text still updates it.
        if (!TextUtils.isEmpty(unreadCountString)) {
            // Remember the unread count reported by the server.
            preferences.edit().putInt("pref_notif_unread_count_server",
                    unreadCount).commit();
        }

        // A push without text stops here, after any unread count has been stored.
        if (!TextUtils.isEmpty(message)) {
            // Without metadata, show a stream notification listing every message so far.
            if (TextUtils.isEmpty(metadataString)) {

                // Generate a String of all the messages we've got so far
                String messageObjectSerialized = preferences.getString(
                        "pref_notif_stream_only",
                        null);

                // If we didn't have anything in the cache, set one up
                SlyGcmIntentService$MessageObject messageObject;

                if (messageObjectSerialized == null) {
                    messageObject = new SlyGcmIntentService$MessageObject();
                } else {
                    messageObject = gson.fromJson(messageObjectSerialized,
                            new StreamMessagesTypeToken(this).getType());
                }

                if (messageObject.messages == null) {
                    messageObject.messages = new ArrayList<String>();
                }
                // The newest message goes first, and unreadCount becomes the list length. Example:
                // two cached messages plus this one give unreadCount 3.
                messageObject.messages.add(0, message);
                messageObject.unreadCount = messageObject.messages.size();
                // Saved before the notificationEnabled check, so messages keep accumulating while
                // system notifications are off.
                preferences.edit().putString("pref_notif_stream_only",
                        gson.toJson(messageObject))
                        .commit();

                StringBuilder sb = new StringBuilder();

                ArrayList<String> notificationsList = messageObject.messages;

                // Joins all cached messages newest first, with a newline between entries and none
                // after the last. Example: c, b, a become c, newline, b, newline, a.
                int index = 0;
                for (String notif : notificationsList) {
                    sb.append(notif);
                    if (index++ < notificationsList.size() - 1)
                        sb.append("\n");
                }

                if (notificationEnabled) {
                    // We didn't get the metadata for the parsed notifications,
                    // so just throw up a notification without a backing PostID
                    final Intent intent = new Intent(SlyGcmIntentService.this, MainActivity.class);
                    intent.putExtra("extra_from_system_notif", 1);
                    intent.putExtra("extra_go_to_notifs", false);
                    intent.setAction("action_stream");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(SlyGcmIntentService.this,
                            Util.nextRequestCode(),
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    // The fixed id 1 makes each stream push replace the previous stream
                    // notification. The expanded text carries all cached messages, the collapsed
                    // text only the new one.
                    notificationManager.notify(
                            1,
                            new Notification.Builder(SlyGcmIntentService.this)
                                    .setSmallIcon(R.drawable.notif_logo)
                                    .setContentTitle(S.getInstance(SlyGcmIntentService.this).getString(R.string.app_name))
                                    .setStyle(new Notification.BigTextStyle().bigText(
                                            sb.toString()))
                                    .setContentText(message)
                                    .setTicker(message)
                                    .setContentIntent(pendingIntent).build());
                } else {
                    Log.d("SlyGcmIntentService",
                            "Received a notification, swallowing due to user preferences.");
                }

            } else if (metadata != null) {

                // Reached only when Metadata was present and parsed to an object. Only a
                // case-insensitive true selects the inbox path; a missing FromInbox parses to
                // false.
                boolean isFromInbox = Boolean.parseBoolean(fromInboxString);

                String secretId = metadata.id;

                // Keep a copy of this data
                if (isFromInbox) {

                    // Save the message, ID, and unread count in SP.
                    String messageObjectString = preferences.getString(
                            "pref_notif_secret_or_notifs", null);
                    SlyGcmIntentService$MessageObject messageObject;
                    if (messageObjectString == null) {
                        messageObject = new SlyGcmIntentService$MessageObject();
                    } else {
                        // An unreadable cache is replaced with an empty object, dropping its old
                        // entries instead of failing the push.
                        try {
                            messageObject = gson.fromJson(messageObjectString,
                                    new InboxMessagesTypeToken(this).getType());
                        } catch (Exception e) {
                            messageObject = new SlyGcmIntentService$MessageObject();
                        }
                    }
                    if (messageObject.messages == null) {
                        messageObject.messages = new ArrayList<String>();
                    }
                    if (messageObject.ids == null) {
                        messageObject.ids = new ArrayList<String>();
                    }
                    if (messageObject.unreadCounts == null) {
                        messageObject.unreadCounts = new ArrayList<Integer>();
                    }
                    // The three lists are inserted at index 0 together so that index i refers to
                    // the same push in each; ProcessNotificationsHandler reads them by that shared
                    // index.
                    messageObject.ids.add(0, secretId);
                    messageObject.messages.add(0, message);
                    messageObject.unreadCounts.add(0, unreadCount);
                    // The top-level count keeps only the latest push's value, while unreadCounts
                    // keeps one value per push.
                    messageObject.unreadCount = unreadCount;
                    preferences.edit().putString("pref_notif_secret_or_notifs",
                            gson.toJson(messageObject))
                            .commit();

                    // Hand the message to the handler with a delay,
                    // because messages will come in quick succession but
                    // not necessarily together.
                    // Track a SharedPref for the number of messages that
                    // came in; only the last one to be processed posts
                    // the notification.
                    int numMessages = preferences.getInt(
                            "pref_notif_pending", 0);
                    Log.d("SlyGcmIntentService", "Found saved notification " + numMessages
                            + " and saving " + (numMessages + 1));
                    // The counter is raised before the message is queued, so any handler run that
                    // decrements it sees every push stored so far.
                    preferences.edit().putInt(
                            "pref_notif_pending",
                            ++numMessages).commit();

                    // Each push queues its own message one second later; the handler acts only on
                    // the message that finds the counter at 1 or below.
                    notificationsHandler.sendMessageDelayed(
                            Message.obtain(notificationsHandler,
                                    SlyGcmIntentService$ProcessNotificationsHandler.NUM_MESSAGES_KEY),
                            1000);

                } else {

                    final Intent intent = new Intent(
                            SlyGcmIntentService.this,
                            MainActivity.class);
                    intent.putExtra("extra_secret_id", secretId);
                    intent.putExtra("extra_go_to_stream", false);
                    intent.putExtra("extra_from_system_notif", 2);
                    // Appending the id's hash gives each post a distinct action; a null id gets
                    // the bare action.
                    intent.setAction("action_secret_or_stream"
                            + (secretId == null ? "" : secretId.hashCode()));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(SlyGcmIntentService.this,
                            Util.nextRequestCode(),
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification.Builder builder = new Notification.Builder(
                            SlyGcmIntentService.this)
                            .setSmallIcon(R.drawable.notif_logo)
                            .setContentTitle(S.getInstance(SlyGcmIntentService.this).getString(R.string.app_name))
                            .setContentText(message)
                            .setStyle(new Notification.BigTextStyle().bigText(
                                    message))
                            .setTicker(message);
                    builder.setContentIntent(pendingIntent);
                    // Without a post id, nothing is posted or recorded for this push.
                    if (!TextUtils.isEmpty(metadata.id)) {
                        SecretPost post = new SecretPost();
                        post.id = metadata.id;
                        databaseHelper.savePost(3, post);
                        if (notificationEnabled) {
                            // Keyed by the id's hash, so a second push for the same post replaces
                            // its notification instead of adding another.
                            notificationManager.notify(
                                    post.id.hashCode(),
                                    builder.build());
                        }

                        // Update the shared preference for system notifications,
                        // add this item, cancel anything past the first 3 and
                        // limit the size to 3.
                        Type arrayListType = new PostIdListTypeToken(this).getType();
                        // This bookkeeping runs whether or not system notifications are enabled.
                        String systemOnlyString = preferences.getString(
                                "pref_system_only_notifs",
                                null);
                        // Gson returns null for a null string, which the next check turns into an
                        // empty list.
                        List<String> systemOnlyNotifs = gson.fromJson(systemOnlyString,
                                arrayListType);
                        if (systemOnlyNotifs == null) {
                            systemOnlyNotifs = new ArrayList<String>(1);
                        }
                        // Moving a repeated id to the front keeps each id only once. Example:
                        // stored a, b, c plus d gives d, a, b, c; c's notification is cancelled
                        // and d, a, b is saved. Adding b instead gives b, a, c and cancels
                        // nothing.
                        if (systemOnlyNotifs.contains(metadata.id)) {
                            systemOnlyNotifs.remove(metadata.id);
                        }
                        systemOnlyNotifs.add(0, metadata.id);
                        for (int i = 3; i < systemOnlyNotifs.size(); i++) {
                            notificationManager.cancel(systemOnlyNotifs.get(i).hashCode());
                        }
                        ArrayList<String> updated = new ArrayList<String>(
                                systemOnlyNotifs.subList(0,
                                        Math.min(systemOnlyNotifs.size(), 3)));
                        preferences.edit().putString("pref_system_only_notifs",
                                gson.toJson(updated)).commit();
                    }

                }

            }
        }
    }

    /**
     * Requests the notification list from the server. With the app running, the foreground
     * callback caches the result and broadcasts, and builder is never shown. Otherwise, when
     * notifications are enabled, the time is saved under pref_throttle and the background callback
     * posts builder under notificationId after success. When neither holds, no request is made.
     */
    void pullNotifications(final NotificationManager notificationManager,
                           final int notificationId,
                           final Notification.Builder builder,
                           final boolean notificationsEnabled) {

        SecretClientInterface client = SecretSoul
                .getInstance(getApplicationContext()).getClient();

        if (isAppRunning()) {
            client.notifications(new ForegroundPullCallback(this));
        } else if (notificationsEnabled) {
            Log.d("SlyGcmIntentService", "Pulling notifications");
            preferences.edit().putLong(
                    "pref_throttle",
                    System.currentTimeMillis()).commit();
            client.notifications(new BackgroundPullCallback(this, notificationManager, notificationId, builder));
        }
    }

    /**
     * Reads the pref_app_running flag, which is false when it was never written.
     */
    public boolean isAppRunning() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getBoolean("pref_app_running", false);
    }

    /**
     * Each token subclass fixes a generic type that getType() hands to Gson. The StreamMessages
     * and InboxMessages tokens yield the same MessageObject type.
     */
    static class MetadataTypeToken extends TypeToken<SecretService.Metadata> {
        final SlyGcmIntentService service;

        MetadataTypeToken(SlyGcmIntentService service) {
            super();
            this.service = service;
        }
    }

    static class StreamMessagesTypeToken extends TypeToken<SlyGcmIntentService$MessageObject> {
        final SlyGcmIntentService service;

        StreamMessagesTypeToken(SlyGcmIntentService service) {
            super();
            this.service = service;
        }
    }

    static class InboxMessagesTypeToken extends TypeToken<SlyGcmIntentService$MessageObject> {
        final SlyGcmIntentService service;

        InboxMessagesTypeToken(SlyGcmIntentService service) {
            super();
            this.service = service;
        }
    }

    static class PostIdListTypeToken extends TypeToken<ArrayList<String>> {
        final SlyGcmIntentService service;

        PostIdListTypeToken(SlyGcmIntentService service) {
            super();
            this.service = service;
        }
    }

    /**
     * Used while the app is running: it caches the fetched notifications and broadcasts
     * NOTIFICATION_ACTION without posting a system notification. A failed request leaves the cache
     * and views as they were.
     */
    static class ForegroundPullCallback implements Callback<SecretService.NotificationsResponse> {
        final SlyGcmIntentService service;

        ForegroundPullCallback(SlyGcmIntentService service) {
            this.service = service;
        }

        @Override
        public void failure(RetrofitError error) {
        }

        @Override
        public void success(SecretService.NotificationsResponse notificationsResponse, Response response) {
            handleNotificationsResponse(notificationsResponse, response);
        }

        public void handleNotificationsResponse(SecretService.NotificationsResponse notificationsResponse, Response response) {
            // The cache write is queued to the main thread, and the broadcast is sent right after
            // without waiting for that write to run.
            service.mainHandler.post(new StoreNotificationsRunnable(this, notificationsResponse));
            // Dispatch an intent to update the views
            Intent intent = new Intent(SlyGcmIntentService.NOTIFICATION_ACTION);
            service.sendBroadcast(intent);
        }

        /**
         * Carries the response to the main thread, where its Notifications list is stored in
         * SecretCache.
         */
        static class StoreNotificationsRunnable implements Runnable {
            final ForegroundPullCallback owner;
            final SecretService.NotificationsResponse response;

            StoreNotificationsRunnable(ForegroundPullCallback callback, SecretService.NotificationsResponse response) {
                owner = callback;
                this.response = response;
            }

            @Override
            public void run() {
                SecretCache.setNotifications(response.Notifications);
            }
        }
    }

    /**
     * Used when the app is not running. It holds the builder prepared by
     * ProcessNotificationsHandler and posts it only after the fetch succeeds; on failure that
     * notification is never shown.
     */
    static class BackgroundPullCallback implements Callback<SecretService.NotificationsResponse> {
        final Notification.Builder builder;
        final int notificationId;
        final NotificationManager notificationManager;
        final SlyGcmIntentService service;

        BackgroundPullCallback(SlyGcmIntentService service, NotificationManager notificationManager, int notificationId, Notification.Builder builder) {
            this.service = service;
            this.notificationManager = notificationManager;
            this.notificationId = notificationId;
            this.builder = builder;
        }

        @Override
        public void failure(RetrofitError error) {
        }

        @Override
        public void success(SecretService.NotificationsResponse notificationsResponse, Response response) {
            handleMergedResponse(notificationsResponse, response);
        }

        public void handleMergedResponse(SecretService.NotificationsResponse notificationsResponse, Response response) {
            Log.d("SlyGcmIntentService", "Merge notifications and showing it");
            service.mainHandler.post(new StoreNotificationsRunnable(this, notificationsResponse));
            // The builder's text was fixed before the request, so the response only updates the
            // cache. The handler passes notificationId 3, so this replaces the previous inbox
            // notification.
            notificationManager.notify(notificationId, builder.build());
        }

        /**
         * Performs the same cache write as the foreground runnable, with its own copy for this
         * callback type.
         */
        static class StoreNotificationsRunnable implements Runnable {
            final BackgroundPullCallback owner;
            final SecretService.NotificationsResponse response;

            StoreNotificationsRunnable(BackgroundPullCallback callback, SecretService.NotificationsResponse response) {
                owner = callback;
                this.response = response;
            }

            @Override
            public void run() {
                SecretCache.setNotifications(response.Notifications);
            }
        }
    }
}
