/*
 * Drives MainActivity end to end under Robolectric. Each test signs a fresh account up through the
 * app's controller, then seeds posts, comments, likes and chats by POSTing JSON to the in-process
 * ApiServer over HTTP. It then starts the activity and works it with clicks and synthetic touch
 * events. Network results arrive asynchronously, so assertions wait on AppHost.await conditions,
 * and the main looper is drained or advanced before views are read. The feed is read from the
 * PostViewHolder tags of the list's laid-out children, and the server's secrets and chats maps
 * confirm that UI actions reached it.
 */
package ly.secret.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ly.secret.android.AppHost;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.chat.ui.ChatViewActivity;
import ly.secret.android.china.R;
import ly.secret.android.model.SecretComment;
import ly.secret.android.ui.coachmarks.Coachmarks;
import ly.secret.android.ui.feed.Lightbox;
import ly.secret.android.utils.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ApiServer;

/**
 * The main screen as the app joins it: MainActivity over AppController and a SlyService bound
 * the host's way, against the API server stand-in in-process.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Started fresh in setUp and stopped in tearDown; tests read its secrets and chats maps
     * directly to check what the app sent.
     */
    private ApiServer server;
    /**
     * Session id of the account signed up in setUp, sent as the X-Whispr-Sid header so seeded
     * posts and comments belong to the logged-in user.
     */
    private String mySid;

    @Before
    public void setUp() throws Exception {
        app = AppHost.reset();
        // Coachmarks keeps a static instance; clearing it by reflection stops one test's dismissed
        // or showing coachmarks from carrying into the next.
        Field instance = Coachmarks.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Static field, so it is reset here; otherwise the chat test's wait for a non-null value
        // could pass on a previous test's leftovers.
        MainActivity.chatNotifications = null;
        server = AppHost.startServer();
        AppHost.controller(app).signUp("me@example.com", null, "pw", null, "zh", "CN");
        // Sign-up completes asynchronously, so the sid is read only after the account manager
        // reports a login.
        AppHost.await(() -> SlyAccountManager.getInstance(app).isLoggedIn());
        mySid = SlyAccountManager.getInstance(app).getSid();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void feedShowsTheServersPostsAndATapOpensTheLightboxAtTheTop() throws Exception {
        // One post as this account and one as another user; the opening tab should show only the
        // first, and the explore tab only the second.
        post(mySid, "我的秘密");
        post(user("other@example.com").get("Sid").getAsString(), "别人的秘密");

        MainActivity activity = start();
        ListView feed = (ListView) activity.findViewById(R.id.feed_list);
        AppHost.await(() -> messages(feed).contains("我的秘密"));
        assertEquals(List.of("我的秘密"), messages(feed));

        activity.findViewById(R.id.footer_explore).performClick();
        AppHost.await(() -> !rows(feed).isEmpty());
        assertEquals(List.of("别人的秘密"), messages(feed));

        activity.findViewById(R.id.footer_friends).performClick();
        AppHost.await(() -> !rows(feed).isEmpty());
        // The friends tab puts a non-post row above the first post, so that post's row sits below
        // the list top, which the Y check relies on.
        PostViewHolder row = rows(feed).get(0); // below the invite promo
        assertTrue(row.postView.getY() > 0);
        row.postView.performClick();
        // Advances the main looper clock so the lightbox's entry animation finishes before its
        // position and visibility are checked.
        idle(300);
        Lightbox lightbox = activity.getLightbox();
        assertTrue(lightbox.isVisible());
        assertEquals(View.VISIBLE, lightbox.getVisibility());
        assertEquals(0f, lightbox.getY(), 0f);
        assertEquals("我的秘密", lightbox.getModalHolder().messageView.getText().toString());
        // While a post is open the activity records its id and hides the footer; closing reverses
        // both, as the hearting test checks.
        assertEquals(row.item.post.id, activity.currentPostId);
        assertEquals(View.GONE, activity.getFooterBar().getVisibility());
    }

    @Test
    public void theNextPageLoadsAtTheEndOfTheList() throws Exception {
        String other = user("other@example.com").get("Sid").getAsString();
        // Forty-one posts: the first page holds 40, as the await on count 40 shows, so the last
        // one appears only after another page is fetched.
        for (int i = 1; i <= 41; i++) {
            post(other, "秘密 " + i);
        }
        MainActivity activity = start();
        ListView feed = (ListView) activity.findViewById(R.id.feed_list);
        activity.findViewById(R.id.footer_explore).performClick();
        AppHost.await(() -> feed.getAdapter().getCount() == 40);

        // Selecting position 39, the last loaded row, brings the list to its end, which must
        // trigger the next-page request; the await on 41 fails if it doesn't.
        feed.setSelection(39);
        AppHost.await(() -> feed.getAdapter().getCount() == 41);
        // Scrolls the new row into the list's children so messages can see it; posts run newest
        // first, so the oldest, number 1, is last.
        feed.setSelection(40);
        assertEquals(List.of("秘密 1"), messages(feed).subList(messages(feed).size() - 1, messages(feed).size()));
    }

    @Test
    public void aPullDownAtTheTopOfTheFeedLoadsItAgain() throws Exception {
        String other = user("other@example.com").get("Sid").getAsString();
        post(other, "别人的秘密");
        MainActivity activity = start();
        ListView feed = (ListView) activity.findViewById(R.id.feed_list);
        activity.findViewById(R.id.footer_explore).performClick();
        AppHost.await(() -> messages(feed).contains("别人的秘密"));

        // Posted after the first load, so it can appear only if the pull-down really reloads the
        // feed.
        post(other, "新秘密");
        int[] at = new int[2];
        // Window coordinates of the list, so the gesture starts inside it at its top edge.
        feed.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        // The finger goes down 10 px below the list top, then ten moves of 30 px each over 100 ms;
        // the total 300 px pull ends at at[1] + 310.
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, at[1] + 10, 0));
        for (int i = 1; i <= 10; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100,
                    at[1] + 10 + 30 * i, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, at[1] + 310, 0));
        AppHost.await(() -> messages(feed).size() == 2);
        // The reload puts the newer post first.
        assertEquals(List.of("新秘密", "别人的秘密"), messages(feed));
    }

    @Test
    public void theLightboxShowsTheCommentsAndPostsANewOneButNotABlankOne() throws Exception {
        String id = post(mySid, "我的秘密");
        // One existing comment, seeded through the server, which the lightbox should list on
        // opening.
        call("comment", "{\"Headers\":{\"X-Whispr-Sid\":\"" + mySid + "\"},\"SecretId\":\"" + id
                + "\",\"Message\":\"旧评论\"}");
        MainActivity activity = start();
        Lightbox lightbox = open(activity, "我的秘密");
        AppHost.await(() -> comments(lightbox).equals(List.of("旧评论")));

        // Whitespace-only input is refused with a toast; the later check that the server holds
        // exactly two comments shows the blank one was never sent.
        lightbox.commentInput.setText("   ");
        activity.findViewById(R.id.comment_post_button).performClick();
        assertEquals(app.getString(R.string.comment_empty_enter), ShadowToast.getTextOfLatestToast());

        lightbox.commentInput.setText("新评论");
        activity.findViewById(R.id.comment_post_button).performClick();
        AppHost.await(() -> comments(lightbox).size() == 2);
        assertEquals(List.of("旧评论", "新评论"), comments(lightbox));
        assertEquals(2, server.secrets.get(id).comments.size());
        // A successful post clears the input.
        assertEquals("", lightbox.commentInput.getText().toString());
    }

    @Test
    public void heartingLikesThePostTheMenuOpensAndClosesAndClosingReturnsToTheFeed() throws Exception {
        String id = post(user("other@example.com").get("Sid").getAsString(), "别人的秘密");
        MainActivity activity = start();
        activity.findViewById(R.id.footer_explore).performClick();
        Lightbox lightbox = open(activity, "别人的秘密");
        PostViewHolder post = lightbox.getModalHolder();

        post.heartIcon.performClick();
        // The like is confirmed on the server before the count view is read.
        AppHost.await(() -> server.secrets.get(id).likes.size() == 1);
        assertEquals("1", post.heartCountView.getText().toString());
        activity.findViewById(R.id.post_close_icon).performClick(); // first closes the heart
        assertTrue(lightbox.isVisible());

        // The closed menu rests one screen width to the right; opening slides it to 0 and a second
        // tap slides it back to the width.
        float closed = app.getResources().getDisplayMetrics().widthPixels;
        post.menuView.performClick();
        idle(300);
        assertEquals(0f, post.swipeView.getTranslationX(), 0f);
        post.menuView.performClick();
        idle(300);
        assertEquals(closed, post.swipeView.getTranslationX(), 0f);

        // With the heart and menu closed, this press dismisses the lightbox and restores the
        // feed's header and footer.
        activity.findViewById(R.id.post_close_icon).performClick();
        idle(300);
        assertFalse(lightbox.isVisible());
        assertEquals(View.GONE, lightbox.getVisibility());
        assertNull(activity.currentPostId);
        assertEquals(View.VISIBLE, activity.getFooterBar().getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_container).getVisibility());
    }

    @Test
    public void aFastRightSwipeOnThePostHeartsItAndALeftSwipeOpensTheMenu() throws Exception {
        String id = post(user("other@example.com").get("Sid").getAsString(), "别人的秘密");
        MainActivity activity = start();
        activity.findViewById(R.id.footer_explore).performClick();
        Lightbox lightbox = open(activity, "别人的秘密");

        // Moving right from x 20 to 260 should heart the post, which the server's like count
        // confirms.
        swipe(lightbox, 20, 260); // 240 px in 100 ms: a fling
        AppHost.await(() -> server.secrets.get(id).likes.size() == 1);
        lightbox.resumePendingAltAction();

        // A 200 px move to the left, which should open the menu, leaving its translation at 0.
        swipe(lightbox, 300, 100);
        idle(300);
        assertEquals(0f, lightbox.getModalHolder().swipeView.getTranslationX(), 0f);
    }

    /** One finger from x0 to x1 at y 100, moved in 10 steps over 100 ms. */
    private static void swipe(Lightbox lightbox, float x0, float x1) {
        // Every event shares down time t, and event times step 10 ms apart, so the view can
        // measure the gesture's speed.
        long t = SystemClock.uptimeMillis();
        lightbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, 100, 0));
        for (int i = 1; i <= 10; i++) {
            // X is interpolated linearly: for 20 to 260, step i is at 20 + 24i, so step 5 is at
            // 140.
            lightbox.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i,
                    MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, 100, 0));
        }
        lightbox.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x1, 100, 0));
    }

    @Test
    public void theCoachmarksShowOnceAndOkHidesThem() throws Exception {
        String id = post(mySid, "我的秘密");
        String other = user("other@example.com").get("Sid").getAsString();
        // Gives the post three comments from another user before its lightbox is opened later in
        // the test.
        for (int i = 0; i < 3; i++) {
            call("comment", "{\"Headers\":{\"X-Whispr-Sid\":\"" + other + "\"},\"SecretId\":\"" + id
                    + "\",\"Message\":\"评论\"}");
        }
        // The controller is kept so the same activity can be recreated below.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup().visible();
        AppHost.await(() -> shown.get().coachmarkShowing);
        // Recreating before the coachmark is dismissed checks that it shows again on the new
        // instance.
        MainActivity activity = shown.recreate().get(); // as on a rotation
        AppHost.await(() -> activity.coachmarkShowing);
        TextView text = (TextView) activity.findViewById(R.id.coachmark_description);
        assertEquals(app.getString(R.string.secret_tooltip_heart), text.getText().toString());

        // OK hides the coachmark, removes its view and records HEART as shown, so it won't show
        // again.
        activity.findViewById(R.id.coachmark_ok_button).performClick();
        assertFalse(activity.coachmarkShowing);
        assertNull(activity.findViewById(R.id.coachmark_description));
        Coachmarks coachmarks = Coachmarks.getInstance(activity, null, null);
        assertFalse(coachmarks.shouldShow(Coachmarks.CoachmarkType.HEART));

        Lightbox lightbox = open(activity, "我的秘密"); // the comments' coachmark holds the list still
        AppHost.await(coachmarks::isActive);
        // While the comments coachmark is active the comments list is disabled; its OK button
        // re-enables it.
        assertFalse(lightbox.getCommentsListView().isEnabled());
        lightbox.findViewById(R.id.coachmark_ok_button).performClick();
        assertTrue(lightbox.getCommentsListView().isEnabled());
        assertNull(lightbox.findViewById(R.id.coachmark_description));
        assertFalse(coachmarks.shouldShow(Coachmarks.CoachmarkType.UNIQUE_ICON));
    }

    @Test
    public void theChatIconShowsForAPostWithAChatAndOpensTheConversation() throws Exception {
        JsonObject other = user("other@example.com");
        String otherSid = other.get("Sid").getAsString();
        String id = post(otherSid, "别人的秘密");
        // The chat is started on the other user's post for this account's user id, accepted by the
        // other user, and given one message from them.
        String chatId = call("start-chat", "{\"UserId\":\"" + SlyAccountManager.getInstance(app).getUserId()
                + "\",\"SecretId\":\"" + id + "\"}").get("ChatId").getAsString();
        call("deal-chat", "{\"Headers\":{\"X-Whispr-Sid\":\"" + otherSid + "\"},\"ChatId\":\"" + chatId
                + "\",\"HasAccepted\":true}");
        call("chat", "{\"UserId\":\"" + other.get("Id").getAsString() + "\",\"ChatId\":\"" + chatId
                + "\",\"Content\":\"你好\"}");

        MainActivity activity = start();
        // Chat notifications load asynchronously; the lightbox icon and its count of 1 depend on
        // them being in place.
        AppHost.await(() -> MainActivity.chatNotifications != null);
        activity.findViewById(R.id.footer_explore).performClick();
        open(activity, "别人的秘密");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_lightbox_new_msg).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.text_count)).getText().toString());

        activity.findViewById(R.id.iv_lightbox_new_msg).performClick();
        // The tap only records the started intent under Robolectric, so the chat activity is built
        // from that intent to receive its extras.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatViewActivity.class.getName(), intent.getComponent().getClassName());
        ChatViewActivity chat = Robolectric.buildActivity(ChatViewActivity.class, intent).setup().get();
        ListView messages = (ListView) chat.findViewById(R.id.chat_messages);
        // The one seeded message shows first; after sending, the list holds two and the server's
        // second message carries the sent text.
        AppHost.await(() -> messages.getAdapter().getCount() == 1);

        ((TextView) chat.findViewById(R.id.chat_input)).setText("在吗");
        chat.findViewById(R.id.chat_send).performClick();
        AppHost.await(() -> messages.getAdapter().getCount() == 2);
        assertEquals(2, server.chats.get(chatId).messages.size());
        assertEquals("在吗", server.chats.get(chatId).messages.get(1).get("Content").getAsString());
    }

    private MainActivity start() {
        // setup runs create, start and resume; visible attaches the window so layout and clicks
        // work.
        return Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    }

    /** Taps the feed row showing message and waits for the lightbox's entry. */
    private Lightbox open(MainActivity activity, String message) {
        ListView feed = (ListView) activity.findViewById(R.id.feed_list);
        AppHost.await(() -> messages(feed).contains(message));
        // Every row showing the message is clicked, not just the first.
        for (PostViewHolder row : rows(feed)) {
            if (row.messageView.getText().toString().equals(message)) {
                row.postView.performClick();
            }
        }
        // Gives the lightbox's entry animation time to finish before it is returned.
        idle(300);
        return activity.getLightbox();
    }

    private static void idle(long millis) {
        // The main looper is paused under Robolectric; this moves its clock forward, running tasks
        // and animation frames due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The post rows the feed list shows. */
    private static List<PostViewHolder> rows(ListView feed) {
        // Drains pending main-thread work first so adapter changes are laid out; only children now
        // on screen count, and rows whose tag isn't a PostViewHolder, such as promos, are skipped.
        shadowOf(Looper.getMainLooper()).idle();
        List<PostViewHolder> rows = new ArrayList<>();
        for (int i = 0; i < feed.getChildCount(); i++) {
            Object tag = feed.getChildAt(i).getTag();
            if (tag instanceof PostViewHolder) {
                rows.add((PostViewHolder) tag);
            }
        }
        return rows;
    }

    private static List<String> messages(ListView feed) {
        List<String> messages = new ArrayList<>();
        for (PostViewHolder row : rows(feed)) {
            messages.add(row.messageView.getText().toString());
        }
        return messages;
    }

    private static List<String> comments(Lightbox lightbox) {
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = lightbox.getCommentsListView();
        List<String> comments = new ArrayList<>();
        // Skips header and footer views: with 1 header, 2 comments and no footer, the count is 3
        // and positions 1 and 2 are read.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            comments.add(((SecretComment) list.getItemAtPosition(i)).comment);
        }
        return comments;
    }

    /** Signs a user up on the server; returns its CurrentUser (Id, Sid). */
    private JsonObject user(String email) throws Exception {
        // Signs up directly on the server, not through the app, so the app's own login stays
        // unchanged.
        return call("signup", "{\"Email\":\"" + email + "\",\"Password\":\"pw\"}").getAsJsonObject("CurrentUser");
    }

    /** Posts a secret as the user of sid; returns its id. */
    private String post(String sid, String message) throws Exception {
        // The JSON is built by concatenation without escaping, so messages passed here must not
        // contain quotes or backslashes.
        return call("post", "{\"Headers\":{\"X-Whispr-Sid\":\"" + sid + "\"},\"Message\":\"" + message + "\"}")
                .getAsJsonObject("Secret").get("Id").getAsString();
    }

    private JsonObject call(String name, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(
                "http://localhost:" + server.getPort() + "/_/" + name).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Any non-200 reply fails the test at the seeding step, before the UI is involved.
        assertEquals(200, c.getResponseCode());
        // Parsed with the app's own Gson, so fields are read as the app would read them.
        return Util.getGson().fromJson(Util.readStream(c.getInputStream()), JsonObject.class);
    }
}
