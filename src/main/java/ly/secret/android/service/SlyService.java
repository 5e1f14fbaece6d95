/*
 * Runs the app's server and local-database actions off the main thread and reports each result
 * back to the caller. Actions arrive either as started intents, whose action string maps to a code
 * through actionCodes, or as messages from bound clients through the Messenger that onBind
 * returns. Both routes become ExecutionRunnables on the cached thread pool, and these call
 * executeAction. executeAction switches on the code, reads its inputs from the extras bundle and,
 * for network calls, writes results back into that same bundle, because that bundle is what the
 * reply carries. Cache updates are posted to the main looper, and onActionComplete stops the
 * service once every started request has replied.
 */
package ly.secret.android.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ly.secret.android.Constants;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.api.SecretClientInterface;
import ly.secret.android.api.SecretService;
import ly.secret.android.api.SecretService.AddEmailResponse;
import ly.secret.android.api.SecretService.AddPhoneNumberResponse;
import ly.secret.android.api.SecretService.AnswerResponse;
import ly.secret.android.api.SecretService.AuthResponse;
import ly.secret.android.api.SecretService.BlockAuthorResponse;
import ly.secret.android.api.SecretService.CommentResponse;
import ly.secret.android.api.SecretService.ConnectContactsResponse;
import ly.secret.android.api.SecretService.DeleteCommentResponse;
import ly.secret.android.api.SecretService.DeleteResponse;
import ly.secret.android.api.SecretService.DismissResponse;
import ly.secret.android.api.SecretService.FbLoginResponse;
import ly.secret.android.api.SecretService.FeedRequest;
import ly.secret.android.api.SecretService.FeedResponse;
import ly.secret.android.api.SecretService.ImageSearchResponse;
import ly.secret.android.api.SecretService.LikeCommentResponse;
import ly.secret.android.api.SecretService.LikeResponse;
import ly.secret.android.api.SecretService.LoginResponse;
import ly.secret.android.api.SecretService.LogoutResponse;
import ly.secret.android.api.SecretService.MarkNotificationsReadResponse;
import ly.secret.android.api.SecretService.MarkReadResponse;
import ly.secret.android.api.SecretService.MultiFeedRequest;
import ly.secret.android.api.SecretService.MultiFeedResponse;
import ly.secret.android.api.SecretService.NotificationsResponse;
import ly.secret.android.api.SecretService.OpaqueContact;
import ly.secret.android.api.SecretService.OpenResponse;
import ly.secret.android.api.SecretService.Overlay;
import ly.secret.android.api.SecretService.PostResponse;
import ly.secret.android.api.SecretService.PostWarningResponse;
import ly.secret.android.api.SecretService.ReloadPromoResponse;
import ly.secret.android.api.SecretService.ReportCommentResponse;
import ly.secret.android.api.SecretService.ReportContentResponse;
import ly.secret.android.api.SecretService.RequestPasswordChangeResponse;
import ly.secret.android.api.SecretService.ResendEmailVerificationResponse;
import ly.secret.android.api.SecretService.ResendPhoneVerificationResponse;
import ly.secret.android.api.SecretService.SignupResponse;
import ly.secret.android.api.SecretService.SlyResponse;
import ly.secret.android.api.SecretService.StreamReadyResponse;
import ly.secret.android.api.SecretService.SubscribeResponse;
import ly.secret.android.api.SecretService.TickleResponse;
import ly.secret.android.api.SecretService.UnlikeCommentResponse;
import ly.secret.android.api.SecretService.UnlikeResponse;
import ly.secret.android.api.SecretService.UnlinkAllResponse;
import ly.secret.android.api.SecretService.UnsubscribeResponse;
import ly.secret.android.china.CnConfig;
import ly.secret.android.model.ClientLocation;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.Promo;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.model.SecretUser;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.provider.SlyDatabaseHelper;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.MixPanel;
import ly.secret.android.utils.S;
import ly.secret.android.utils.SLYPhoneUtil;
import ly.secret.android.utils.Util;

public class SlyService extends Service {

    /**
     * Created in onCreate as a cached pool, so concurrent actions each get a thread and idle
     * threads are reused. It is null until onCreate has run.
     */
    ExecutorService executor;

    /**
     * Maps intent action strings to the codes executeAction switches on. onStartCommand logs and
     * ignores any action that has no entry.
     */
    private static final HashMap<String, Integer> actionCodes = new HashMap<String, Integer>();

    /**
     * Maps each start id to a done flag. onStartCommand adds an entry as false and
     * onActionComplete sets it true. In the shown paths both run on the main thread, so the map is
     * not touched from pool threads.
     */
    private HashMap<Integer, Boolean> pendingActions = new HashMap<Integer, Boolean>();

    /**
     * Reassigned from soul at the start of every executeAction, so each action uses the client
     * SecretSoul holds at that moment.
     */
    SecretClientInterface client;

    private SecretSoul soul;

    /**
     * Bound to the main looper. ExecutionRunnable posts replies here, so responders and reply
     * messengers are invoked on the main thread.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Its handler is created while the service is constructed on the main thread. Incoming client
     * messages are therefore handled there and then moved to the pool.
     */
    private final Messenger messenger = new Messenger(new SlyService$SlyServiceHandler(this));

    /**
     * Also bound to the main looper; actions post their SecretCache updates here. Because it
     * shares that looper with mainHandler, a cache update posted before a reply runs before that
     * reply.
     */
    Handler postHandler = new Handler(Looper.getMainLooper());

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients get the Messenger's binder. Messages they send reach SlyServiceHandler and
        // carry their own replyTo.
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // getExtras returns null for an intent without extras. Such an intent is rejected below
        // only when its action is known.
        Bundle extras = intent.getExtras();
        // A caller that wants an in-process reply puts a SlyServiceCallback under "e_callback".
        // Without it, responder stays null.
        SlyServiceCallback callback = intent.getParcelableExtra("e_callback");
        SlyServiceResponder responder = null;
        if (callback != null) {
            responder = callback.getResponder();
        }
        // The intent's action string selects the code. An action with no actionCodes entry yields
        // null and is only logged, so no work runs and no pending entry is added.
        Integer intCode = actionCodes.get(intent.getAction());
        if (intCode == null) {
            Log.i("SlyService", "Unknown action: " + intent.getAction());
        }
        else {
            if (extras != null) {
                // The pending entry is put after the runnable is queued. This is still in time,
                // because the completion is posted to the main thread and cannot run until
                // onStartCommand returns.
                executor.execute(new SlyService$ExecutionRunnable(this, startId, intCode, extras,
                        responder, null));
                pendingActions.put(startId, false);
            }
            else {
                // A known action without extras fails here instead of running with a null bundle.
                throw new IllegalArgumentException("Intent must contain extras: " + intent);
            }
        }

