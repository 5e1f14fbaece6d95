/*
 * Sends each request code through AppController, or through sendRequest for codes it has no method
 * for, and checks the effect on the server, in SecretCache, in the database or in preferences.
 * setUp resets the app, starts the server, registers a Rec listener and starts the session. It
 * also adds bob, so tests can act on another user's secrets. Rec turns each callback into an array
 * in got, and reply and ok wait for these arrays and take them off in arrival order. Every
 * expected callback must therefore be consumed in the order it comes. Codes whose reply no
 * listener hears are awaited through AppController's log by handled.
 */
package ly.secret.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ly.secret.android.AppController;
import ly.secret.android.AppHost;
import ly.secret.android.AppSessionListener;
import ly.secret.android.Constants;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.china.CnConfig;
import ly.secret.android.model.ClientNotification;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.PollResult;
import ly.secret.android.model.Popup;
import ly.secret.android.model.Promo;
import ly.secret.android.model.RateAppCopy;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretCacheUpdatesListener;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.provider.SlyDatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLog;

import stubs.server.ApiServer;

/**
 * Each request code sent through AppController (or, for the codes it never sends, its Messenger
 * via sendRequest) to SlyService and SecretClient against the API stand-in, checked by its effect.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestCodesTest {
    private Application app;
    private ApiServer server;
    private AppController controller;
    /**
     * Set by signUp to the server's record of the signed-in account; it stays null in tests that
     * never sign up.
     */
    private ApiServer.User ann;
    /**
     * A second server user, added in setUp, who authors most of the secrets and comments that ann
     * acts on.
     */
    private final ApiServer.User bob = new ApiServer.User();
    /**
     * Callbacks in arrival order, each stored as name, status and the selected arguments.
     */
    private final List<Object[]> got = new ArrayList<>();

    @Before
    public void setUp() {
        app = AppHost.reset();
        server = AppHost.startServer();
        controller = AppHost.controller(app);
        controller.addSessionListener(new Rec());
        controller.startSession();
        bob.id = "99";
        bob.email = "bob@y.com";
        server.users.put(bob.id, bob);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void refreshLoadsFriendsAndExploreFeeds() { // 1
        signUp();
        ApiServer.Secret mine = secret(ann), other = secret(bob);
        controller.refreshPosts(true);
        // The third element is the logged-out flag, which is false for a signed-in refresh.
        assertEquals(false, ok("feed")[2]);
        // Section 1 starts with the friends promo, whose id is built from ann's id, followed by
        // ann's own secret. Bob's secret goes to section 2.
        assertEquals("friends-" + ann.id, ((Promo) SecretCache.getItemAt(1, 0)).id);
        assertEquals(mine.id, ((SecretPost) SecretCache.getItemAt(1, 1)).id);
        assertEquals(other.id, ((SecretPost) SecretCache.getItemAt(2, 0)).id);
    }

    @Test
    public void loggedOutFeedFillsTheThirdSection() { // 1, e_logged_out
        ApiServer.Secret s = secret(bob);
        controller.refreshLoggedOutFeed();
        // A logged-out refresh reports the flag as true and fills section 3.
        assertEquals(true, ok("feed")[2]);
        assertEquals(s.id, ((SecretPost) SecretCache.getItemAt(3, 0)).id);
    }

    @Test
    public void anExpiredSessionSignsOutAndFailsTheFeed() { // 1, 401
        signUp();
        // A fresh CnConfig, so the failure recorded in lastStreamFailure comes from this refresh.
        CnConfig.instance = new CnConfig(app);
        // Dropping every server session makes the next request fail with 401.
        server.sessions.clear();
        controller.refreshPosts(false);
        assertEquals(401, reply()[1]);
        assertFalse(accounts().isLoggedIn());
        assertTrue(CnConfig.instance.lastStreamFailure > 0);
    }

    @Test
    public void continuationAppendsTheNextPage() { // 8
        signUp();
        // These are 41 secrets, one more than the first page of 40 that the assertion below
        // expects.
        for (int i = 0; i < 41; i++) {
            secret(bob);
        }
        controller.refreshPosts(false);
        ok("feed");
        assertEquals(40, SecretCache.getSectionSize(2));
        controller.fetchContinuation(2);
        ok("continuation");
        // Secret ids run from t1000 up to t1040. The first page leaves out t1000, and the
        // continuation appends it at index 40, after which no continuation remains.
        assertEquals("t1000", ((SecretPost) SecretCache.getItemAt(2, 40)).id);
        assertFalse(controller.hasContinuation(2));
    }

    @Test
    public void likeAndUnlike() { // 3, 4
        signUp();
        ApiServer.Secret s = secret(bob);
        controller.lovePost(post(s.id));
        // Like and unlike produce no reply that this test records, so it waits on the server's
        // like set instead.
        AppHost.await(() -> s.likes.contains(ann.id));
        controller.unlovePost(post(s.id));
        AppHost.await(s.likes::isEmpty);
    }

    @Test
    public void commentIsLikedUnlikedAndDeleted() { // 5, 6, 7
        signUp();
        ApiServer.Secret s = secret(ann);
        ApiServer.Comment m = comment(s, bob);
        // cached refreshes the feed, so the post and its comment are the objects SecretCache
        // holds.
        SecretPost p = cached(s);
        SecretComment sc = p.comments.get(0);
        controller.likeComment(s.id, sc);
        // The cached comment's liked flag changes at once, before the reply arrives; the server's
        // like set is checked only after ok.
        assertTrue(sc.liked);
        ok("likeComment");
        assertEquals(Set.of(ann.id), m.likes);
        controller.unlikeComment(s.id, sc);
        assertFalse(sc.liked);
        ok("unlikeComment");
        assertTrue(m.likes.isEmpty());
        controller.removeComment(s.id, sc);
        // The comment leaves the cached post before the reply; the server drops it only
        // afterwards.
        assertTrue(p.comments.isEmpty());
        ok("removeComment");
        assertTrue(s.comments.isEmpty());
    }

    @Test
    public void commentIsStoredCachedAndNotifiesTheAuthor() { // 9
        signUp();
        ApiServer.Secret s = secret(bob);
        SecretPost p = cached(s);
        controller.commentOnPost(p, "hi");
        assertEquals("hi", ((SecretComment) ok("comment")[2]).comment);
        assertEquals("hi", p.comments.get(0).comment);
        assertEquals("hi", s.comments.get(0).message);
        // The server gives bob, the post's author, one notification for the comment.
        assertEquals(1, bob.notifications.size());
    }

    @Test
    public void publishedSecretIsPendingThenStored() { // 10
        signUp();
        PendingSecretPost p = new PendingSecretPost();
        p.clientId = "cl1";
        p.message = "hello";
        // The post is in section 1 as pending as soon as publishSecret returns, before the server
        // has stored it.
        controller.publishSecret(p, 1);
        assertSame(p, SecretCache.getItemAt(1, 0));
        Object[] r = ok("publish");
        assertEquals("hello", ((PendingSecretPost) r[2]).message);
        // The fourth element is the invite flag passed to onPublishPostResponse, which is true
        // here.
        assertEquals(true, r[3]);
        ApiServer.Secret s = server.secrets.values().iterator().next();
        // The server stored exactly the client id, the message and ann as the author.
        assertEquals("cl1 hello " + ann.id, s.clientId + " " + s.message + " " + s.authorId);

        // an image that can't be read fails the post, which is kept as pending
        int[] pending = {0};
        // The count starts at zero because this listener is added only now. It reaches 2 for the
        // second publish: once when it is added as pending, and once when it is kept as pending
        // after the failure.
        SecretCache.addListener(new SecretCacheUpdatesListener() {
            @Override
            public void onPendingPostAdded() {
                pending[0]++;
            }
        });
        p.clientId = "cl2";
        p.setImageSelected(true);
        // A file under the app's files directory that is never written, so reading the image
        // fails.
        p.setPendingUri(Uri.fromFile(new File(app.getFilesDir(), "gone.jpg")));
        controller.publishSecret(p, 1);
        AppHost.await(() -> pending[0] == 2);
        // The server still holds only the first secret.
        assertEquals(1, server.secrets.size());
    }

    @Test
    public void notificationsAreFetchedAndMarkedRead() { // 11, 19
        signUp();
        ApiServer.Notification n = new ApiServer.Notification();
        n.secretId = secret(ann).id;
        ann.notifications.add(n);
        controller.pullNotifications();
        // The notifications reply carries the fetched list as its third element.
        List<?> list = (List<?>) ok("notifications")[2];
        assertEquals(n.secretId, ((ClientNotification) list.get(0)).secret.id);
        assertEquals(1, SecretCache.getNotifications().size());
        controller.markNotificationsRead();
        // The cached notification is marked read at once; the server's flag is set only after the
        // reply.
        assertTrue(SecretCache.notifications.get(0).isRead);
        ok("markNotificationsRead");
        assertTrue(n.read);
    }

    @Test
    public void openReturnsTheSecretAndMarksItRead() { // 12
        signUp();
        ApiServer.Secret s = secret(bob);
        // Code 12 opens the secret. Its reply carries the post, and the server records a read time
        // for ann.
        controller.updateReadState(s.id, true, 2, 2);
        assertEquals(s.id, ((SecretPost) ok("markRead")[2]).id);
        assertTrue(ann.readTimes.containsKey(s.id));
    }

    @Test
    public void clearCacheEmptiesTheFeeds() { // 13
        signUp();
        cached(secret(bob));
        controller.clearCache();
        // No listener hears code 13's reply, so the test waits for AppController's log line before
        // checking the sections.
        handled(13);
        assertEquals(0, SecretCache.getSectionSize(1) + SecretCache.getSectionSize(2));
    }

    @Test
    public void authStoresTheCurrentUser() { // 14
        signUp();
        // With the stored user removed, the user id asserted below is the one that request 14
        // stores.
        app.getSharedPreferences("sly_account", 0).edit().remove("user").commit();
        controller.sendRequest(14, new Bundle());
        handled(14);
        assertEquals(ann.id, accounts().getUserId());
    }

    @Test
    public void localStoreSavesAndRemovesPostsAndPromos() { // 2, 15, 18, 25
        Promo promo = new Promo();
        promo.id = "p";
        Bundle b = new Bundle();
        // Code 2 stores the posts and promos in the bundle locally under group 3; the test waits
        // until the posts and promos tables show them.
        b.putInt("e_group", 3);
        b.putParcelableArrayList("e_posts", new ArrayList<>(List.of(post("a"), post("b"))));
        b.putParcelableArrayList("e_promos", new ArrayList<>(List.of(promo)));
        controller.sendRequest(2, b);
        AppHost.await(() -> rows("posts") == 2 && rows("promos") == 1);
        // Code 18 removes post a, dismissPostNotification sends 25 to remove post b, and code 15
        // removes the promo, which leaves both tables empty.
        controller.sendRequest(18, bundle("e_post_id", "a"));
        handled(18);
        controller.dismissPostNotification("b");
        handled(25);
        controller.sendRequest(15, bundle("e_promo_id", "p"));
        handled(15);
        assertEquals(0, rows("posts") + rows("promos"));
    }

    @Test
    public void tickleRegistersThePushTokenAndUnreadCount() { // 16
        signUp();
        // One server notification gives an unread count of 1, which the tickle stores in
        // preferences.
        ann.notifications.add(new ApiServer.Notification());
        controller.registerDevice("gcm1", null, "inst");
        ok("registerDevice");
        assertEquals("gcm1", ann.gcmToken);
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app)
                .getInt("pref_notif_unread_count_server", 0));
    }

    @Test
    public void commentIsReported() { // 17
        signUp();
        ApiServer.Comment m = comment(secret(bob), bob);
        controller.reportComment(sc(m));
        ok("reportComment");
        // The report is recorded under ann's id.
        assertEquals(List.of(ann.id), m.reports);
    }

    @Test
    public void queuedReadsAreSentAndThenForgotten() throws Exception { // 20
        signUp();
        ApiServer.Secret s = secret(bob);
        controller.queueReadPost(s.id);
        controller.syncReadPosts();
        AppHost.await(() -> ann.readTimes.containsKey(s.id));
        // pendingReadPostIds is private, so reflection reads it to wait for the queue to empty
        // after the sync.
        Field f = AppController.class.getDeclaredField("pendingReadPostIds");
        f.setAccessible(true);
        AppHost.await(((Set<?>) f.get(controller))::isEmpty);
    }

    @Test
    public void secretIsDeleted() { // 21
        signUp();
        ApiServer.Secret s = secret(ann);
        controller.deleteSecret(s.id);
        // The reply's third element is the id of the deleted secret.
        assertEquals(s.id, ok("deleteSecret")[2]);
        assertFalse(server.secrets.containsKey(s.id));
    }

    @Test
    public void promoIsReloadedAndDismissed() { // 23, 22
        signUp();
        Promo p = new Promo();
        // The id takes the same friends-<user id> form as the friends promo in the feed test.
        p.id = "friends-" + ann.id;
        p.arguments.contentId = "friends";
        controller.reloadPromo(p);
        assertEquals(3, ((Promo) ok("reloadPromo")[2]).arguments.countDenominator);
        controller.dismissPromo(p);
        AppHost.await(() -> ann.dismissedPromos.contains(p.id));
    }

    @Test
    public void authorsOfASecretAndOfACommentAreBlocked() { // 34, 24
        signUp();
        controller.blockPostAuthor(secret(bob).id);
        ok("blockPostAuthor");
        assertEquals(Set.of(bob.id), ann.blocked);
        // Cleared between the two blocks, so the second assertion sees only the block of the
        // comment's author.
        ann.blocked.clear();
        // The comment is on ann's own secret but written by bob, so blocking its author blocks
        // bob.
        controller.blockCommentAuthor(sc(comment(secret(ann), bob)));
        ok("blockCommentAuthor");
        assertEquals(Set.of(bob.id), ann.blocked);
    }

    @Test
    public void secretIsReportedWithReason() { // 33
        signUp();
        ApiServer.Secret s = secret(bob);
        controller.reportPostWithReason(s.id, "spam");
        ok("reportReason");
        // Reports are stored as the user id, a colon and a space, then the reason.
        assertEquals(List.of(ann.id + ": spam"), s.reports);
    }

    @Test
    public void secretIsDismissed() { // 32
        signUp();
        ApiServer.Secret s = secret(bob);
        controller.dismissPost(post(s.id));
        AppHost.await(() -> ann.dismissed.contains(s.id));
    }

    @Test
    public void subscribeAndUnsubscribe() { // 35, 36
        signUp();
        ApiServer.Secret s = secret(bob);
        controller.subscribeToPost(s.id);
        ok("subscribeToPost");
        assertEquals(Set.of(ann.id), s.subscribers);
        controller.unsubscribeFromPost(s.id);
        ok("unsubscribeFromPost");
        assertTrue(s.subscribers.isEmpty());
    }

    @Test
    public void allFriendsAreUnlinked() { // 26
        signUp();
        ann.friends.add(bob.id);
        bob.friends.add(ann.id);
        controller.unlinkAll();
        // The reply carries 1, the number of friends unlinked, and both users lose the link.
        assertEquals(1, ok("unlinkAll")[2]);
        assertTrue(ann.friends.isEmpty() && bob.friends.isEmpty());
    }

    @Test
    public void logoutWipesLocalState() { // 27
        signUp();
        cached(secret(bob));
        // Logout ends every server session and signs the account out locally. The feed cache
        // empties afterwards, which the test waits for.
        controller.logout("gcm1");
        ok("logout");
        assertTrue(server.sessions.isEmpty());
        assertFalse(accounts().isLoggedIn());
        AppHost.await(() -> SecretCache.getSectionSize(2) == 0);
    }

    @Test
    public void contactsLinkFriendsAndReportTheirCount() { // 43, 28, 29
        signUp();
        // Reset so that the wait below sees only the count that the contact sync sets.
        Constants.numFriends = 0;
        // Registers a contacts provider whose query returns one email row holding bob's address,
        // so the upload matches bob.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                // In each data row, data1 holds the value for that row's mimetype, here an email
                // address.
                MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "mimetype", "data1"});
                cursor.addRow(new Object[] {1, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, bob.email});
                return cursor;
            }

            @Override
            public String getType(Uri u) {
                return null;
            }

            @Override
            public Uri insert(Uri u, ContentValues v) {
                return null;
            }

            @Override
            public int delete(Uri u, String s, String[] a) {
                return 0;
            }

            @Override
            public int update(Uri u, ContentValues v, String s, String[] a) {
                return 0;
            }
        });
        controller.connectContacts();
        ok("connectContacts");
        assertEquals(Set.of(bob.id), ann.friends);
        AppHost.await(() -> Constants.numFriends == 1);
        // Code 28 returns an upload status id that the server maps to ann. Code 29 with that id
        // reports the friend count.
        controller.sendRequest(28, new Bundle());
        String statusId = (String) ok("status")[2];
        assertEquals(ann.id, server.contactUploads.get(statusId));
        controller.sendRequest(29, bundle("e_status_id", statusId));
        Object[] r = ok("friendCount");
        // The third element is complete and ready together; the fourth is the friend count.
        assertEquals(true, r[2]);
        assertEquals(1, r[3]);
    }

    @Test
    public void connectingWithoutContactsSendsNothingAndReplies() { // 43, no contacts
        signUp();
        // No contacts provider is registered here, so there are no contacts. The reply still
        // arrives, but nothing reaches the server.
        controller.connectContacts();
        assertEquals("connectContacts", reply()[0]);
        assertTrue(server.contactUploads.isEmpty());
    }

    @Test
    public void phoneAndEmailAreAddedAndVerificationsResent() { // 41, 42, 30, 31
        signUp();
        controller.requestPhoneVerification("+8613800000000");
        ok("verification");
        controller.requestEmailVerification("ann@z.com");
        ok("verification");
        // Each resend's first argument comes back in its reply. Phone and email are each sent
        // twice, once on request and once on resend.
        controller.resendPhoneVerification("a", null);
        assertEquals("a", ok("resendPhoneVerification")[2]);
        controller.resendEmailVerification("b", null);
        assertEquals("b", ok("resendEmailVerification")[2]);
        assertEquals("+8613800000000 ann@z.com 2 2",
                ann.phone + " " + ann.email + " " + ann.phoneSends + " " + ann.emailSends);
    }

    @Test
    public void signUpLogInAndPasswordReset() { // 37, 38, 39
        signUp();
        assertTrue(accounts().isLoggedIn());
        // Removing the account only locally leaves the server session in place, so logging in
        // again makes a second session.
        accounts().removeAccount();
        controller.logIn("ann@x.com", "pw", null, "zh", "CN");
        // The third element is the unrecognized flag, which is false for a known user.
        assertEquals(false, ok("login")[2]);
        assertTrue(accounts().isLoggedIn());
        assertEquals(2, server.sessions.size());
        controller.sendEmailCode("ann@x.com");
        ok("emailCode");
        assertEquals(1, ann.passwordResets);
    }

    @Test
    public void wrongPasswordFailsTheLogIn() { // 38, failure reply
        signUp();
        accounts().removeAccount();
        controller.logIn("ann@x.com", "no", null, "zh", "CN");
        // The wrong password gets a 403 reply and leaves the account signed out.
        assertEquals(403, reply()[1]);
        assertFalse(accounts().isLoggedIn());
    }

    @Test
    public void facebookSignInSignsInTheLinkedUser() { // 40
        // Code 40 signs in with a Facebook token and user without an earlier sign-up. The reply
        // echoes the source, and the signed-in server user carries that fbId.
        Bundle b = bundle("e_token", "fbtoken");
        b.putString("e_user", "fb7");
        b.putString("e_source", "menu");
        controller.sendRequest(40, b);
        assertEquals("menu", ok("facebookLogin")[2]);
        assertEquals("fb7", server.users.get(accounts().getUserId()).fbId);
        assertTrue(accounts().isLoggedIn());
    }

    @Test
    public void answerCountsThePollVote() { // 44
        signUp();
        ApiServer.Secret s = secret(bob);
        // pollType is set before caching, so the cached post carries poll results.
        s.pollType = 1;
        PollResult yes = cached(s).secretPoll.pollResultGroups.get(0).pollResults.get(0);
        controller.answerPoll("yes", s.id);
        // The count changes locally before the server reply, whose vote is awaited below.
        assertEquals(1, yes.count); // counted at once, before the server answers
        AppHost.await(() -> "yes".equals(s.votes.get(ann.id)));
    }

    @Test
    public void phoneNumberInTheTextPreventsPosting() { // 45
        PendingSecretPost p = new PendingSecretPost();
        p.message = "call 1234567";
        // The message holds a run of digits, and no sign-up is needed. The reply sets prevent to
        // true with the warning "phone-number".
        controller.checkPostWarning(p);
        Object[] r = ok("postWarning");
        assertEquals(true, r[2]);
        assertEquals("phone-number", r[3]);
    }

    @Test
    public void imageSearchFillsTheCacheWithServedImages() { // 46
        controller.searchImages("sea", null);
        ok("imageSearch");
        // The search fills SecretCache with three images, each served under the API base URL's
        // /img/ path.
        assertEquals(3, SecretCache.images.size());
        assertTrue(SecretCache.images.get(0).imageUrl.startsWith(SecretSoul.getApiBaseUrl() + "/img/"));
    }

    private void signUp() {
        // Waits for the signUp reply, so later ok calls start with the test's own replies, then
        // looks ann up by the account's user id.
        controller.signUp("ann@x.com", null, "pw", null, "zh", "CN");
        ok("signUp");
        ann = server.users.get(accounts().getUserId());
    }

    private SlyAccountManager accounts() {
        return SlyAccountManager.getInstance(app);
    }

    private ApiServer.Secret secret(ApiServer.User author) {
        ApiServer.Secret s = new ApiServer.Secret();
        // seq is 1000 plus the number of secrets already stored, so successive calls give t1000,
        // t1001 and so on.
        s.seq = 1000 + server.secrets.size();
        s.id = "t" + s.seq;
        s.authorId = author.id;
        s.message = "m";
        server.secrets.put(s.id, s);
        return s;
    }

    private static ApiServer.Comment comment(ApiServer.Secret s, ApiServer.User author) {
        ApiServer.Comment m = new ApiServer.Comment();
        // The comment id is "k" followed by the secret id, so it is derived from the secret it
        // belongs to.
        m.id = "k" + s.id;
        m.secretId = s.id;
        m.authorId = author.id;
        m.message = "c";
        s.comments.add(m);
        return m;
    }

    /** Refreshes the feeds and returns the secret as SecretCache then holds it. */
    private SecretPost cached(ApiServer.Secret s) {
        // Consuming the feed reply here keeps the tests' later ok calls lined up with their own
        // replies.
        controller.refreshPosts(false);
        ok("feed");
        return (SecretPost) SecretCache.getCachedItem(s.id);
    }

    private static SecretPost post(String id) {
        SecretPost p = new SecretPost();
        p.id = id;
        return p;
    }

    private static SecretComment sc(ApiServer.Comment m) {
        SecretComment sc = new SecretComment();
        // Only the secret and comment ids are set, which is enough for the requests that take this
        // comment.
        sc.secretId = m.secretId;
        sc.commentId = m.id;
        return sc;
    }

    private static Bundle bundle(String key, String value) {
        Bundle b = new Bundle();
        b.putString(key, value);
        return b;
    }

    private long rows(String table) {
        return DatabaseUtils.queryNumEntries(SlyDatabaseHelper.getInstance(app).getReadableDatabase(), table);
    }

    /** Waits until AppController is handed the reply to the code, which no listener hears. */
    private static void handled(int code) {
        // Polls the captured log under the AppController tag for the message "Handling response
        // for " followed by the code.
        AppHost.await(() -> ShadowLog.getLogsForTag("AppController").stream()
                .anyMatch(l -> l.msg.equals("Handling response for " + code)));
    }

    private Object[] reply() {
        // Waits for at least one reply, then removes and returns the oldest, so each call consumes
        // exactly one.
        AppHost.await(() -> !got.isEmpty());
        return got.remove(0);
    }

    /** The next reply, which must be the named callback with status 200. */
    private Object[] ok(String name) {
        Object[] r = reply();
        // Name and status are compared as one string, for example "feed 200", so a failure message
        // shows both.
        assertEquals(name + " 200", r[0] + " " + r[1]);
        return r;
    }

    /** Records each callback as {name, status, what it was handed}. */
    private class Rec extends AppSessionListener {
        private void rec(Object... a) {
            got.add(a);
        }

        @Override
        public void onFeedResponse(int s, String r, boolean b, boolean f, boolean out, long e) {
            // Only the status and the logged-out flag are recorded; the other arguments go
            // unchecked.
            rec("feed", s, out);
        }

        @Override
        public void onContinuationResponse(int s, String r) {
            rec("continuation", s);
        }

        @Override
        public void onUnlinkAllResponse(int s, int n) {
            rec("unlinkAll", s, n);
        }

        @Override
        public void onCommentOnPostResponse(int s, String r, SecretComment m, SecretPost p, String t, String b) {
            // Keeps the comment object so the test can read the text the server returned.
            rec("comment", s, m);
        }

        @Override
        public void onLikeCommentResponse(int s, String r, SecretComment m) {
            rec("likeComment", s);
        }

        @Override
        public void onUnlikeCommentResponse(int s, String r, SecretComment m) {
            rec("unlikeComment", s);
        }

        @Override
        public void onRemoveCommentResponse(int s, String r) {
            rec("removeComment", s);
        }

        @Override
        public void onPublishPostResponse(int s, String r, PendingSecretPost p, boolean invite, boolean rate,
                RateAppCopy copy) {
            rec("publish", s, p, invite);
        }

        @Override
        public void onReloadPromoResponse(int s, String r, Promo p) {
            rec("reloadPromo", s, p);
        }

        @Override
        public void onReportCommentResponse(int s) {
            rec("reportComment", s);
        }

        @Override
        public void onBlockPostAuthorResponse(int s, String r) {
            rec("blockPostAuthor", s);
        }

        @Override
        public void onReportPostReasonResponse(int s, String r) {
            rec("reportReason", s);
        }

        @Override
        public void onUnsubscribeFromPostResponse(int s, String r) {
            rec("unsubscribeFromPost", s);
        }

        @Override
        public void onSubscribeToPostResponse(int s, String r) {
            rec("subscribeToPost", s);
        }

        @Override
        public void onBlockCommentAuthorResponse(int s) {
            rec("blockCommentAuthor", s);
        }

        @Override
        public void onNotificationsResponse(int s, String r, ArrayList<ClientNotification> n) {
            rec("notifications", s, n);
        }

        @Override
        public void onMarkReadResponse(int s, String r, SecretPost p, String id) {
            rec("markRead", s, p);
        }

        @Override
        public void onMarkNotificationsReadResponse(int s, String r) {
            rec("markNotificationsRead", s);
        }

        @Override
        public void onRegisterDeviceResponse(int s, Popup p) {
            rec("registerDevice", s);
        }

        @Override
        public void onDeleteSecretResponse(int s, String r, String id) {
            rec("deleteSecret", s, id);
        }

        @Override
        public void onResendPhoneVerificationResponse(int s, String a, Promo p) {
            rec("resendPhoneVerification", s, a);
        }

        @Override
        public void onSignUpResponse(int s, String r) {
            rec("signUp", s);
        }

        @Override
        public void onLogoutResponse(int s) {
            rec("logout", s);
        }

        @Override
        public void onStatusResponse(int s, String id) {
            rec("status", s, id);
        }

        @Override
        public void onFriendCountResponse(int s, boolean complete, boolean ready, int n) {
            // Complete and ready are folded into one flag, which is true only when both are true.
            rec("friendCount", s, complete && ready, n);
        }

        @Override
        public void onVerificationRequestResponse(int s, String r) {
            rec("verification", s);
        }

        @Override
        public void onResendEmailVerificationResponse(int s, String a, Promo p) {
            rec("resendEmailVerification", s, a);
        }

        @Override
        public void onConnectContactsResponse(int s, String r) {
            rec("connectContacts", s);
        }

        @Override
        public void onLoginResponse(int s, String r, boolean unrecognized) {
            rec("login", s, unrecognized);
        }

        @Override
        public void onEmailCodeResponse(int s) {
            rec("emailCode", s);
        }

        @Override
        public void onFacebookLoginResponse(int s, String r, boolean unrecognized, String phone, String source) {
            rec("facebookLogin", s, source);
        }

        @Override
        public void onPostWarningResponse(int s, String r, String t, String m, boolean prevent, String p,
                String cancel, String warning) {
            rec("postWarning", s, prevent, warning);
        }

        @Override
        public void onImageSearchResponse(int s, String r) {
            rec("imageSearch", s);
        }
    }
}
