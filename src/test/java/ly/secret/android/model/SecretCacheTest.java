/*
 * Exercises the static SecretCache directly: feed merging with promos, pending posts, comment and
 * like counters, notifications and clearing. setUp resets the app through AppHost and registers a
 * listener that appends one string per callback to events. Each test can therefore assert both the
 * cache contents and the exact order of the update callbacks. The helpers build bare posts and
 * promos with only an id and a position. ids flattens a section into promo and post ids so that a
 * whole section compares as one list.
 */
package ly.secret.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ly.secret.android.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecretCacheTest {
    /**
     * Each entry is a callback name; comment and post callbacks also carry the post id, and post
     * changes carry the like count as well.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        AppHost.reset();
        SecretCache.addListener(new SecretCacheUpdatesListener() {
            @Override
            public void onPendingPostAdded() {
                events.add("pending");
            }

            @Override
            public void onCommentAdded(SecretComment comment, SecretPost post) {
                events.add("comment+ " + post.id);
            }

            @Override
            public void onCommentRemoved(SecretComment comment, SecretPost post) {
                events.add("comment- " + post.id);
            }

            @Override
            public void onPostChanged(SecretPost post) {
                // The like count is recorded so that the expected list also proves which value
                // each change carried.
                events.add("post " + post.id + " " + post.likeCount);
            }

            @Override
            public void onNotificationsChanged() {
                events.add("notifications");
            }
        });
    }

    static SecretPost post(String id) {
        SecretPost p = new SecretPost();
        p.id = id;
        return p;
    }

    static Promo promo(String id, int position) {
        Promo p = new Promo();
        p.id = id;
        p.position = position;
        return p;
    }

    private static List<String> ids(int section) {
        List<String> ids = new ArrayList<>();
        for (Object item : SecretCache.getSectionItems(section)) {
            // Every section item is taken to be either a Promo or a Post; any other type would
            // fail the cast.
            ids.add(item instanceof Promo ? ((Promo) item).id : ((Post) item).id);
        }
        return ids;
    }

    @Test
    public void mergeFeedInterleavesPromosByPositionAndReplacesTheSection() {
        // Promos are placed by position: x at 0 comes before p1, and y at 2 lands between p1 and
        // p2. z at 9 is past the end of the three posts, so it is appended last, giving x, p1, y,
        // p2, p3, z.
        SecretCache.mergeFeed(2, Arrays.asList(post("p1"), post("p2"), post("p3")),
                Arrays.asList(promo("x", 0), promo("y", 2), promo("z", 9)));
        assertEquals(Arrays.asList("x", "p1", "y", "p2", "p3", "z"), ids(2));

        // A second merge into section 2 replaces the section's contents rather than appending to
        // them. The merge into section 3 shows that a section with no posts still holds its
        // promos.
        SecretCache.mergeFeed(2, Arrays.asList(post("p4")), Collections.<Promo>emptyList());
        assertEquals(Arrays.asList("p4"), ids(2));
        SecretCache.mergeFeed(3, Collections.<SecretPost>emptyList(), Arrays.asList(promo("w", 5)));
        assertEquals(Arrays.asList("w"), ids(3));
    }

    @Test
    public void pendingPostsGoFirstNewestFirstAndOnlyOnce() {
        // Section 1 gets one merged post. Adding b twice stores it once, so the section holds b,
        // a, p1 and its size is 3.
        SecretCache.mergeFeed(1, Arrays.asList(post("p1")), Collections.<Promo>emptyList());
        PendingSecretPost a = new PendingSecretPost();
        a.clientId = "c1";
        PendingSecretPost b = new PendingSecretPost();
        b.clientId = "c2";
        SecretCache.addPendingPost(a);
        SecretCache.addPendingPost(b);
        SecretCache.addPendingPost(b);

        assertEquals(3, SecretCache.getSectionSize(1));
        // The pending post added last is at index 0, ahead of the one added before it.
        assertSame(b, SecretCache.getItemAt(1, 0));
        assertSame(a, SecretCache.getItemAt(1, 1));
        // Every addPendingPost call fires the listener, including the duplicate, which gives three
        // events for two stored posts.
        assertEquals(Arrays.asList("pending", "pending", "pending"), events);
    }

    @Test
    public void commentsAndLikesChangeTheCachedPost() {
        SecretPost p = post("p1");
        SecretCache.mergeFeed(2, Arrays.asList(p), Collections.<Promo>emptyList());
        SecretComment c = new SecretComment();
        // One like and two unlikes on the comment end with a like count of 0 and liked false, so
        // the count does not go below zero.
        SecretCache.addComment("p1", c);
        SecretCache.likeComment("p1", c);
        SecretCache.unlikeComment("p1", c);
        SecretCache.unlikeComment("p1", c);
        assertEquals(0, c.likeCount);
        assertFalse(c.liked);
        SecretCache.removeComment("p1", c);
        // removeComment has already emptied p1's comments. Adding the comment under an unknown
        // post id puts nothing on p1 and fires no event.
        SecretCache.addComment("unknown", c);
        assertTrue(SecretCache.getComments("p1").isEmpty());

        // The second unlikePost neither drops likeCount below zero nor fires another change; the
        // events record p1 at 1 and then at 0 only.
        SecretCache.likePost(p);
        SecretCache.unlikePost(p);
        SecretCache.unlikePost(p);
        assertFalse(p.liked);
        assertEquals(0, p.likeCount);
        SecretPost uncached = post("p2");
        // Liking a post that is not cached puts that same object into the cache and counts the
        // like. It fires no onPostChanged, since the events end with p1's changes.
        SecretCache.likePost(uncached);
        assertSame(uncached, SecretCache.getCachedItem("p2"));
        assertEquals(1, uncached.likeCount);

        // The comment likes and unlikes fired no listener calls. Only the comment add and remove
        // and the two post like changes that took effect appear.
        assertEquals(Arrays.asList("comment+ p1", "comment- p1", "post p1 1", "post p1 0"), events);
    }

    @Test
    public void notificationsKeepFresherPostsAndAreMarkedReadAndCleared() {
        SecretPost cached = post("n1");
        // A post cached before the notifications arrive stays in the cache instead of the
        // notification's copy of n1. n2 is not cached yet, so it is stored from its notification.
        SecretCache.cachePost(cached);
        ClientNotification n1 = new ClientNotification();
        n1.secret = post("n1");
        ClientNotification n2 = new ClientNotification();
        n2.secret = post("n2");
        SecretCache.setNotifications(Arrays.asList(n1, n2));
        // Passing null leaves the list from the previous call in place, since marking all read
        // afterwards still reaches n1 and n2.
        SecretCache.setNotifications(null);

        assertSame(cached, SecretCache.getCachedItem("n1"));
        assertSame(n2.secret, SecretCache.getCachedItem("n2"));
        SecretCache.markAllNotificationsRead();
        assertTrue(n1.isRead && n2.isRead);

        // Across both setNotifications calls, markAllNotificationsRead and clearAll, the listener
        // hears onNotificationsChanged exactly once. clearAll empties the notifications and drops
        // cached posts, so n2 is no longer found.
        SecretCache.clearAll();
        assertTrue(SecretCache.getNotifications().isEmpty());
        assertEquals(null, SecretCache.getCachedItem("n2"));
        assertEquals(Arrays.asList("notifications"), events);
    }
}
