/*
 * Drives the main screen. onCreate wires the views, sets the two listeners the base class
 * registers, starts the session, asks for the feed and handles the launching notification intent.
 * Server answers come back through MainSessionListener and cache changes through
 * MainCacheListener, and most of them just redraw the feed adapter. Taps on a post run from
 * PostBinder's click listeners into onInteraction, which acts on menu items and then either passes
 * the event to the lightbox or opens it. dispatchTouchEvent sees every touch before the views,
 * feeding the pull detector and clearing coachmarks. The static fields outlive any one instance
 * and are read again on each resume.
 */
package ly.secret.android.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.List;

import ly.secret.android.AppSessionListener;
import ly.secret.android.accounts.SlyAccountManager;
import ly.secret.android.adapters.BasePostViewHolder;
import ly.secret.android.adapters.FeedAdapter;
import ly.secret.android.adapters.PostViewHelper;
import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.api.SecretClient;
import ly.secret.android.chat.ui.ChatInfoListActivity;
import ly.secret.android.chat.model.ResponseNotifyChat;
import ly.secret.android.chat.model.ResponseNotifyObj;
import ly.secret.android.china.R;
import ly.secret.android.model.ClientNotification;
import ly.secret.android.model.PendingSecretPost;
import ly.secret.android.model.RateAppCopy;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretCacheUpdatesListener;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.net.SecretSoul;
import ly.secret.android.service.SlyGcmIntentService;
import ly.secret.android.ui.coachmarks.Coachmarks;
import ly.secret.android.ui.feed.FeedLightbox;
import ly.secret.android.ui.feed.InteractionType;
import ly.secret.android.ui.feed.Lightbox;
import ly.secret.android.utils.InitializationUtil;
import ly.secret.android.utils.LocManager;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.SizeUtils;
import ly.secret.android.utils.Util;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The main screen and the app's launcher: the friends or explore feed with a header bar, a footer
 * bar to switch feeds and a side menu, and the lightbox that opens a post full screen over it.
 *
 * On start it starts the session, checks in with the server (request 16) and loads the feeds
 * (request 1), again on a pull down at the top of the list; at the end of the list it loads the
 * next page of the shown feed (request 8).
 */
public class MainActivity extends AbstractSecretActivity {

    /** Unread chat counts per secret, from notify-chat; null until one arrives. */
    public static List<ResponseNotifyObj> chatNotifications;
    /** Set by the chat list when it hands a secret over to be opened here. */
    public static boolean showSecretDetail;

    /** The post the lightbox is opening or showing. */
    public String currentPostId;
    /** Whether a post coachmark is on screen. */
    public boolean coachmarkShowing;

    /** Request code of the compose screen (PostActivity). */
    private static final int REQUEST_COMPOSE = 1;

    /**
     * A bit set used through setFlag, clearFlag and hasFlag. It starts at zero, so no flag is set
     * until one is added.
     */
    private int flags;
    /** 1 the friends feed, 2 the explore feed. */
    private int feedPosition = 1;
    /**
     * Stops onScroll from asking for the same next page twice. It is cleared when the continuation
     * answers or when the feed switches.
     */
    private boolean loadingMore;
    /** Whether the touch going on began on the feed scrolled to its top. */
    private boolean pullFromTop;
    /**
     * dispatchTouchEvent feeds this every touch; only its onSwipeDown hook is overridden.
     */
    private SwipeDetector pullDetector;

    private View contentRoot;
    private View headerContainer;
    private View footerBar;
    private TextView friendsTab;
    private TextView exploreTab;
    private ListView feedList;
    private FeedAdapter feedAdapter;
    private Lightbox lightbox;
    private Coachmarks coachmarks;
    /**
     * Created with the activity, before onCreate. Its methods read headerContainer, so they must
     * not run until onCreate has set that view.
     */
    private final HeaderBar headerBar = new HeaderBar();
    /**
     * Built in onCreate around the side_menu view. Its open state is nothing but that view's
     * visibility.
     */
    private SideMenu sideMenu;
    private final PostBinder postBinder = new PostBinder();
    /** The notifications list's rows (SecretCache's notifications); null until it is opened. */
    private ArrayAdapter<String> notificationsAdapter;
    /** While in front, an inbox push is pulled instead of notified; the list shows it. */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread and only while registered, from onResume to onPause. It
            // changes nothing until the notifications list has been opened.
            refreshNotifications();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        contentRoot = findViewById(R.id.main_content_root);
        headerContainer = findViewById(R.id.header_container);
        footerBar = findViewById(R.id.footer_bar);
        friendsTab = (TextView) findViewById(R.id.footer_friends);
        exploreTab = (TextView) findViewById(R.id.footer_explore);
        sideMenu = new SideMenu(findViewById(R.id.side_menu));