        /*
        * START_NOT_STICKY: an intent whose process is killed before it
        * completed is not delivered again.
        */
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Sets up what executeAction needs: the pool and the SecretSoul that supplies the API
        // client.
        executor = Executors.newCachedThreadPool();
        soul = SecretSoul.getInstance(getApplicationContext());
        client = soul.getClient();
    }


    /*
    ** Feed Requests for Stream
    *
    * */
    private SecretService.FeedRequest buildFeedRequest(boolean pull_to_refresh, String token) {
        // Builds a feed request from the pull-to-refresh flag and the device's location setting. A
        // null or empty token leaves ContinuationToken unset, so "" and null both send no token.
        SecretService.FeedRequest feedRequest = new SecretService.FeedRequest(this);
        feedRequest.PullToRefresh = pull_to_refresh;
        feedRequest.HasLocationEnabled = Util.isLocationEnabled(this);
        if (!TextUtils.isEmpty(token)) {
            feedRequest.ContinuationToken = token;
        }
        return feedRequest;
    }

    /**
     * Combines two untyped feed requests, one as explore and one as friends. Each has its own
     * continuation token, and both share the pull-to-refresh flag.
     */
    private SecretService.MultiFeedRequest buildMultiFeedRequest(boolean pull_to_refresh,
            String explore_cont_token, String friends_cont_token) {
        SecretService.MultiFeedRequest request = new SecretService.MultiFeedRequest(this);
        request.setExplore(buildFeedRequest(pull_to_refresh, explore_cont_token));
        request.setFriends(buildFeedRequest(pull_to_refresh, friends_cont_token));
        return request;
    }

    /**
     * Same as buildFeedRequest, but with Type set to the explore stream. Case 8 uses it for
     * paging.
     */
    private SecretService.FeedRequest buildExploreFeedRequest(boolean pull_to_refresh, String token) {
        SecretService.FeedRequest feedRequest = buildFeedRequest(pull_to_refresh, token);
        feedRequest.Type = SecretService.FeedRequest.STREAM_TYPE_EXPLORE;
        return feedRequest;
    }

    /**
     * Friends counterpart of buildExploreFeedRequest. In the shown code, only case 8 uses it.
     */
    private SecretService.FeedRequest buildFriendsFeedRequest(boolean pull_to_refresh, String token) {
        SecretService.FeedRequest feedRequest = buildFeedRequest(pull_to_refresh, token);
        feedRequest.Type = SecretService.FeedRequest.STREAM_TYPE_FRIENDS;
        return feedRequest;
    }

    /**
     * Runs on a pool thread and dispatches on intCode. The local cases (2, 13, 15, 18, 25, and 43
     * when there are no contacts) call listener.onComplete themselves before returning. Every
     * other handled case gives extras and the listener to a SlyCallback and returns at once,
     * leaving the reply to that callback. onSuccess bodies write their results into extras because
     * ExecutionRunnable sends that bundle back to the caller.
     */
    void executeAction(final int intCode, final Bundle extras, final SlyService$OnCompleteListener listener) {
        // Fetched again for each action instead of relying on the value from onCreate, so a client
        // replaced in SecretSoul is picked up.
        client = soul.getClient();
        final SlyDatabaseHelper dbHelper = SlyDatabaseHelper.getInstance(this);
        final MixPanel mixPanel = MixPanel.getInstance(this);
        Log.d("SlyService", "Executing action code " + intCode);

        switch (intCode) {
            case 1: { // stream
                // Both flags default to false, so an intent without them takes the logged-in path.
                final boolean pull_to_refresh = extras.getBoolean("e_pull_to_refresh");
                final boolean is_logged_out = extras.getBoolean("e_logged_out", false);
                // Logged-in users get the combined friends and explore request. Logged-out users
                // get a single untyped stream request.
                if (!is_logged_out) {
                    // Both tokens are null, so neither feed carries a continuation token. The
                    // tokens the server returns are saved into extras below for case 8 to page
                    // with.
                    client.multiStream(buildMultiFeedRequest(pull_to_refresh, null, null),
                            new SlyCallback<SecretService.MultiFeedResponse>(extras, listener) {
                                @Override
                                public void onSuccess(SecretService.SlyResponse body,
                                        Response response) {
                                    // The response arrives as the generic SlyResponse and is cast
                                    // to the multi-feed type this call returns.
                                    final SecretService.MultiFeedResponse multiFeed = (SecretService.MultiFeedResponse) body;
                                    SharedPreferences prefs = PreferenceManager
                                            .getDefaultSharedPreferences(SlyService.this);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // Overlay state is stored per feed in the default
                                    // SharedPreferences. When a feed has no overlay, its type is
                                    // set to null and its retry to 0, so a previous overlay does
                                    // not carry over.
                                    if (multiFeed.Friends != null && multiFeed.Friends.overlay != null) {
                                        SecretService.Overlay friendOverlay = multiFeed.Friends.overlay;
                                        Log.d("SlyService", "Received this overlay for friends: "
                                                + friendOverlay.getType());
                                        editor.putString("prev_overlay_friend",
                                                friendOverlay.getType());
                                        editor.putLong("prev_overlay_friend_retry",
                                                friendOverlay.getRequestDelaySeconds());
                                        // e_expiry written here is overwritten in the explore
                                        // branch below. When both feeds have an overlay, the reply
                                        // therefore holds explore's delay: for example, friends 60
                                        // and explore 30 give 30.
                                        extras.putLong("e_expiry",
                                                friendOverlay.getRequestDelaySeconds());
                                    }
                                    else {
                                        Log.d("SlyService", "Received no overlay for friends.");
                                        editor.putString("prev_overlay_friend",
                                                null);
                                        editor.putLong("prev_overlay_friend_retry", 0);
                                    }
                                    if (multiFeed.Explore != null && multiFeed.Explore.overlay != null) {
                                        SecretService.Overlay exploreOverlay = multiFeed.Explore.overlay;
                                        Log.d("SlyService", "Received this overlay for explore: "
                                                + exploreOverlay.getType());
                                        editor.putString("prev_overlay_explore",
                                                exploreOverlay.getType());
                                        editor.putLong("prev_overlay_explore_retry",
                                                exploreOverlay.getRequestDelaySeconds());
                                        extras.putLong("e_expiry",
                                                exploreOverlay.getRequestDelaySeconds());
                                    }
                                    else {
                                        editor.putString("prev_overlay_explore",
                                                null);
                                        editor.putLong("prev_overlay_explore_retry", 0);
                                    }
                                    // commit writes synchronously, so the preferences are stored
                                    // before the cache merge is posted and before onSuccess
                                    // returns.
                                    editor.commit();
                                    postHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The merge runs only when both feeds came back. If
                                            // either feed is null, neither section is updated,
                                            // although the token of the feed that is present is
                                            // still saved below.
                                            if (multiFeed.Friends != null && multiFeed.Explore != null) {
                                                // section 1 is the friends feed, section 2 the explore feed
                                                SecretCache.mergeFeed(1,
                                                        multiFeed.Friends.getPosts(),
                                                        multiFeed.Friends.promos);
                                                SecretCache.mergeFeed(2,
                                                        multiFeed.Explore.getPosts(),
                                                        multiFeed.Explore.promos);
                                            }
                                        }
                                    });
                                    Log.d("s", "posts merged!");
                                    // These are the token keys case 8 reads to request the next
                                    // page of explore or friends.
                                    if (multiFeed.Explore != null) {
                                        extras.putString("e_beyond_cont_token", multiFeed.Explore.continuationToken);
                                    }
                                    if (multiFeed.Friends != null) {
                                        extras.putString("e_friend_cont_token", multiFeed.Friends.continuationToken);
                                    }
                                }

                                @Override
                                public void onFailure(RetrofitError e) {
                                    // releaseCnConfig runs first, so CnConfig learns of the failed
                                    // stream before SlyCallback's shared failure handling.
                                    SlyService.this.releaseCnConfig();
                                    super.onFailure(e);
                                }
                            });
                } else {
                    // The logged-out path asks for a single untyped feed and merges it into
                    // section 3, which case 14 clears after authentication.
                    client.stream(buildFeedRequest(pull_to_refresh, null),
                            new SlyCallback<SecretService.FeedResponse>(extras, listener) {
                                @Override
                                public void onSuccess(SecretService.SlyResponse body,
                                        Response response) {
                                    final SecretService.FeedResponse feed = (SecretService.FeedResponse) body;

                                    postHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            SecretCache.mergeFeed(3, feed.getPosts(), feed.getPromos());
                                        }
                                    });
                                    // Set so that the reply tells the caller which kind of feed
                                    // was fetched.
                                    extras.putBoolean("e_logged_out", true);
                                    Log.d("s", "posts merged!");
                                }

                                @Override
                                public void onFailure(RetrofitError e) {
                                    SlyService.this.releaseCnConfig();
                                    super.onFailure(e);
                                }
                            });
                }

                break;
            }
            case 2: {
                Log.d("SlyService", "action_code_save_posts");

                // Saves posts and promos that the caller hands in straight to the database, on
                // this pool thread. e_older is passed as the flag that suppresses list updates.
                final int group = extras.getInt("e_group");
                boolean suppressListUpdates = extras.getBoolean("e_older");

                ArrayList<SecretPost> posts = extras
                        .getParcelableArrayList("e_posts");
                ArrayList<Promo> promos = extras
                        .getParcelableArrayList("e_promos");
                dbHelper.savePosts(group, posts, promos,suppressListUpdates);

                // There is no network call here, so the reply is triggered directly once the save
                // has returned.
                listener.onComplete(extras);

                break;
            }

            case 3: {
                Log.d("SlyService", "action_code_like");

                // A missing e_post leaves post null, and post.id then throws on the pool thread
                // before any request is sent.
                final SecretPost post = extras.getParcelable("e_post");

                client.like(post.id,
                        new SlyCallback<SecretService.LikeResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.LikeResponse) body, response);
                            }

                            void handle(SecretService.LikeResponse unusedLikeResponse,
                                    Response response) {
                            }

                            @Override
                            public void onFailure(RetrofitError e) {
                                super.onFailure(e);
                            }
                        });

                break;
            }

            case 4: {
                Log.d("SlyService", "action_code_unlike");

                // Same contract as case 3: e_post must be present. The reply carries only the
                // extras passed in.
                SecretPost post = extras.getParcelable("e_post");

                client.unlike(post.id,
                        new SlyCallback<SecretService.UnlikeResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.UnlikeResponse) body, response);
                            }

                            void handle(SecretService.UnlikeResponse unusedUnlikeResponse,
                                    Response response) {
                            }

                            @Override
                            public void onFailure(RetrofitError e) {
                                super.onFailure(e);
                            }
                        });

                break;
            }

            case 5: {
                Log.d("SlyService", "action_code_like_comment");

                // Comment actions address a comment by its secret id and comment id, both taken
                // from the e_comment parcelable, which must be present.
                SecretComment comment = extras.getParcelable("e_comment");

                client.like_comment(comment.secretId, comment.commentId,
                        new SlyCallback<SecretService.LikeCommentResponse>(extras,
                                listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.LikeCommentResponse) body,
                                        response);
                            }

                            void handle(
                                    SecretService.LikeCommentResponse unusedLikeResponse,
                                    Response response) {
                            }
                        });

                break;
            }

            case 6: {
                Log.d("SlyService", "action_code_unlike_comment");

                // Mirror of case 5, using the unlike endpoint.
                SecretComment comment = extras.getParcelable("e_comment");

                client.unlike_comment(comment.secretId, comment.commentId,
                        new SlyCallback<SecretService.UnlikeCommentResponse>(extras,
                                listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.UnlikeCommentResponse) body,
                                        response);
                            }

                            void handle(
                                    SecretService.UnlikeCommentResponse unusedUnlikeResponse,
                                    Response response) {
                            }
                        });

                break;
            }

            case 7: {
                Log.d("SlyService", "action_code_delete_comment");

                // Deletes the comment on the server only; no local cache or database entry is
                // changed in this case.
                SecretComment comment = extras.getParcelable("e_comment");

                client.delete_comment(comment.secretId, comment.commentId,
                        new SlyCallback<SecretService.DeleteCommentResponse>(extras,
                                listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.DeleteCommentResponse) body,
                                        response);
                            }

                            void handle(
                                    SecretService.DeleteCommentResponse unusedDeleteResponse,
                                    Response response) {
                            }

                            @Override
                            public void onFailure(RetrofitError e) {
                                super.onFailure(e);
                            }
                        });

                break;
            }

            case 8: {
                Log.d("SlyService", "action_code_pull_bottom_feed");
                // e_f_t picks the feed to page: 2 is explore, and any other value pages friends,
                // including the 0 read when the key is missing.
                final int feedType = extras.getInt("e_f_t");

                // The request is built here instead of through buildMultiFeedRequest, because each
                // feed needs its Type set and only one feed carries a token.
                SecretService.MultiFeedRequest multiFeedRequest = new SecretService.MultiFeedRequest(this);
                // Remembers which extras key receives the new token, so the reply updates the same
                // key that the next page request will read.
                final String continuationTokenKey;

                // feed type 2 is the explore feed, anything else the friends feed
                switch (feedType) {
                    case 2: {
                        continuationTokenKey = "e_beyond_cont_token";
                        String beyondFeedToken = extras
                                .getString("e_beyond_cont_token");

                        // Paging requests pass false for pull-to-refresh in both builders.
                        multiFeedRequest.setExplore(buildExploreFeedRequest(false,
                                beyondFeedToken));
                        // The other feed is sent with an empty token, which buildFeedRequest
                        // leaves unset.
                        multiFeedRequest.setFriends(buildFriendsFeedRequest(false, ""));
                        break;
                        }
                    default: {
                        continuationTokenKey = "e_friend_cont_token";
                        String friendsFeedToken = extras
                                .getString("e_friend_cont_token");
                        multiFeedRequest.setExplore(buildExploreFeedRequest(false,""));
                        multiFeedRequest.setFriends(buildFriendsFeedRequest(false,
                                friendsFeedToken));
                        break;
                    }
                }

                client.multiStream(multiFeedRequest,
                        new SlyCallback<SecretService.MultiFeedResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                final SecretService.MultiFeedResponse multiFeedResponse = (SecretService.MultiFeedResponse) body;
                                // The feed is chosen by the same test as the request: feedType 2
                                // reads Explore, and anything else reads Friends.
                                final SecretService.FeedResponse feedResponse = (feedType == 2) ? multiFeedResponse.Explore
                                        : multiFeedResponse.Friends;
                                // A response without that feed pages nothing; the request's token is
                                // handed back unchanged.
                                if (feedResponse == null) {
                                    return;
                                }
                                // The casts assume getPosts and getPromos return ArrayLists; any
                                // other List type would throw ClassCastException here.
                                ArrayList<SecretPost> posts = (ArrayList<SecretPost>) feedResponse.getPosts();
                                ArrayList<Promo> promos = (ArrayList<Promo>) feedResponse.getPromos();
                                
                                // The page's posts and promos go into the reply under the same
                                // keys case 2 reads when it saves posts to the database.
                                extras.putParcelableArrayList("e_posts", posts);
                                extras.putParcelableArrayList("e_promos", promos);
                                // For example, paging explore with token A stores the server's
                                // next token under e_beyond_cont_token, ready for the following
                                // call.
                                extras.putString(continuationTokenKey, feedResponse.continuationToken);
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only types 1 and 2 replace cached posts. A
                                        // default-branch type such as 0 still pages friends and
                                        // fills the reply, but leaves SecretCache untouched.
                                        switch (feedType) {
                                            case 2:
                                                SecretCache.replacePosts(2,feedResponse.getPosts(),feedResponse.getPromos());
                                                break;
                                            case 1:
                                                SecretCache.replacePosts(1,feedResponse.getPosts(),feedResponse.getPromos());
                                                break;
                                        }
                                    }
                                });
                            }
                        });

                break;
            }

            case 9: {
                Log.d("SlyService", "action_code_comment");

                final SecretPost post = extras.getParcelable("e_post");
                // e_message is the comment text sent to the server; on success it is overwritten
                // with the server's response message.
                String message = extras.getString("e_message");

                client.comment(post.id, message,
                        new SlyCallback<SecretService.CommentResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.CommentResponse) body, response);
                            }

                            public void handle(final SecretService.CommentResponse commentResponse,
                                               Response raw_response) {
                                // The new comment is added to the cached post on the main looper,
                                // keyed by the post id read before the call.
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SecretCache.addComment(post.id, commentResponse.Comment);
                                    }
                                });

                                // The server's comment replaces any e_comment in the reply, and
                                // e_title and e_message carry the server's response text.
                                extras.putParcelable("e_comment", commentResponse.Comment);
                                extras.putString("e_title", commentResponse.ResponseTitle);
                                extras.putString("e_message", commentResponse.ResponseMessage);
                                mixPanel.track("Post Comment Success");
                            }

                            @Override
                            public void onFailure(RetrofitError e) {
                                // On failure, only the analytics event is recorded; this override
                                // does not call super.onFailure.
                                mixPanel.track("Post Comment Failed");
                            }
                        });

                break;
            }

            case 10: { // post a secret
                final PendingSecretPost post = extras
                        .getParcelable("e_post");
                extras.getInt("e_group");

                // The pending post is sent to the server as given. On success, the invite and
                // rating hints are copied into extras for the caller.
                client.post(post,
                        new SlyCallback<SecretService.PostResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.PostResponse) body, response);
                            }

                            void handle(final SecretService.PostResponse postResponse, Response unusedRawResponse) {
                                extras.putBoolean("e_should_invite_friends",
                                        postResponse.shouldInviteFriends);
                                extras.putBoolean("e_should_show_rate_dialog",
                                        postResponse.shouldRateApp);
                                extras.putParcelable("e_rate_copy",
                                        postResponse.rateAppCopy);
                                mixPanel.track("Compose Send Success");
                            }

                            @Override
                            public void onFailure(RetrofitError e) {
                                // On failure, the post is kept in SecretCache as a pending post,
                                // written on the main looper like the other cache updates.
                                // super.onFailure is not called.
                                SlyService.this.postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SecretCache.addPendingPost(post);
                                    }
                                });
                            }
                        });

                break;
            }

            case 11: { // fetch notifications
                // Fetches the notification list; this call takes no inputs from extras.
                client.notifications(
                        new SlyCallback<SecretService.NotificationsResponse>(extras,
                                listener) {

                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.NotificationsResponse) body,
                                        response);
                            }

                            void handle(final SecretService.NotificationsResponse notificationsResponse,
                                    Response response) {
                                // The same list goes into the reply and becomes the cached
                                // notifications.
                                extras.putParcelableArrayList("e_notifs", notificationsResponse.Notifications);
                                SlyService.this.postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        SecretCache.setNotifications(notificationsResponse.Notifications);
                                    }
                                });
                            }
                        });

                break;
            }

            case 12: { // open a post

                String post_id = extras.getString("e_post_id");
                extras.getBoolean("e_mark_read");
                extras.getInt("e_group", -1);
                extras.getInt("e_f_t");

                client.open(post_id,
                        new SlyCallback<SecretService.OpenResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.OpenResponse) body, response);
                            }

                            void handle(
                                    SecretService.OpenResponse openResponse,
                                    Response response) {
                                // The opened secret replaces e_post in extras, so the caller
                                // receives the server's copy of the post.
                                extras.putParcelable("e_post",
                                        openResponse.Secret);
                            }
                        });

            break;
            }

            case 13: { // clear the cache
                // The clear and the reply both go to the main looper, with the clear posted first,
                // so the cache is empty before a responder or messenger sees the reply.
                postHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SecretCache.clearAll();
                    }
                });
                listener.onComplete(extras);
                break;
            }

            case 14: { // authenticate
                client.auth(new SlyCallback<SecretService.AuthResponse>(extras, listener) {

                    @Override
                    public void onSuccess(SecretService.SlyResponse body,
                            Response response) {
                        final SecretService.AuthResponse authResponse = (SecretService.AuthResponse) body;
                        // Section 3 holds the logged-out feed merged by case 1, so it is dropped
                        // once the user is authenticated.
                        postHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SecretCache.clearThirdSection();
                            }
                        });
                        SlyAccountManager accountManager = SlyAccountManager
                                .getInstance(getApplicationContext());
                        // The user goes into the reply and is also stored in SlyAccountManager as
                        // the current user.
                        extras.putParcelable("e_user",
                                authResponse.getCurrentUser());
                        accountManager.setCurrentUser(authResponse.getCurrentUser());
                    }
                });

                break;
            }

            case 15: { // dismiss a promo locally
                String promoId = extras.getString("e_promo_id");
                // Removes the promo from the local database only; the reply follows at once on
                // this pool thread.
                dbHelper.removePromo(promoId);
                listener.onComplete(extras);
                break;
            }

            case 16: { // tickle
                // The tickle reports the push token, client location and device id to the server.
                // The analytics event is tracked before the request, whatever its outcome.
                String apns = extras.getString("e_apns");

                ClientLocation clientLoc = extras
                        .getParcelable("e_client_loc");

                extras.getString("e_matched_lang");
                extras.getString("e_preferred_lang");
                String deviceId = extras.getString("e_device_id");

                mixPanel.track("Tickle");

                client.tickle(apns, clientLoc, deviceId,
                        new SlyCallback<SecretService.TickleResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.TickleResponse) body, response);
                            }

                            public void handle(SecretService.TickleResponse tickleResponse,
                                    Response unusedResponse) {
                                // Server settings replace the global Constants values and are
                                // pushed into MixPanel's properties before the user is updated,
                                // because the user's verification flags are copied from
                                // Constants.sp.
                                Constants.sp = tickleResponse.getSP();
                                Constants.config = tickleResponse.getX();
                                MixPanel.getInstance(SlyService.this).updateProperties(
                                        Constants.sp, Constants.config);
                                SlyAccountManager am = SlyAccountManager
                                        .getInstance(SlyService.this);
                                SecretUser user = tickleResponse.getCurrentUser();
                                // A null user leaves the account manager's current user unchanged.
                                if (user != null) {
                                    // The verification flags come from the server's SP settings
                                    // and override whatever the returned user object holds.
                                    user.setEmailVerified(Constants.sp.EmailVerified);
                                    user.setPhoneVerified(Constants.sp.PhoneVerified);
                                    user.getPhoneNumber();
                                    // am is checked for null before use; a missing account manager
                                    // only skips storing the user here and the identify call
                                    // below.
                                    if (am != null) {
                                        am.setCurrentUser(user);
                                    }

                                }

                                // Update the strings.
                                S.getInstance(SlyService.this).setStrings(
                                        tickleResponse.strings);

                                SharedPreferences.Editor editor = PreferenceManager
                                        .getDefaultSharedPreferences(SlyService.this).edit();
                                // The server's unread notification count is saved under its own
                                // key with apply, which writes asynchronously.
                                editor.putInt("pref_notif_unread_count_server",
                                                tickleResponse.getNotificationCount())
                                        .apply();

                                Log.d("Notif", "Got push tickle count of "
                                        + tickleResponse.getNotificationCount());

                                // MixPanel identifies the user only when the account manager holds
                                // a non-empty user id.
                                if (am != null && am.getUserId() != null
                                        && !am.getUserId().isEmpty()) {
                                    mixPanel.identify(am.getUserId());
                                }

                                String denName = tickleResponse.getDenName();
                                // Den name and tag are stored only when non-empty, so an empty
                                // value from the server keeps the previous preference.
                                if (!TextUtils.isEmpty(denName)) {
                                    editor.putString("pref_den_name", denName)
                                            .apply();
                                }
                                String denTag = tickleResponse.getDenTag();
                                if (!TextUtils.isEmpty(denTag)) {
                                    editor.putString("pref_den_tag", denTag)
                                            .apply();
                                }
                                // A popup, when present, is returned to the caller under e_popup.
                                if (tickleResponse.Popup != null) {
                                    extras.putParcelable("e_popup",
                                            tickleResponse.Popup);
                                }
                            }

                            // This override ignores failure: it neither logs nor calls
                            // super.onFailure.
                            @Override
                            public void onFailure(RetrofitError e) {
                            }
                        });

                break;
            }

            case 17: {
                Log.d("SlyService", "action_code_report_comment");

                // Reports a comment by its secret id and comment id; nothing is added to the
                // reply.
                SecretComment comment = extras.getParcelable("e_comment");

                client.report_comment(comment.secretId, comment.commentId,
                        new SlyCallback<SecretService.ReportCommentResponse>(extras,
                                listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.ReportCommentResponse) body,
                                        response);
                            }

                            void handle(
                                    SecretService.ReportCommentResponse unusedCommentReportResponse,
                                    Response response) {
                            }
                        });

                break;
            }

            case 18: { // remove a post locally
                String post_id = extras.getString("e_post_id");
                // Removes the post from the local database by id only, with no server call; the
                // reply is sent directly.
                dbHelper.removePost(post_id);
                listener.onComplete(extras);
                break;
            }

            // Marks the notifications read on the server; the reply carries only the incoming
            // extras.
            case 19: {
                // Mark the notifications read.

                client.mark_notifications_read(
                        new SlyCallback<SecretService.MarkNotificationsReadResponse>(
                                extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.MarkNotificationsReadResponse) body,
                                        response);
                            }

                            void handle(SecretService.MarkNotificationsReadResponse unusedResponse,
                                    Response response) {
                            }
                        });

                break;
            }

            case 20: {
                Log.d("SlyService", "action_code_mark_posts_read");
                // e_post_ids is sent as a string array; the server response is not copied into the
                // reply.
                String[] postIds = extras.getStringArray("e_post_ids");
                client.mark_read(postIds,
                        new SlyCallback<SecretService.MarkReadResponse>(extras,
                                listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.MarkReadResponse) body, response);
                            }

                            void handle(
                                    SecretService.MarkReadResponse serverResponse,
                                    Response response) {

                            }
                        });

                break;
            }

            case 21: { // delete a secret
                String post_id = extras.getString("e_post_id");
                // A SlyCallback with no overrides leaves all success and failure handling to
                // SlyCallback itself; several cases below use the same form.
                client.delete(post_id,
                        new SlyCallback<SecretService.DeleteResponse>(extras, listener) {
                        });

                break;
            }

            case 32: {
                Log.d("SlyService", "action_code_dismiss_post");

                // Dismisses the post on the server by the id of the e_post parcelable, which must
                // be present.
                final SecretPost post = extras
                        .getParcelable("e_post");

                client.dismiss(post.id,
                        new SlyCallback<SecretService.DismissResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.DismissResponse) body, response);
                            }

                            void handle(SecretService.DismissResponse unusedDismissResponse,
                                    Response response) {
                            }
                        });

                break;
            }

            case 29: {
                Log.d("SlyService", "ACTION_CODE_STREAM_READY");
                // e_status_id is the key that case 28 fills with the status id returned from
                // connecting contacts.
                String statusId = extras.getString("e_status_id");
                // This case returns the stream-ready result through extras. Case 43 makes the same
                // call but keeps the result in Constants.
                client.stream_ready(statusId, new SlyCallback<SecretService.StreamReadyResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        // make sure the response is valid.
                        if (body != null) {
                            boolean countComplete =
                                    ((SecretService.StreamReadyResponse) body).isCountComplete();
                            boolean isReady = ((SecretService.StreamReadyResponse) body).isReady();
                            int numFriends = ((SecretService.StreamReadyResponse) body).getNumFriends();
                            // The three readiness values go into the reply; a null body leaves
                            // them absent.
                            extras.putBoolean("e_count_complete", countComplete);
                            extras.putBoolean("e_stream_ready", isReady);
                            extras.putInt("e_num_friends", numFriends);
                        }
                    }
                });
                break;
            }

            case 30: { // resend phone verification
                client.resendPhoneVerification(new SlyCallback<SecretService.ResendPhoneVerificationResponse>(extras,listener) {
                });
                break;
            }
            case 31: { // resend email verification
                client.resendEmailVerification(new SlyCallback<SecretService.ResendEmailVerificationResponse>(extras,listener ) {
                });
                break;
            }
            case 28: {
                Log.d("SlyService", "ACTION_CODE_COLLECT_AND_SEND_CONTACTS");
                // Contacts are gathered on this pool thread before the request. The array may be
                // null, and both callbacks handle that.
                final SecretService.OpaqueContact[] opaqueContacts = SLYPhoneUtil.getOpaqueContacts(SlyService.this);
                // e_start_time is compared with System.currentTimeMillis, so it must be in
                // milliseconds; a start 2500 ms before success gives a duration of 2.5 seconds.
                final long startTime = extras.getLong("e_start_time");
                final boolean signUp = extras.getBoolean("e_sign_up",false);
                client.connect_contacts(opaqueContacts, new SlyCallback<SecretService.ConnectContactsResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        long endTime = System.currentTimeMillis();
                        // Report success.
                        float duration = (endTime - startTime) / 1000.0f;
                        // e_sign_up picks the event name, so contact syncs during sign-up and
                        // later syncs are tracked separately.
                        if (signUp) {
                            mixPanel.track("Signup Connect Contacts Complete", "Duration", duration);
                        }
                        else {
                            mixPanel.track("Connect Contacts Complete", "Duration", duration);
                        }
                        if (opaqueContacts != null) {
                            int totalContacts = opaqueContacts.length;
                            mixPanel.track("Connect Contacts Success", "TotalContacts", totalContacts);
                            Log.i("SlyService", "Done syncing: " + opaqueContacts.length
                                    + " contacts");
                        }

                        // The converter has already read the raw body, so reading it again
                        // fails; that IOException is only logged, after "e_status_id" is set.
                        try {
                            String statusId = ((SecretService.ConnectContactsResponse) body).getStatusId();
                            Log.i("SlyService", "Connect contacts success. status-id was " + statusId);
                            extras.putString("e_status_id", statusId);
                            Util.readStream(response.getBody().in());
                        } catch (IOException e) {
                            Log.i("SlyService" ,"Exception occurred", e);
                        }
                    }

                    @Override
                    public void onFailure(RetrofitError e) {
                        // A null contact array is tracked with a count of 0. Failure adds nothing
                        // to the reply and does not call super.onFailure.
                        if (opaqueContacts == null) {
                            mixPanel.track("Connect Contacts Failed", "TotalContacts", 0);
                        }
                        else {
                            mixPanel.track("Connect Contacts Failed", "TotalContacts", opaqueContacts.length);
                        }
                    }
                });
            }
            // This break sits after the case block and still ends case 28.
            break;

            case 40: { // facebook login
                // Facebook login sends the access token, the Facebook user id, the e_connect
                // sign-up flag and the token expiry, plus language, phone region, source, device
                // id and app version.
                String fbAccessToken = extras.getString("e_token");
                String fbId = extras.getString("e_user");
                boolean signup = extras.getBoolean("e_connect");
                long expiry = extras.getLong("e_expiry");

                String preferredLang = extras.getString("e_preferred_lang");
                String phoneRegion = extras.getString("e_phone_region");

                String source = extras.getString("e_source");

                client.fb_login_request(
                     fbAccessToken, fbId, signup, expiry, preferredLang, phoneRegion,source,
                     Util.getDeviceId(SlyService.this),
                     Util.getAppVersion(SlyService.this),
                     new SlyCallback<SecretService.FbLoginResponse>(extras, listener) {
                         @Override
                         public void onSuccess(SecretService.SlyResponse body,
                                 Response response) {
                             handle((SecretService.FbLoginResponse) body, response);
                         }

                         public void handle(SecretService.FbLoginResponse fbLoginResponse,
                                            Response unusedResponse) {
                             // The returned user becomes the current account before the reply is
                             // filled. e_phone is added only when that user is non-null.
                             SlyAccountManager.getInstance(SlyService.this)
                                     .setCurrentUser(fbLoginResponse.getCurrentUser());
                             // e_unrecog_id tells the caller whether the server did not recognize
                             // this device id.
                             extras.putBoolean("e_unrecog_id", fbLoginResponse.isUnrecognizedDeviceId());
                             if (fbLoginResponse.getCurrentUser() != null) {
                                 extras.putString("e_phone", fbLoginResponse.getCurrentUser().getPhoneNumber());
                             }
                         }
                     });

                break;
            }
            case 39: { // forgot password
                String email = extras.getString("e_email");
                // Sends a password-change request for e_email; the reply carries only the incoming
                // extras.
                client.forgot_password(email,new SlyCallback<SecretService.RequestPasswordChangeResponse>(extras,listener) {
                });
                break;
            }
            case 38: { // login
                String email = extras.getString("e_email");
                String password = extras.getString("e_password");
                ClientLocation clientLoc = extras.getParcelable("e_client_loc");
                String phoneRegion = extras.getString("e_phone_region");
                String preferredLang = extras.getString("e_preferred_lang");


                // Password login sends the same device id and app version as the Facebook path.
                // Success sets the current user and e_unrecog_id but, unlike case 40, adds no
                // e_phone.
                client.login(email, password, clientLoc, phoneRegion, preferredLang,
                        Util.getDeviceId(SlyService.this),
                        Util.getAppVersion(SlyService.this),
                        new SlyCallback<SecretService.LoginResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                    Response response) {
                                handle((SecretService.LoginResponse) body, response);
                            }

                            @SuppressLint("CommitPrefEdits")
                            public void handle(SecretService.LoginResponse loginResponse,
                                               Response unusedResponse) {
                                SlyAccountManager.getInstance(SlyService.this)
                                        .setCurrentUser(loginResponse.getCurrentUser());
                                extras.putBoolean("e_unrecog_id", loginResponse.isUnrecognizedDeviceId());
                            }
                        });

                break;
            }

            case 37: { // signup
                String email = extras.getString("e_email");
                String phoneNumber = extras.getString("e_phone");
                String password = extras.getString("e_password");
                ClientLocation clientLoc = extras.getParcelable("e_client_loc");
                String phoneRegion = extras.getString("e_phone_region");
                String preferredLang = extras.getString("e_preferred_lang");

                // Sign-up sends email, phone and password together. Success only stores the
                // returned user in SlyAccountManager and adds nothing to the reply.
                client.signup(
                        email,
                        phoneNumber,
                        password,
                        clientLoc,
                        phoneRegion,
                        preferredLang,
                        Util.getDeviceId(SlyService.this),
                        Util.getAppVersion(SlyService.this),

                        new SlyCallback<SecretService.SignupResponse>(extras, listener) {
                            @Override
                            public void onSuccess(SecretService.SlyResponse body,
                                          Response response) {
                                handle((SecretService.SignupResponse) body, response);
                            }

                            public void handle(SecretService.SignupResponse signupResponse,
                                               Response unusedResponse) {

                                SlyAccountManager.getInstance(SlyService.this)
                                        .setCurrentUser(signupResponse.getCurrentUser());
                            }
                        });

                break;
            }
            case 41: { // add a phone number
                String phoneNumber = extras.getString("e_phone");
                // Adds a phone number to the account; result handling is left to SlyCallback.
                client.add_phone_number(phoneNumber, new SlyCallback<SecretService.AddPhoneNumberResponse>(extras,listener) {
                });
                break;
            }

            case 42: { // add an email address
                String email = extras.getString("e_email");
                // Email counterpart of case 41.
                client.add_email(email, new SlyCallback<SecretService.AddEmailResponse>(extras,listener) {
                });
                break;
            }

            case 43: { // connect contacts
                // Unlike case 28, the length is read without a null check, so this path requires
                // getOpaqueContacts to return an array.
                SecretService.OpaqueContact[] cons = SLYPhoneUtil.getOpaqueContacts(SlyService.this);
                // With no contacts, nothing is sent and the reply goes out at once.
                if (cons.length > 0) {
                    Log.d("s", "Connecting contacts.");
                    client.connect_contacts(
                            cons,
                            new SlyCallback<SecretService.ConnectContactsResponse>(extras, listener) {
                                @Override
                                public void onSuccess(SecretService.SlyResponse body,
                                              Response response) {
                                    handle((SecretService.ConnectContactsResponse) body, response);
                                }

                                public void handle(SecretService.ConnectContactsResponse res, Response raw_response) {
                                    Log.d("s", "Got success for connecting contacts");
                                    // The status id is kept in Constants rather than in extras,
                                    // and is used at once for a follow-up readiness check.
                                    Constants.statusId = res.getStatusId();
                                    // This chained call uses a plain Retrofit Callback, not
                                    // SlyCallback, so it reaches neither extras nor the listener.
                                    // Its failure is ignored, and its success only sets
                                    // Constants.numFriends.
                                    client.stream_ready(Constants.statusId, new Callback<SecretService.StreamReadyResponse>() {
                                        @Override
                                        public void success(SecretService.StreamReadyResponse stream_ready_response, Response unusedResponse) {
                                            handle(stream_ready_response, unusedResponse);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                        }

                                        public void handle(SecretService.StreamReadyResponse stream_ready_response,Response not_used) {
                                            Constants.numFriends = stream_ready_response.getNumFriends();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(RetrofitError e) {
                                    super.onFailure(e);
                                }
                            });
                } else {
                    listener.onComplete(extras);
                }

                break;
            }
            case 44: { // answer a poll
                String answer = extras.getString("e_answer");
                String postId = extras.getString("e_post_id");
                // Sends the chosen answer for the poll post; the reply carries only the incoming
                // extras.
                client.answer_poll(answer, postId, new SlyCallback<SecretService.AnswerResponse>(extras, listener) {
                    @Override
                    public void onFailure(RetrofitError e) {
                        super.onFailure(e);
                    }
                });
                break;
            }
            case 45: { // post warning check
                // e_post must hold a PendingSecretPost, the same type that case 10 sends.
                final PendingSecretPost post = extras.getParcelable("e_post");
                // Asks the server for a warning on a pending post. The prevent-posting flag, the
                // warning text, the button labels and the segment id are all copied into the
                // reply.
                client.post_warning(post, new SlyCallback<SecretService.PostWarningResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        handle((SecretService.PostWarningResponse) body, response);
                    }

                    public void handle(SecretService.PostWarningResponse response, Response unusedResponse) {
                        extras.putBoolean("e_prevent_posting", response.PreventPosting);
                        // e_title and e_message reuse the keys that case 9 fills, here carrying
                        // the warning text.
                        extras.putString("e_title", response.Title);
                        extras.putString("e_message", response.Message);
                        extras.putString("e_proceed_button", response.ProceedButtonText);
                        extras.putString("e_cancel_button", response.CancelButtonText);
                        extras.putString("e_warning_id", response.SegmentId);
                    }

                    @Override
                    public void onFailure(RetrofitError e) {
                        super.onFailure(e);
                    }
                });
                break;
            }
            case 46: { // image search
                final String message = extras.getString("e_message");
                String query = extras.getString("e_query");
                // Sends both the post text and the query. The result images go only to
                // SecretCache, posted to the main looper, and not into the reply.
                client.image_search(message, query, new SlyCallback<SecretService.ImageSearchResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        handle((SecretService.ImageSearchResponse) body, response);
                    }

                    public void handle(final SecretService.ImageSearchResponse response, Response unusedResponse) {
                        postHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                SecretCache.setImages(response.Images);
                            }
                        });
                    }

                    @Override
                    public void onFailure(RetrofitError e) {
                        super.onFailure(e);
                    }
                });
                break;
            }

            case 26: { // unlink all
                client.unlink_all(new SlyCallback<SecretService.UnlinkAllResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        handle((SecretService.UnlinkAllResponse) body, response);
                    }

                    public void handle(SecretService.UnlinkAllResponse response, Response unusedResponse) {
                        // The server's count of unlinked items is the only value returned, under
                        // e_count.
                        extras.putInt("e_count", response.UnlinkCount);
                    }
                });
                break;
            }

            case 27: { // logout
                // Logout sends the e_token value to the server; this case changes no local account
                // state.
                String token = extras.getString("e_token");
                client.logout(token, new SlyCallback<SecretService.LogoutResponse>(extras, listener) {
                });
                break;
            }

            case 35: { // subscribe to a post
                // Subscribes by post id; case 36 does the same with the unsubscribe endpoint.
                String post_id = extras.getString("e_post_id");
                client.subscribe(post_id, new SlyCallback<SecretService.SubscribeResponse>(extras, listener) {
                });
                break;
            }
            case 36: { // unsubscribe from a post
                String post_id = extras.getString("e_post_id");
                client.unsubscribe(post_id, new SlyCallback<SecretService.UnsubscribeResponse>(extras, listener) {
                });
                break;
            }
            case 25: { // remove a post of a group locally
                String post_id = extras.getString("e_post_id");
                // Unlike case 18, removes the post only from the group given by e_post_group; a
                // missing group key reads as 0.
                dbHelper.removePost(post_id, extras.getInt("e_post_group"));
                listener.onComplete(extras);
                break;
            }

            case 23: {
                Log.d("SlyService", "action_code_reload_promo");

                // Here e_promos holds a single Promo, unlike case 2, where the same key holds a
                // list. It must be present, because its arguments are read.
                final Promo promo = extras.getParcelable("e_promos");

                // The reload is keyed by the content id inside the promo's arguments, not by the
                // promo id that case 22 uses.
                client.reload_promo(promo.arguments.contentId,new SlyCallback<SecretService.ReloadPromoResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body,Response response) {
                        handle((SecretService.ReloadPromoResponse) body, response);
                    }

                    void handle(SecretService.ReloadPromoResponse reloadResponse,Response response) {
                        // The reloaded arguments are stored on the Promo object read from extras,
                        // replacing its previous arguments.
                        promo.arguments = reloadResponse.Arguments;
                    }
                });

                break;
            }

            case 24: { // block the author of a comment
                SecretComment comment = extras.getParcelable("e_comment");
                // Blocks the author of a specific comment. Case 34 uses the same endpoint with a
                // null comment id to block a post's author.
                client.block_author(comment.secretId, comment.commentId, new SlyCallback<SecretService.BlockAuthorResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        handle((SecretService.BlockAuthorResponse) body, response);
                    }

                    void handle(SecretService.BlockAuthorResponse unusedBlockAuthorResponse,Response response) {

                    }
                });
                break;
            }
            case 34: { // block the author of a secret
                String post_id = extras.getString("e_post_id");
                client.block_author(post_id, null, new SlyCallback<SecretService.BlockAuthorResponse>(extras, listener) {
                });
                break;
            }
            case 33: { // report a secret
                String post_id = extras.getString("e_post_id");
                String content_reason = extras.getString("e_content_reason");
                // Reports a post with the reason string from e_content_reason.
                client.report_content(post_id, content_reason, new SlyCallback<SecretService.ReportContentResponse>(extras, listener) {
                });
                break;
            }
            case 22: {
                Log.d("SlyService", "action_code_dismiss_promo");
                Promo promo = extras.getParcelable("e_promos");
                // Dismisses the promo on the server by its id; case 15 is the local-database
                // counterpart.
                client.dismiss_promo(promo.id, new SlyCallback<SecretService.DismissResponse>(extras, listener) {
                    @Override
                    public void onSuccess(SecretService.SlyResponse body, Response response) {
                        handle((SecretService.DismissResponse) body, response);
                    }

                    void handle(SecretService.DismissResponse unusedDismissResponse, Response response) {
                    }
                });
                break;
            }
            // Codes with no case end here without calling the listener, so no reply is posted and
            // no request is marked complete.
            default: {
                break;
            }

        }
    }

    /**
     * Marks one start id done and stops the service only when no entry is still false. For
     * example, with starts 1 and 2 pending, finishing 1 returns early; finishing 2 then finds both
     * true, calls stopSelf for each id and clears the map. stopSelf is called for every id because
     * Android stops the service only for the id of its most recent start.
     */
    void onActionComplete(int startId) {
        boolean isARunningAction = false;
        // Check if any services are still running
        pendingActions.put(startId, true);
        // The loop returns at the first entry that is still false. isARunningAction is recomputed
        // for each entry, so only a false flag ends the method early.
        for (Map.Entry<Integer, Boolean> entry : pendingActions
                .entrySet()) {
            isARunningAction = !entry.getValue();
            if (isARunningAction) {
                // Not all pending actions have completed yet.. bail
                return;
            }
        }
        // nothing is running.. stop
        for (Integer id : pendingActions.keySet()) {
            stopSelf(id);
        }
        // Clearing the map means the next started request begins a fresh set of pending ids.
        pendingActions.clear();
    }

    // Called when a stream request fails.
    final void releaseCnConfig () {
        // Does nothing when no CnConfig instance exists.
        if (CnConfig.instance != null) {
            CnConfig.instance.onStreamFailed();
        }
    }
}
