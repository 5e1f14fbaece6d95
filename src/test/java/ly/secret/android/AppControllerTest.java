/*
 * Tests AppController under Robolectric: replies reaching listeners, timed batching of read posts,
 * continuation tokens and session timers. Every test starts from AppHost.reset(). The first test
 * binds a real SlyService over the API stub. The batching test binds a Messenger that records what
 * the controller sends, and the last two call the controller directly.
 */
package ly.secret.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.model.SessionData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {
    private Application app;
    private ApiServer server;

    @Before
    public void setUp() {
        app = AppHost.reset();
    }

    @After
    public void tearDown() {
        // Only the first test starts a server; the others leave this null.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void requestsGoThroughSlyServiceAndRepliesReachTheListener() {
        server = AppHost.startServer();
        AppController controller = AppHost.controller(app);
        final List<String> replies = new ArrayList<>();
        controller.addSessionListener(new AppSessionListener() {
            @Override
            public void onSignUpResponse(int status, String reqId) {
                replies.add("signup " + status + " " + reqId);
            }

            @Override
            public void onFeedResponse(int status, String reqId, boolean hasNewBeyondPosts,
                    boolean hasNewCirclePosts, boolean isLoggedOut, long rateTimeRemaining) {
                replies.add("feed " + status + " " + reqId);
            }
        });

        // Sent before the service connects: queued, then sent on connect.
        String feedBeforeSignUp = controller.refreshPosts(false);
        AppHost.await(() -> replies.size() == 1);
        // No account exists yet, so the first feed request is answered 401.
        assertEquals("feed 401 " + feedBeforeSignUp, replies.get(0));

        String signUp = controller.signUp("ann@example.com", null, "pw", null, "zh", "CN");
        AppHost.await(() -> replies.size() == 2);
        assertEquals("signup 200 " + signUp, replies.get(1));
        // A 200 sign-up also logs the account manager in, so the next feed request gets 200.
        assertTrue(SlyAccountManager.getInstance(app).isLoggedIn());

        String feed = controller.refreshPosts(true);
        AppHost.await(() -> replies.size() == 3);
        assertEquals("feed 200 " + feed, replies.get(2));
    }

    @Test
    public void readPostsAreQueuedAndFlushedOnceAfterTheLastRead() {
        final List<Message> sent = new ArrayList<>();
        AppHost.bind(app, new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) takes a copy because the looper recycles the original once
                // handleMessage returns.
                sent.add(Message.obtain(msg));
            }
        }).getBinder());
        AppController controller = AppController.getInstance(app);
        // Idling lets the bind complete, so the controller holds the Messenger before posts are
        // queued.
        shadowOf(Looper.getMainLooper()).idle();

        controller.queueReadPost("a");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        controller.queueReadPost("b");
        controller.queueReadPost("a");
        // On this timeline, "a" is queued at 0 s and "b" and "a" again at 3 s, with nothing sent
        // by 7 s. The flush at 9 s shows that each new read restarts a wait of more than 4 s and
        // at most 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(sent.isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, sent.size());
        // A single message carries each id once, so the duplicate "a" was merged.
        assertEquals(20, sent.get(0).arg1);
        String[] ids = sent.get(0).getData().getStringArray("e_post_ids");
        // The ids are sorted first because their order is not part of the check.
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"a", "b"}, ids);
    }

    @Test
    public void continuationTokensAreKeptByRefreshesAndClearedByTheLastPage() {
        AppController controller = AppController.getInstance(app);
        Bundle refresh = new Bundle();
        refresh.putString("e_friend_cont_token", "f1");
        controller.handleResponse(1, 200, "r1", refresh);
        // A token in a type 1 response sets a continuation for type 1 only.
        assertTrue(controller.hasContinuation(1));
        assertFalse(controller.hasContinuation(2));

        // A response without a token keeps the stored one.
        controller.handleResponse(1, 200, "r2", new Bundle());
        assertTrue(controller.hasContinuation(1));

        Bundle lastPage = new Bundle();
        lastPage.putInt("e_f_t", 1);
        // A type 8 response carrying e_f_t of 1 clears type 1's continuation.
        controller.handleResponse(8, 200, "r3", lastPage);
        assertFalse(controller.hasContinuation(1));
    }

    @Test
    public void sessionTimersAddTheViewedSpanToTheFeed() throws Exception {
        AppController controller = AppController.getInstance(app);
        controller.startSession();
        Thread.sleep(30);
        controller.stopTimer(1);
        controller.accumulateDuration(3);

        // sessionData is private, so it is read through reflection.
        Field f = AppController.class.getDeclaredField("sessionData");
        f.setAccessible(true);
        SessionData data = (SessionData) f.get(controller);
        // The 30 ms sleep sets a floor for the span that timer 1 adds to friendDuration.
        // exploreDuration stays 0, and the whole session is at least as long.
        assertTrue(data.friendDuration >= 30);
        assertEquals(0, data.exploreDuration);
        assertTrue(data.sessionDuration >= data.friendDuration);
    }
}