        findViewById(R.id.header_menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel's current visibility decides the toggle, so a second tap closes the
                // menu.
                if (sideMenu.isOpen()) {
                    sideMenu.close();
                } else {
                    sideMenu.open();
                }
            }
        });
        findViewById(R.id.side_menu_chats).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is closed before leaving, so it is shut when this screen comes back.
                sideMenu.close();
                startActivity(new Intent(MainActivity.this, ChatInfoListActivity.class));
            }
        });
        findViewById(R.id.header_compose_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result comes back to onActivityResult under REQUEST_COMPOSE.
                startActivityForResult(new Intent(MainActivity.this, PostActivity.class),
                        REQUEST_COMPOSE);
            }
        });
        friendsTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tabs only switch which feed is shown; showFeed asks the server for nothing.
                showFeed(1);
            }
        });
        exploreTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFeed(2);
            }
        });

        feedList = (ListView) findViewById(R.id.feed_list);
        feedAdapter = new FeedAdapter(this);
        feedList.setAdapter(feedAdapter);
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The next page is asked for once the last row shows.
                if (!loadingMore && totalItemCount > 0
                        && firstVisibleItem + visibleItemCount >= totalItemCount
                        && session.hasContinuation(feedPosition)) {
                    // This is set before the call because onScroll fires on every scroll frame.
                    // For example, 20 rows with rows 14 to 19 on screen give 14 + 6 >= 20, so the
                    // page is asked for once. onContinuationResponse clears the flag again.
                    loadingMore = true;
                    session.fetchContinuation(feedPosition);
                }
            }
        });
        coachmarks = Coachmarks.getInstance(this, feedList, feedAdapter);
        // The values are a 3 dp slop, a 120 px minimum pull and no minimum speed. Any gesture that
        // first moves past the slop vertically and ends at least 120 px below its start counts as
        // a pull, however slowly it went.
        pullDetector = new SwipeDetector(this, 3f, 120f, 0f) {
            @Override
            protected void onSwipeDown() {
                // pullFromTop is decided at ACTION_DOWN in dispatchTouchEvent. A pull that begins
                // partway down the list does nothing, even if it reaches the top.
                if (pullFromTop) {
                    session.refreshPosts(true);
                }
            }
        };

        // Added as the last child of the content root and given its full size.
        lightbox = new FeedLightbox(this);
        ((ViewGroup) contentRoot).addView(lightbox, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lightbox.initView(this);
        // The whole display size is used, because the root has not been measured yet during
        // onCreate.
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        lightbox.layoutForSize(metrics.widthPixels, metrics.heightPixels,
                getResources().getDimensionPixelSize(R.dimen.lightbox_top_padding));

        // Set after super.onCreate and before the first onResume, so the base class registers both
        // listeners when the screen is first resumed.
        sessionListener = new MainSessionListener();
        cacheUpdatesListener = new MainCacheListener();

        // Marks the friends tab, because feedPosition starts at 1.
        updateTabs();
        InitializationUtil.initialize(this);
        // The session start, device check-in and first feed load run on every onCreate, including
        // when the activity is recreated.
        session.startSession();
        session.registerDevice(null, LocManager.getInstance(this).getLocation(false),
                Util.getDeviceId(this));
        session.refreshPosts(false);
        // The launching intent may come from a tapped notification. Later intents arrive through
        // onNewIntent.
        onNotificationIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest intent, which onNewIntent does not do
        // on its own.
        setIntent(intent);
        onNotificationIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is raised before the receiver is registered; onPause does the reverse,
        // unregistering first and lowering the flag after.
        setAppRunning(true);
        registerReceiver(notificationReceiver,
                new IntentFilter(SlyGcmIntentService.NOTIFICATION_ACTION));
        // Runs on every resume, so the counts are fetched again each time the screen returns to
        // the front.
        fetchChatNotifications();
        // The lightbox learns from the post itself whether it is a poll.
        if (showSecretDetail) {
            // The flag is cleared before opening, so a later resume does not open the same post
            // again.
            showSecretDetail = false;
            // Reads the secret that the chat list left in its static secretDetail.
            openPost(ChatInfoListActivity.secretDetail.getSecretId());
        }
    }

    @Override
    protected void onPause() {
        unregisterReceiver(notificationReceiver);
        setAppRunning(false);
        super.onPause();
    }

    /** SlyGcmIntentService notifies only while this is false. */
    private void setAppRunning(boolean running) {
        // commit writes the value before it returns, unlike apply.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putBoolean("pref_app_running", running).commit();
    }

    /**
     * A tapped notification (extra_from_system_notif 1 stream, 2 post, 3 inbox) is cleared; then
     * the post it names opens in the lightbox, or the notifications list shows.
     */
    private void onNotificationIntent(Intent intent) {
        // Missing extras give null and 0, so a plain launch clears nothing and opens nothing.
        String secretId = intent.getStringExtra("extra_secret_id");
        switch (intent.getIntExtra("extra_from_system_notif", 0)) {
            case 1:
                session.clearNotification(1);
                break;
            case 2:
                // Only the notification of this one post is dismissed, by its id; the other two
                // cases clear by kind.
                session.dismissPostNotification(secretId);
                break;
            case 3:
                session.clearNotification(3);
                break;
        }
        // When both extras are present, the secret id wins over extra_go_to_notifs.
        if (secretId != null) {
            openPost(secretId);
        } else if (intent.getBooleanExtra("extra_go_to_notifs", false)) {
            // A fresh adapter is made each time the list opens. refreshNotifications fills it now
            // from the cache and fills it again whenever the receiver or a pull answer calls it.
            notificationsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            refreshNotifications();
            new AlertDialog.Builder(this).setAdapter(notificationsAdapter,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the row index. It matches SecretCache.notifications because
                            // refreshNotifications adds one row per entry, in the list's own
                            // order.
                            openPost(SecretCache.notifications.get(which).secret.id);
                        }
                    }).show();
            // The pull answers through onNotificationsResponse, which refills the open list.
            session.pullNotifications();
        }
    }

    /** The lightbox loads a post that is not cached with request 12. */
    private void openPost(String secretId) {
        // Stored first, so onMarkReadResponse can tell whether the server's answer is for the post
        // on screen.
        currentPostId = secretId;
        lightbox.showFromNotification(secretId);
    }

    private void refreshNotifications() {
        // The adapter is null until the notifications list has been opened once, so pushes before
        // that change nothing here.
        if (notificationsAdapter == null) {
            return;
        }
        // Rebuilt from scratch each time, with one row holding the secret's message for each
        // cached notification.
        notificationsAdapter.clear();
        for (ClientNotification notification : SecretCache.notifications) {
            notificationsAdapter.add(notification.secret.message);
        }
    }

    /** Fetches the unread chat counts per secret (notify-chat); the lightbox's chat badge shows them. */
    private void fetchChatNotifications() {
        String userId = SlyAccountManager.getInstance(this).getUserId();
        // Without a signed-in user no request is made, and chatNotifications keeps whatever it
        // held before.
        if (userId == null) {
            return;
        }
        ((SecretClient) SecretSoul.getInstance(this).getClient()).notify_chat(userId,
                new Callback<ResponseNotifyChat>() {
                    @Override
                    public void success(ResponseNotifyChat responseNotifyChat, Response response) {
                        // The lightbox badge is updated here only if the lightbox is on screen
                        // when the answer arrives.
                        chatNotifications = responseNotifyChat.Notifications;
                        if (lightbox.isVisible()) {
                            lightbox.updateNewMessageBadge();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // A failure only logs, and the previous counts stay.
                        Log.d("MainActivity", "notify-chat failed: " + error);
                    }
                });
    }

    /**
     * A pull down that starts on the feed while it shows its top loads the feed again (request 1
     * as a pull to refresh). After a tap lets go, a coachmark over the comments goes away.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // This is decided once per gesture, at the down. Three things must hold: the lightbox is
        // hidden, the touch lands inside the feed's on-screen bounds, and canScrollVertically(-1)
        // is false, which means the list cannot scroll any further up.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            Rect feedBounds = new Rect();
            pullFromTop = !lightbox.isVisible() && feedList.getGlobalVisibleRect(feedBounds)
                    && feedBounds.contains((int) ev.getX(), (int) ev.getY())
                    && !feedList.canScrollVertically(-1);
        }
        // The detector sees the event before the views do. Its return value is ignored, so it
        // cannot block the feed's own scrolling.
        pullDetector.onTouch(feedList, ev);
        boolean handled = super.dispatchTouchEvent(ev);
        // Checked after dispatch, so the tap reaches the views before the coachmark is reset.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && coachmarks.isActive()) {
            coachmarks.reset();
        }
        return handled;
    }

    /**
     * The compose screen returns the secret it checked (request 45) as "extra_pending"; it is
     * published here (request 10) and shows at the top of the friends feed until the server has it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_COMPOSE && resultCode == RESULT_OK) {
            PendingSecretPost post = data.getParcelableExtra("extra_pending");
            // The service reads no group from the request.
            session.publishSecret(post, 0);
        }
    }

    private void showFeed(int position) {
        // loadingMore is cleared so the newly shown feed can ask for its next page at once, and
        // setSelection(0) jumps back to its first row.
        feedPosition = position;
        loadingMore = false;
        feedAdapter.notifyDataSetChanged();
        feedList.setSelection(0);
        updateTabs();
    }

    private void updateTabs() {
        // Only 1 and 2 are used; any other value would leave both tabs unselected.
        friendsTab.setSelected(feedPosition == 1);
        exploreTab.setSelected(feedPosition == 2);
    }

    /**
     * A tap or swipe on a post. The menu items act here; everything else goes to the lightbox
     * while it shows. In the feed, Details opens the post in the lightbox.
     */
    public boolean onInteraction(BasePostViewHolder vh, InteractionType type) {
        // Only PostViewHolder is handled; with any other holder the cast throws
        // ClassCastException.
        PostViewHolder pvh = (PostViewHolder) vh;
        SecretPost post = (SecretPost) pvh.item.post;
        switch (type) {
            // These menu actions run whether or not the lightbox shows, before the event is handed
            // on below.
            case Flag:
                session.reportPostWithReason(post.id, "flag");
                break;
            case Share:
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, post.message);
                startActivity(Intent.createChooser(share, getString(R.string.post_menu_share)));
                break;
            case Subscription:
                // Request 35 subscribes, 36 unsubscribes.
                if (post.subscribed) {
                    session.unsubscribeFromPost(post.id);
                } else {
                    session.subscribeToPost(post.id);
                }
                // Flipped locally at once, without waiting for the server, so the next bind shows
                // the opposite menu label.
                post.subscribed = !post.subscribed;
                break;
            default:
                break;
        }

        // While the lightbox shows, it decides the result for every type, including the menu items
        // already acted on above.
        if (lightbox.isVisible()) {
            return lightbox.onInteraction(vh, type);
        }
        switch (type) {
            case Details:
                // Kept in step with the lightbox, so a later mark-read answer can be matched to
                // this post.
                currentPostId = post.id;
                lightbox.showFromFeed(post.id, pvh);
                return true;
            case Heart:
                // Returning false tells the caller the heart tap was not taken.
                if (!pvh.canHeart()) {
                    return false;
                }
                PostViewHelper.openHeartAction(pvh, this);
                return true;
            case MenuPan:
                PostViewHelper.toggleMenu(pvh, this);
                return true;
            case Flag:
            case Share:
            case Subscription:
                // After a menu item has acted, that row's menu is closed.
                PostViewHelper.closeMenu(pvh, this);
                return true;
            default:
                return true;
        }
    }

    public PostBinder getPostBinder() {
        return postBinder;
    }

    public HeaderBar getHeaderBar() {
        return headerBar;
    }

    public View getFooterBar() {
        return footerBar;
    }

    public SideMenu getSideMenu() {
        return sideMenu;
    }

    public Lightbox getLightbox() {
        return lightbox;
    }

    public View getContentRoot() {
        return contentRoot;
    }

    public void setHeaderVisibility(int visibility) {
        headerContainer.setVisibility(visibility);
    }

    /**
     * Flags are bit masks: setFlag ORs bits in and clearFlag masks them out. For example, with
     * flags 0b101, clearFlag(0b100) leaves 0b001.
     */
    public void setFlag(int flag) {
        flags |= flag;
    }

    public void clearFlag(int flag) {
        flags &= ~flag;
    }

    public boolean hasFlag(int flag) {
        // Every bit of flag must be set. With flags 0b001, hasFlag(0b011) is false, and hasFlag(0)
        // is always true.
        return (flags & flag) == flag;
    }

    public int getFeedPosition() {
        return feedPosition;
    }

    /** Navigation is the footer bar. */
    public boolean usesFooterBar() {
        return true;
    }

    /** Runs just before the lightbox hides. */
    public void onLightboxClosed() {
        // Cleared so a late mark-read answer for the closed post no longer refreshes the lightbox.
        currentPostId = null;
        coachmarks.reset();
        // Redraws the feed, so changes made in the lightbox show in the rows.
        feedAdapter.notifyDataSetChanged();
    }

    private void showCommentsCoachmark() {
        final ListView comments = lightbox.getCommentsListView();
        // Posted to the comments list so it runs after the pending layout. The lightbox may close
        // in between, so both conditions are checked again when it runs.
        comments.post(new Runnable() {
            @Override
            public void run() {
                if (lightbox.isVisible() && !coachmarks.isActive()) {
                    coachmarks.showInList(MainActivity.this, comments);
                }
            }
        });
    }

    /** Binds a post onto a holder's views, in a feed row or in the lightbox. */
    public class PostBinder {
        /**
         * Each view gets a value on both branches. Holders are reused, so a skipped view would
         * keep the previous post's text, label or image.
         */
        public void bind(final PostViewHolder vh, boolean lightbox) {
            SecretPost post = (SecretPost) vh.item.post;
            vh.messageView.setText(post.message);
            if (TextUtils.isEmpty(post.deliveredLabel)) {
                vh.deliveredLabelView.setVisibility(View.GONE);
            } else {
                vh.deliveredLabelView.setVisibility(View.VISIBLE);
                vh.deliveredLabelView.setText(post.deliveredLabel);
            }
            if (post.hasBackground()) {
                Glide.with(getApplicationContext())
                        .load(SizeUtils.resolveImageUrl(MainActivity.this, post.getDefaultImage()))
                        .into(vh.backgroundView);
            } else {
                // Glide.clear cancels any load still pending for a reused view, so an earlier
                // post's image cannot land after the view is emptied.
                Glide.clear(vh.backgroundView);
                vh.backgroundView.setImageDrawable(null);
            }
            vh.menuSubscriptionView.setText(post.subscribed
                    ? R.string.post_menu_unsubscribe : R.string.post_menu_subscribe);
            PostViewHelper.bindCounts(vh);
            PostViewHelper.refreshPostView(vh);

            // The listeners are replaced on every bind, and each one closes over this holder and
            // its own interaction type.
            vh.postView.setOnClickListener(interaction(vh, InteractionType.Details));
            vh.heartIcon.setOnClickListener(interaction(vh, InteractionType.Heart));
            vh.menuView.setOnClickListener(interaction(vh, InteractionType.MenuPan));
            vh.menuFlagView.setOnClickListener(interaction(vh, InteractionType.Flag));
            vh.menuShareView.setOnClickListener(interaction(vh, InteractionType.Share));
            vh.menuSubscriptionView.setOnClickListener(
                    interaction(vh, InteractionType.Subscription));
        }

        private View.OnClickListener interaction(final PostViewHolder vh,
                                                 final InteractionType type) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result of onInteraction is dropped here.
                    onInteraction(vh, type);
                }
            };
        }
    }

    /** The bar above the feed; the lightbox slides it away while it shows. */
    public class HeaderBar {
        public void hide() {
            // Slides up by its own height, so it ends just above the top edge; its visibility is
            // left unchanged.
            ViewPropertyAnimator.animate(headerContainer)
                    .translationY(-headerContainer.getHeight()).setDuration(220).start();
        }

        public void show() {
            // Made visible first in case setHeaderVisibility hid it, then slid back to its place.
            headerContainer.setVisibility(View.VISIBLE);
            ViewPropertyAnimator.animate(headerContainer)
                    .translationY(0).setDuration(220).start();
        }
    }

    /** The panel the header's menu button opens over the left of the screen. */
    public class SideMenu {
        private final View panel;

        SideMenu(View panel) {
            this.panel = panel;
        }

        public boolean isOpen() {
            return panel.getVisibility() == View.VISIBLE;
        }

        public void open() {
            panel.setVisibility(View.VISIBLE);
            // bringToFront lifts the panel above its siblings, so it is drawn over them.
            panel.bringToFront();
        }

        public void close() {
            panel.setVisibility(View.GONE);
        }

        /**
         * Told when a list stops scrolling. The menu opens only from the header button, so
         * there is no edge drag to give back to it.
         */
        public void onListScrollStopped(Context context, ListView listView) {
        }
    }

    private class MainSessionListener extends AppSessionListener {
        @Override
        public void onFeedResponse(int status, String reqId, boolean hasNewBeyondPosts,
                                   boolean hasNewCirclePosts, boolean isLoggedOut,
                                   long rateTimeRemaining) {
            // Any feed answer just redraws; the status and the other arguments are not read.
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onNotificationsResponse(int status, String reqId,
                                            ArrayList<ClientNotification> notifications) {
            refreshNotifications();
        }

        @Override
        public void onContinuationResponse(int status, String reqId) {
            // Cleared whatever the status, so a failed page is asked for again on the next scroll
            // that reaches the end.
            loadingMore = false;
            feedAdapter.notifyDataSetChanged();
        }

        /** The server has the new secret: the feed is loaded again and shows it as posted. */
        @Override
        public void onPublishPostResponse(int status, String reqId, PendingSecretPost post,
                                          boolean shouldInviteFriends, boolean shouldShowRateDialog,
                                          RateAppCopy rateAppCopy) {
            session.refreshPosts(false);
        }

        /** The opened post as the server has it, with its comments. */
        @Override
        public void onMarkReadResponse(int status, String reqId, SecretPost post, String postId) {
            // A null post leaves the cache and the views unchanged.
            if (post == null) {
                return;
            }
            SecretCache.cachePost(post);
            feedAdapter.notifyDataSetChanged();
            // Only the post still on screen is refreshed. postId must equal currentPostId, which
            // openPost and Details set and onLightboxClosed clears.
            if (lightbox.isVisible() && postId != null && postId.equals(currentPostId)) {
                lightbox.refreshPost(post);
                // Runs after every such refresh; showCommentsCoachmark itself skips when a
                // coachmark is already up.
                showCommentsCoachmark();
            }
        }

        @Override
        public void onCommentOnPostResponse(int status, String reqId, SecretComment comment,
                                            SecretPost parent, String title, String body) {
            // The server's body text is shown as a toast only when it is not empty; nothing else
            // here reacts to the comment.
            if (!TextUtils.isEmpty(body)) {
                Toast.makeText(getApplicationContext(), body, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class MainCacheListener extends SecretCacheUpdatesListener {
        @Override
        public void onItemChanged(int section, int position) {
            // Every cache change redraws the whole feed; section and position are not used.
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onSectionUpdated(int section) {
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPendingPostAdded() {
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onCommentAdded(SecretComment comment, SecretPost post) {
            // The lightbox is told first, and only while it shows; the feed redraws either way.
            if (lightbox.isVisible()) {
                lightbox.onCommentAdded(comment, post);
            }
            feedAdapter.notifyDataSetChanged();
        }

        @Override
        public void onPostChanged(SecretPost post) {
            feedAdapter.notifyDataSetChanged();
        }
    }
}
