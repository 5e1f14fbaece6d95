/*
 * Drives push messages end to end. Each push is broadcast as the RECEIVE intent; the receiver then
 * starts SlyGcmIntentService, which the test builds and hands the started intent through
 * onHandleIntent. setUp resets the app, starts the in-process ApiServer, signs up and waits for
 * the login, so pushes can name a real user and the inbox pulls reach that server. Notifications
 * are read from the NotificationManager shadow by id. Id 1 holds pushes without metadata, and each
 * post's notification uses the post id's hashCode. Id 3 holds the combined inbox notification,
 * which appears only after the one-second burst delay and the pull.
 */
package ly.secret.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import java.time.Duration;

import ly.secret.android.AppHost;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.model.SecretCache;
import ly.secret.android.ui.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import stubs.server.ApiServer;

/**
 * Pushes sent as the host's push service would (the RECEIVE broadcast), through
 * SlyGcmBroadcastReceiver and SlyGcmIntentService, with the API stand-in in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationsTest {
    private Application app;
    private ApiServer server;
    private ApiServer.User me;
    /**
     * Robolectric shadow of the system NotificationManager, used to look notifications up by id
     * and to count them.
     */
    private ShadowNotificationManager nm;

    @Before
    public void setUp() {
        app = AppHost.reset();
        server = AppHost.startServer();
        AppHost.controller(app).signUp("me@example.com", null, "pw", null, "zh", "CN");
        AppHost.await(() -> SlyAccountManager.getInstance(app).isLoggedIn());
        me = server.users.get(SlyAccountManager.getInstance(app).getUserId());
        // Without this, getNextStartedService in push would return the bind intent instead of the
        // intent service that the receiver starts.
        shadowOf(app).clearStartedServices(); // the bind intent of SlyService
        nm = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void aPushWithoutMetadataListsEveryStreamMessageAndReleasesTheWakeLock() {
        // Neither push has metadata, and the second has an empty unread count. Both share
        // notification 1, whose text is the latest message and whose big text lists the messages
        // newest first, joined by newlines.
        push("一", null, null, null);
        push("二", null, "", null);
        Notification n = nm.getNotification(1);
        assertEquals("二", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("二\n一", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, nm.size());
        // The latest wake lock is no longer held once handling has finished.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void postPushesShowOneNotificationEachAndAtMostThree() {
        for (String id : new String[] {"p1", "p2", "p3", "p4"}) {
            // Each push names a different post of mine. Of the four, only three notifications
            // remain, and the oldest, p1, is gone.
            push("新评论 " + id, meta(id, me.id), null, null);
        }
        assertEquals(3, nm.size());
        assertNull(nm.getNotification("p1".hashCode()));
        assertEquals("新评论 p4", nm.getNotification("p4".hashCode())
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void aPushForAnotherUserIsDropped() {
        // Appending "0" to my id gives a user id that is not mine. The push shows nothing, and its
        // unread count of 4 is not stored.
        push("别人的", meta("p1", me.id + "0"), "4", null);
        assertEquals(0, nm.size());
        assertEquals(0, prefs().getInt("pref_notif_unread_count_server", 0));
    }

    @Test
    public void inboxPushesInABurstShowOneCombinedNotificationAfterThePull() {
        // Puts a secret and a notification on the server so that the inbox pull has one
        // notification to return.
        serverNotification("p1");
        // FromInbox "true" marks an inbox push. These pushes are gathered into one combined
        // notification instead of one notification per post.
        push("评论一", meta("p1", me.id), "2", "true");
        push("评论二", meta("p2", me.id), "3", "true");
        Notification n = awaitCombined();
        // The number in the text matches the last push's UnreadCount of 3, not the two pushes. The
        // big text lists both messages newest first.
        assertEquals("3 条新通知", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("评论二\n评论一", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(1, nm.size());
        // The pull stored the server's single notification in SecretCache.
        assertEquals(1, SecretCache.getNotifications().size());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The combined notification's tap intent carries extra_go_to_notifs set to true.
        assertTrue(tap.getBooleanExtra("extra_go_to_notifs", false));
    }

    @Test
    public void aLoneInboxPushShowsToo() {
        serverNotification("p1");
        // With a single inbox push, the combined notification shows that push's own message, and
        // its tap intent names the post.
        push("评论一", meta("p1", me.id), "1", "true");
        Notification n = awaitCombined();
        assertEquals("评论一", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("p1", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("extra_secret_id"));
    }

    @Test
    public void switchedOffShowsNothingButStoresTheUnreadCount() {
        // With system notifications switched off, neither kind of push posts anything, yet the
        // latest unread count, 6, is still stored.
        prefs().edit().putBoolean("pref_system_notifications_enabled", false).commit();
        push("一", null, "5", null);
        push("评论", meta("p1", me.id), "6", null);
        assertEquals(0, nm.size());
        assertEquals(6, prefs().getInt("pref_notif_unread_count_server", 0));
    }

    @Test
    public void tappingAPostNotificationOpensThePostInTheLightbox() {
        serverNotification("p1");
        push("新评论", meta("p1", me.id), null, null);
        // The intent saved in the post notification's PendingIntent becomes MainActivity's launch
        // intent, as a tap would deliver it.
        Intent tap = shadowOf(nm.getNotification("p1".hashCode()).contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("p1", activity.currentPostId);
        assertTrue(activity.getLightbox().isVisible());
        // Waits until the lightbox shows the message that serverNotification stored for p1.
        AppHost.await(() -> "我的秘密".equals(
                activity.getLightbox().getModalHolder().messageView.getText().toString()));
        assertTrue(me.readTimes.containsKey("p1")); // loaded with request 12
        // Opening the post removed its notification, and the activity recorded in preferences that
        // it is running.
        assertEquals(0, nm.size());
        assertTrue(prefs().getBoolean("pref_app_running", false));
    }

    @Test
    public void theCombinedNotificationOpensTheListWhichInFrontAnInboxPushRefreshes() {
        serverNotification("p1");
        push("评论一", meta("p1", me.id), "1", "true");
        push("评论二", meta("p2", me.id), "2", "true");
        Intent tap = shadowOf(awaitCombined().contentIntent).getSavedIntent();
        // The activity is already set up when the tap intent arrives, so the intent reaches it
        // through newIntent and brings up the list dialog.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.newIntent(tap);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        AppHost.await(() -> list.getCount() == 1);
        assertEquals("我的秘密", list.getItemAtPosition(0));
        // Once the list is showing, the combined notification is gone.
        assertNull(nm.getNotification(3));

        serverNotification("p2");
        // With the list in front, another inbox push refreshes the list to two rows after the
        // delay, and no notification is posted.
        push("评论三", meta("p2", me.id), "3", "true");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AppHost.await(() -> list.getCount() == 2);
        assertEquals(0, nm.size());
        // Pausing the activity sets pref_app_running back to false.
        main.pause();
        assertFalse(prefs().getBoolean("pref_app_running", true));
    }

    /** The host's part: the push broadcast, then the intent service the receiver started. */
    private void push(String message, String metadata, String unreadCount, String fromInbox) {
        // The extras are the message, the metadata JSON, the unread count and the inbox flag; any
        // of these may be null.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
        push.putExtra("from", "gcm");
        push.putExtra("Message", message);
        push.putExtra("Metadata", metadata);
        push.putExtra("UnreadCount", unreadCount);
        push.putExtra("FromInbox", fromInbox);
        app.sendBroadcast(push);
        // Idling the main looper delivers the broadcast, so the receiver has started the service
        // before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        // onHandleIntent runs on the test thread, so per-post and stream notifications exist as
        // soon as push returns. The combined inbox notification still needs awaitCombined.
        Robolectric.buildIntentService(SlyGcmIntentService.class, started).create().get()
                .onHandleIntent(started);
    }

    private static String meta(String postId, String userId) {
        // The user id is written unquoted, as a JSON number; for example, meta("p1", "7") gives
        // {"Id":"p1","UserId":7}.
        return "{\"Id\":\"" + postId + "\",\"UserId\":" + userId + "}";
    }

    /** A notification about a post of mine on the server, which the pull returns. */
    private void serverNotification(String postId) {
        ApiServer.Secret s = new ApiServer.Secret();
        s.id = postId;
        s.authorId = me.id;
        s.message = "我的秘密";
        server.secrets.put(s.id, s);
        ApiServer.Notification n = new ApiServer.Notification();
        n.secretId = postId;
        me.notifications.add(n);
    }

    /** Lets the one-second burst delay pass and waits for the pulled, combined notification. */
    private Notification awaitCombined() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Id 3 is the id under which the combined notification is posted.
        AppHost.await(() -> nm.getNotification(3) != null);
        return nm.getNotification(3);
    }

    private android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }
}
