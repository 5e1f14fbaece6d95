/*
 * Shows a single post full screen over the feed, with its comment list, comment input and chat
 * badge. initView has to run first because it sets the activity and finds every view;
 * layoutForSize then sizes the comment header and footer from the screen width. modalHolder,
 * detailsView and parallaxListener are not assigned in this class, and every show path
 * dereferences them, so they must be set before a post is shown. showFromFeed or
 * showFromNotification loads a cached post into modalHolder and showPost animates it in; hide
 * animates it back out. Touches go first to the swipe handler, and taps reach onInteraction. Both
 * inner classes share the visible, transitioning, pendingAction and pendingAltAction flags.
 */
package ly.secret.android.ui.feed;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import ly.secret.android.AppController;
import ly.secret.android.adapters.BasePostViewHolder;
import ly.secret.android.adapters.CommentsAdapter;
import ly.secret.android.adapters.CommentsAdapter$CommentsViewHolder;
import ly.secret.android.adapters.PostListItem;
import ly.secret.android.adapters.PostViewHelper;
import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.chat.DBCreateUtil;
import ly.secret.android.chat.model.ChatFriendObjDB;
import ly.secret.android.chat.model.ResponseNotifyCount;
import ly.secret.android.chat.model.ResponseNotifyObj;
import ly.secret.android.chat.ui.ChatViewActivity;
import ly.secret.android.china.R;
import ly.secret.android.model.LocalDataUpdatesListener;
import ly.secret.android.model.SecretCache;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.ui.animation.AnimatorListenerHelper;
import ly.secret.android.ui.widget.AdvancedEditText;
import ly.secret.android.utils.KeyboardUtils;
import ly.secret.android.utils.Log;
import ly.secret.android.utils.MixPanel;
import ly.secret.android.utils.SecretAnimUtil;

public abstract class Lightbox extends RelativeLayout {

    /**
     * Becomes true in showPost and false in hide. Each animation-end callback checks it, so a show
     * that finishes after a hide, or the reverse, does nothing.
     */
    boolean visible = false;
    /**
     * True while a show or hide animation runs, and a Details tap does not close the lightbox
     * during that time. After a show of an unhydrated post it stays true until showPost runs
     * again.
     */
    boolean transitioning = false;

    /**
     * Records whether the last showPost had a hydrated post; refreshPost shows the post again when
     * it did not.
     */
    private boolean postHydrated = false;
    /**
     * These bound the fade amount: 0 means the post chrome is fully shown and 1 means it is fully
     * faded behind the overlay.
     */
    static float minParallax = 0f;
    static float maxParallax = 1f;

    protected int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * The gap kept above and below the comment list, set by layoutForSize.
     */
    int commentPadding;

    protected MainActivity activity = null;
    AppController appController;

    private PostViewHolder feedHolder;
    public DbUtils dbUtils;

    private MixPanel mixPanel;

    boolean commentScrolling = false;
    LocalDataUpdatesListener updatesListener;
    ProgressBar commentProgress;

    TextView postButton;
    private AdvancedEditText disabledCommentInput;

    private View commentsEmptyView;
    protected View commentHeader;
    private View commentFooter;
    ImageView newMessageIcon;

    protected ImageView closeIcon;
    private ImageView disabledPostIcon;
    /**
     * Only one comment holds the highlight at a time; these track which one it is.
     */
    private boolean commentHighlighted;
    private CommentsAdapter$CommentsViewHolder highlightedHolder;

    SecretPost currentPost;

    protected PostViewHolder modalHolder;
    protected ListView commentList;
    private ListView nestedCommentList;
    CommentsAdapter commentsAdapter;
    protected View detailsView;
    private boolean commentFocused;
    private Lightbox$EntryType entryType;
    /**
     * pendingAction means the post menu is open or being swiped open, and pendingAltAction means
     * the heart action is open. While either is set, the next tap closes that action instead of
     * acting on its own.
     */
    boolean pendingAction = false;
    boolean pendingAltAction = false;

    /**
     * Refers to this same view, for use inside the anonymous animation listener in hide.
     */
    protected final Lightbox self;

    protected RelativeLayout postDetails;

    /**
     * The Y position the lightbox starts at when shown and returns to when hidden: the feed card's
     * Y when opened from the feed, and 0 when opened from a notification.
     */
    private float startTranslation;


    View commentPostHolder;
    private TextView newMessageCountView;
    public AdvancedEditText commentInput;

    protected LayoutInflater inflater;
    private Lightbox$LightboxSwipeHandler swipeHandler;
    protected Lightbox$LightboxParallaxListener parallaxListener;


    /**
     * Each constructor only keeps the layout inflater; initView does the rest of the setup.
     */
    public Lightbox(Context context) {
        super(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        self = this;
    }

    public Lightbox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        self = this;
    }

    public Lightbox(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        self = this;
    }

    public void initView(Context context) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The context has to be a MainActivity; any other context makes this cast throw.
        activity = (MainActivity) context;
        mixPanel = MixPanel.getInstance(activity);
        swipeHandler = new Lightbox$LightboxSwipeHandler(this, context);

        // The layout is attached to this view before any findViewById call, since every lookup
        // below depends on it.
        inflater.inflate(R.layout.lightbox, this, true);
        appController = AppController.getInstance(activity);

        commentsEmptyView = findViewById(R.id.comments_empty);

        RelativeLayout relativePost = (RelativeLayout) findViewById(R.id.relative_post_details);

        commentList = (ListView) findViewById(R.id.commentList);

        // The header is inflated against the list so it gets list layout params, but it is not
        // attached. addHeaderView then makes it row 0, which scrolls with the comments and whose
        // position drives the parallax.
        commentHeader = inflater.inflate(
                R.layout.lightbox_comment_header,
                commentList,
                false);

        commentList.addHeaderView(commentHeader);
        commentFooter = inflater.inflate(
                R.layout.lightbox_comment_footer,
                commentList,
                false);

        commentList.addFooterView(commentFooter);

        commentPostHolder = findViewById(R.id.postCommentHolder);
        postButton = (TextView) findViewById(R.id.comment_post_button);
        commentInput = (AdvancedEditText) findViewById(R.id.comment_content);

        disabledCommentInput = (AdvancedEditText) findViewById(R.id.comment_content_disabled);

        closeIcon = (ImageView) findViewById(R.id.post_close_icon);
        disabledPostIcon = (ImageView) findViewById(R.id.comment_post_disabled);

        closeIcon = (ImageView) findViewById(R.id.post_close_icon);
        postButton = (TextView) findViewById(R.id.comment_post_button);

        disabledPostIcon = (ImageView) findViewById(R.id.comment_post_disabled);
        commentProgress = (ProgressBar) findViewById(R.id.post_comment_progress);

        postDetails = (RelativeLayout) findViewById(R.id.relative_post_details);

        // The adapter goes on the list view found within relative_post_details.
        nestedCommentList = (ListView) relativePost.findViewById(R.id.commentList);

        commentsAdapter = new CommentsAdapter(activity);

        nestedCommentList.setAdapter(commentsAdapter);

        initNewMessageViews();
    }

    public void layoutForSize(int width, int height, int padding) {
        screenWidth = width;
        screenHeight = height;
        commentPadding = padding;

        // With a width of 1080 and padding of 40, the header is 1040, the footer 40 and the list's
        // top padding 40. The empty view's top margin is 1120, so the empty message sits below the
        // square post area.
        commentHeader.getLayoutParams().height = screenWidth - commentPadding;
        commentFooter.getLayoutParams().height = commentPadding;

        commentList.setPadding(0, commentPadding, 0, 0);

        RelativeLayout.LayoutParams commentsEmptyLp = (LayoutParams)
                commentsEmptyView.getLayoutParams();

        commentsEmptyLp.topMargin = screenWidth + commentPadding;
        commentsEmptyView.setLayoutParams(commentsEmptyLp);
    }

    public PostViewHolder getModalHolder() {
        return modalHolder;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isCommentScrolling() {
        return commentScrolling;
    }

    public void onCommentAdded(SecretComment comment, SecretPost secretPost) {
        // Only a comment for the post on screen is applied; comments for other posts are ignored.
        if (modalHolder != null &&
                comment.secretId.equals(modalHolder.item.post.id) &&
                commentsAdapter != null
                ) {
            // The input and button were disabled when the comment was submitted; they are enabled
            // again here.
            commentInput.setEnabled(true);
            postButton.setEnabled(true);

            setCommentFooterSize(false);

            commentList.bringToFront();
            detailsView.bringToFront();
            commentsAdapter.addComment(comment);
            commentList.setSelection(commentList.getCount() - 1);

            updateEmptyState(secretPost);

            // Rebinding with the updated post resets the post views, so the stored parallax and
            // scroll offsets are applied again right after.
            modalHolder.item = new PostListItem(secretPost);
            activity.getPostBinder().bind(modalHolder, true);
            parallaxListener.restoreScrollPosition();

            ViewPropertyAnimator.animate(postButton).alpha(1);
            commentProgress.setVisibility(View.INVISIBLE);
            ViewPropertyAnimator.animate(commentProgress).alpha(0);

            commentInput.setText("");
            commentInput.setTextColor(Color.BLACK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later the list scrolls smoothly to the adapter's last index.
                // Older versions jump to position 0.
                commentList.smoothScrollToPositionFromTop(commentsAdapter.getCount(), 0, 200);
            } else {
                commentList.setSelection(0);
            }
        }
    }

    public int getCommentPosition(MotionEvent motionEvent) {
        // Gives the index among the visible children, which is what getChildAt and
        // getCommentHolder expect. With the first visible position at 3, a touch on position 5
        // gives 2. pointToPosition returns -1 when the point is not on a row, so the result can be
        // negative.
        return commentList.pointToPosition((int)motionEvent.getX(), (int)motionEvent.getY()) -
                commentList.getFirstVisiblePosition();
    }

    public void showFromNotification(String id) {
        entryType = Lightbox$EntryType.NOTIFICATION;
        // A start translation of 0 means the lightbox appears already in place, with no slide from
        // a feed card.
        startTranslation = 0f;

        modalHolder.item =
                new PostListItem((SecretPost)SecretCache.getCachedItem(id));

        showPost(false);
    }

    public void showFromFeed(String id, PostViewHolder vh) {
        Log.d("Lightbox", "showFromFeed: " + vh.frameTimestamp);
        entryType = Lightbox$EntryType.FEED;
        feedHolder = vh;
        mixPanel.track("Hard view", "Source", "Stream");
        // The lightbox starts at the feed card's Y position and animates up to 0, so the card
        // appears to expand into place.
        startTranslation = ViewHelper.getY(vh.postView);
        modalHolder.item = new PostListItem((SecretPost)SecretCache.getCachedItem(id));

        showPost(true);
    }

    private void showPost(final boolean showDetails) {
        appController.startLightboxTimer();
        visible = true;
        transitioning = true;

        // Clearing this flag lets updateEmptyState report the read state once for this showing and
        // then set the flag again.
        activity.clearFlag(4);
        // A hydrated post gets the full view with its animated entrance. Anything else gets the
        // placeholder in the else branch below.
        if (modalHolder.item.post != null && modalHolder.item.post.isHydrated()) {
            commentPostHolder.setVisibility(View.VISIBLE);
            findViewById(R.id.post_details_empty).setVisibility(View.GONE);
            findViewById(R.id.relative_post_details).setVisibility(View.VISIBLE);

            postHydrated = true;

            ViewHelper.setY(this, startTranslation);

            final int commentHolderHeight = getResources().
                    getDimensionPixelOffset(R.dimen.post_comment_holder_height);
            // The comment bar starts pushed down by its own height. When a header bar exists it
            // slides up by that same amount while the lightbox animates in, ending at 0.
            ViewHelper.setTranslationY(commentPostHolder, commentHolderHeight);

            activity.getPostBinder().bind(modalHolder, true);
            // Binding resets the post views, so the stored parallax state is applied again right
            // after.
            parallaxListener.restoreScrollPosition();

            currentPost = (SecretPost)modalHolder.item.post;
            commentsAdapter.setPost((SecretPost) modalHolder.item.post);

            updateNewMessageBadge();

            updateEmptyState((SecretPost) modalHolder.item.post);
            setVisibility(View.VISIBLE);
            nestedCommentList.setVisibility(View.VISIBLE);
            postDetails.setVisibility(View.VISIBLE);
            modalHolder.postView.setVisibility(View.VISIBLE);

            commentFooter.getLayoutParams().height = commentPadding;
            SecretAnimUtil.setAlpha(this, 1f);
            ViewPropertyAnimator.animate(this).y(0f)
                    .setInterpolator(new AccelerateInterpolator(1f))
                    .setDuration(220)
                    .setListener(new AnimatorListenerHelper() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (activity.getHeaderBar() != null) {
                                activity.getHeaderBar().hide();
                                commentPostHolder.bringToFront();
                                ViewPropertyAnimator.animate(commentPostHolder)
                                        .translationYBy(-commentHolderHeight)
                                        .setDuration(220)
                                        .start();
                            }
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // If hide() ran before this animation ended, none of the setup below
                            // is done.
                            if (visible) {
                                activity.setHeaderVisibility(View.GONE);
                                if (showDetails)
                                    activity.getFooterBar().setVisibility(View.GONE);

                                // The adapter's listener is registered only after the entrance
                                // animation and removed at the end of hide.
                                updatesListener = commentsAdapter.getUpdatesListener();
                                appController.addLocalDataListener(updatesListener);

                                modalHolder.swipeView.bringToFront();
                                parallaxListener.resetPostAlpha();

                                // The input state depends on the post, so it is set up again for
                                // each post that is shown.
                                resetCommentInput();

                                // Tint the icons so they stay visible on the post background
                                if(modalHolder.item.post != null && modalHolder.item.post.hasImage()){
                                    closeIcon.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
                                    newMessageIcon.setColorFilter(Color.WHITE,PorterDuff.Mode.SRC_ATOP);
                                }else{
                                    closeIcon.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
                                    newMessageIcon.setColorFilter(getResources()
                                            .getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
                                }


                                transitioning = false;

                            }
                        }
                    })
                    .start();
        } else {
            // An unhydrated post shows the empty placeholder and hides the comment bar.
            // transitioning stays true until refreshPost receives the full post and calls showPost
            // again.
            appController.updateReadState(activity.currentPostId, true, 3, activity.getFeedPosition());
            postHydrated = false;
            ViewHelper.setY(this, 0f);
            SecretAnimUtil.setAlpha(this, 1f);
            this.setVisibility(View.VISIBLE);
            findViewById(R.id.post_details_empty).setVisibility(View.VISIBLE);
            findViewById(R.id.relative_post_details).setVisibility(View.GONE);
            commentPostHolder.setVisibility(View.INVISIBLE);
        }
    }

    public boolean isCommentFocused() {
        return commentFocused;
    }

    /**
     * Undoes onCommentFocused, restoring the header height and the empty view margin that
     * layoutForSize set.
     */
    public void resetCommentLayout() {
        commentFocused = false;
        commentInput.clearFocus();
        commentHeader.getLayoutParams().height = screenWidth - commentPadding;

        LayoutParams commentsEmptyLp =
                (LayoutParams) commentsEmptyView.getLayoutParams();
        commentsEmptyLp.topMargin = screenWidth + commentPadding;
        commentsEmptyView.setLayoutParams(commentsEmptyLp);
        commentsEmptyView.bringToFront();
    }

    public void hide() {
        appController.addLightboxDuration();

        // visible is cleared first, so an entrance animation that is still running skips its
        // end-of-animation setup.
        visible = false;
        commentInput.getText().clear();

        transitioning = true;

        activity.setFlag(4);
        modalHolder.postView.setOnClickListener(null);

        ArrayList<Animator> anims = new ArrayList<Animator>();
        if (feedHolder != null && feedHolder.postView != null) {
            // The feed card moves from -startTranslation back to 0 while the lightbox slides down
            // to startTranslation and fades out, all over 220 ms.
            anims.add(ObjectAnimator.ofFloat(feedHolder.postView, "translationY", -startTranslation, 0f));
        }

        anims.add(ObjectAnimator.ofFloat(this, "translationY", 0, startTranslation));
        anims.add(ObjectAnimator.ofFloat(this, "alpha", 1f, 0f));

        AnimatorSet anim = new AnimatorSet();
        anim.setDuration(220);
        anim.playTogether(anims);
        anim.setInterpolator(new DecelerateInterpolator(1f));
        anim.addListener(new AnimatorListenerHelper() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // If the lightbox was shown again before this animation ended, it is left visible
                // and the listener stays registered.
                if (!visible) {
                    appController.removeLocalDataListener(updatesListener);

                    self.findViewById(R.id.relative_post_details).setVisibility(View.GONE);
                    self.setVisibility(View.GONE);
                    setVisibility(View.GONE);
                    modalHolder.postView.setVisibility(View.GONE);
                    commentList.setVisibility(View.GONE);
                    transitioning = false;
                }
            }
        });
        anim.start();

        // Whichever bar the activity uses is brought back: the header when there is no footer bar,
        // otherwise the footer.
        if (!activity.usesFooterBar()) {
            activity.setHeaderVisibility(View.VISIBLE);
        } else {
            activity.getFooterBar().setVisibility(View.VISIBLE);
        }

        if (activity.getHeaderBar() != null)
            activity.getHeaderBar().show();
    }

    public boolean isPostHydrated() {
        return postHydrated;
    }

    public CommentsAdapter$CommentsViewHolder getCommentHolder(int pos) {
        // pos is a child index as returned by getCommentPosition; the child's tag holds its view
        // holder.
        return ((CommentsAdapter$CommentsViewHolder)
                commentList.getChildAt(pos).getTag());
    }

    public void scrollToTop() {
        setCommentsListEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            commentList.smoothScrollToPositionFromTop(-9000, 0, 200);
        } else {
            commentList.setSelection(0);
        }
    }

    public void setCommentsListEnabled(boolean enabled) {
        commentList.setEnabled(enabled);
        // The list's enabled state and the request that parents not intercept its touches are set
        // together.
        commentList.requestDisallowInterceptTouchEvent(enabled);
    }

    public void refreshPost(SecretPost secretPost) {
        modalHolder.item = new PostListItem(secretPost);
        activity.getPostBinder().bind(modalHolder, true);
        PostViewHelper.refreshPostView(modalHolder);
        parallaxListener.restoreScrollPosition();

        commentsAdapter.setPost((SecretPost) modalHolder.item.post);

        // The flag is set before updateEmptyState, so a refresh does not report the read state
        // again, and an empty list shows its message instead of the spinner.
        activity.setFlag(4);

        updateEmptyState(secretPost);

        commentsAdapter.notifyDataSetChanged();

        // This finishes a show that earlier went to the placeholder because the post was not
        // hydrated.
        if (!this.isPostHydrated()) {
            showPost(false);
        }
    }


    /**
     * Does the same as onCommentAdded without changing the input, footer, layer order or scroll
     * position.
     */
    public void addComment(SecretComment secretComment, SecretPost currentPost) {
        commentsAdapter.addComment(secretComment);
        commentList.setSelection(commentList.getCount() - 1);

        updateEmptyState(currentPost);
        modalHolder.item = new PostListItem(currentPost);
        activity.getPostBinder().bind(modalHolder, true);
        parallaxListener.restoreScrollPosition();
    }

    final void resetCommentInput() {
        commentProgress.setVisibility(View.INVISIBLE);

        // The comment overlay is cleared and any progress from a previous submission is hidden.
        SecretAnimUtil.setAlpha(modalHolder.commentOverlay, 0.0f);

        ViewPropertyAnimator.animate(postButton).alpha(1);
        commentProgress.setVisibility(View.INVISIBLE);
        ViewPropertyAnimator.animate(commentProgress).alpha(0);

        commentInput.setText("");
        commentInput.setTextColor(Color.BLACK);
        // Only a hydrated post that allows comments gets the live input; otherwise the disabled
        // input and icon are shown.
        if (modalHolder.item.post != null &&
                modalHolder.item.post.isHydrated() &&
                modalHolder.item.post.canComment) {
            disabledPostIcon.setVisibility(View.GONE);

            postButton.setVisibility(View.VISIBLE);
            commentInput.setHint(R.string.comment_hint);
            commentInput.setVisibility(View.VISIBLE);
            disabledCommentInput.setVisibility(View.GONE);
            postButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    String commentText = commentInput.getText().toString().trim();
                    // Text that is empty after trimming only shows a toast; nothing is sent.
                    if (commentText.length() == 0) {
                        Toast.makeText(
                                activity.getApplicationContext(),
                                getResources().getString(R.string.comment_empty_enter),
                                Toast.LENGTH_SHORT
                        ).show();
                    } else {
                        // The input stays disabled until onCommentAdded, or any updateEmptyState
                        // call, enables it again.
                        commentInput.setEnabled(false);
                        postButton.setEnabled(false);

                        ViewPropertyAnimator.animate(postButton).alpha(0);
                        commentProgress.setVisibility(View.VISIBLE);
                        ViewPropertyAnimator.animate(commentProgress).alpha(1);

                        modalHolder.postView.setHasTransientState(false);
                        appController.commentOnPost(modalHolder.item.post, commentText);

                        MixPanel.getInstance(activity).trackEvent("Pressed Post Comment");
                        // The submitted text is greyed out and the layout is taken out of focused
                        // mode before the keyboard is hidden.
                        commentInput.setTextColor(getResources()
                                .getColor(R.color.grey_strong_alpha));
                        commentInput.clearFocus();
                        resetCommentLayout();
                        KeyboardUtils.hideKeyboard(commentInput);
                    }
                }
            });

            commentInput.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // Gaining focus closes the side menu, switches to the focused layout and opens
                    // the keyboard.
                    if (hasFocus) {
                        if (activity.getSideMenu().isOpen()) {
                            activity.getSideMenu().close();
                        }

                        onCommentFocused();
                        KeyboardUtils.showKeyboard(commentInput);
                    }
                }
            });

            commentInput.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activity.getSideMenu().isOpen()) {
                        activity.getSideMenu().close();
                    }
                }
            });
        } else {
            disabledPostIcon.setVisibility(View.VISIBLE);

            disabledPostIcon.setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
            postButton.setVisibility(View.GONE);
            commentInput.setVisibility(View.GONE);
            disabledCommentInput.setVisibility(View.VISIBLE);
        }
    }

    public ListView getCommentsListView() {
        return commentList;
    }

    /**
     * The header collapses to zero height and the post fades fully behind the overlay. The post
     * view moves up by half the header height, and the empty view moves up to twice the padding.
     */
    final void onCommentFocused() {
        commentFocused = true;

        commentHeader.getLayoutParams().height = 0;
        commentList.bringToFront();
        commentsEmptyView.bringToFront();
        detailsView.bringToFront();
        closeIcon.bringToFront();

        parallaxListener.setParallaxOffset(maxParallax);
        parallaxListener.setScrollOffset(parallaxListener.getHeaderOffset());
        setCommentFooterSize(true);

        LayoutParams commentsEmptyLp =
                (LayoutParams) commentsEmptyView.getLayoutParams();

        commentsEmptyLp.topMargin = commentPadding * 2;
        commentsEmptyView.setLayoutParams(commentsEmptyLp);

    }

    private void setCommentFooterSize(boolean focused) {
        // With no comments the footer is a full screen width tall. With one comment while focused
        // it is three paddings, or 120 for a padding of 40. In every other case it is one padding.
        if (commentsAdapter.getCount() == 0) {
            commentFooter.getLayoutParams().height = screenWidth;
        } else {
            if (commentsAdapter.getCount() < 2 && focused) {
                commentFooter.getLayoutParams().height = commentPadding * 3;
            } else {
                commentFooter.getLayoutParams().height = commentPadding;
            }
        }
    }

    private void updateEmptyState(SecretPost post) {
        // The input and button are always enabled here, which also ends the disabled state set by
        // a pending submission.
        commentInput.setEnabled(true);
        postButton.setEnabled(true);
        if (post != null &&
                (post.comments == null ||
                post.comments.isEmpty())) {
            commentsEmptyView.setVisibility(View.VISIBLE);
            TextView emptyText = (TextView) commentsEmptyView.findViewById(R.id.txt_empty);
            View progress = commentsEmptyView.findViewById(R.id.progress);

            // The first call after showPost clears the flag shows the spinner and reports the read
            // state. Later calls show a message that depends on canComment.
            if (!activity.hasFlag(4)) {
                progress.setVisibility(View.VISIBLE);
                activity.setFlag(4);
                emptyText.setVisibility(View.GONE);
                appController.updateReadState(post.id, true, -1, activity.getFeedPosition());
            } else if (post.canComment) {
                progress.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.comment_empty);
            } else {
                progress.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.comment_empty_locked);
            }
        } else {
            commentsEmptyView.setVisibility(View.GONE);
            // A post that has comments also reports its read state once per showing. A null post
            // only sets the flag.
            if (!activity.hasFlag(4)) {
                activity.setFlag(4);
                if (post != null)
                    appController.updateReadState(post.id, true, -1,
                            activity.getFeedPosition());
            }
        }
    }

    public void resumePendingAction() {
        // These run only while their flag is set. They close the open menu or heart action, clear
        // the flag and enable the comment list again.
        if (pendingAction) {
            setCommentsListEnabled(true);
            PostViewHelper.toggleMenu(modalHolder, activity);
            pendingAction = false;
        }
    }

    public void resumePendingAltAction() {
        if (pendingAltAction) {
            setCommentsListEnabled(true);
            PostViewHelper.closeHeartAction(modalHolder, activity);
            pendingAltAction = false;
        }
    }

    public boolean onInteraction(BasePostViewHolder vh, InteractionType type) {
        boolean result = true;

        // While the side menu is open, every interaction is ignored and true is returned.
        if (!activity.getSideMenu().isOpen()) {
            switch (type) {
                case Details:
                    if (isCommentFocused()) {
                        KeyboardUtils.hideKeyboard(commentInput);
                        resetCommentLayout();

                    }

                    // A tap closes any open menu or heart action first. Only when neither is open,
                    // and no animation is running, does it close the lightbox.
                    if (pendingAction) {
                        resumePendingAction();
                    } else if (pendingAltAction) {
                        resumePendingAltAction();
                    } else if (!transitioning) {
                        activity.onLightboxClosed();
                        hide();
                    }
                    break;
                case MenuPan:
                    if (isVisible()) {
                        if (pendingAction) {
                            resumePendingAction();
                        } else if (pendingAltAction) {
                            resumePendingAltAction();
                        } else {
                            // Opening the menu by panning disables the comment list until the menu
                            // is resumed.
                            setCommentsListEnabled(false);
                            setPendingPost(modalHolder);
                        }
                    }

                    break;
                case ScrollDetails:
                    if (isCommentFocused()) {
                        resetCommentLayout();
                        KeyboardUtils.hideKeyboard(commentInput);
                    }
                    scrollToTop();
                    break;
                case Remove:
                    activity.onLightboxClosed();
                    hide();
                    break;
                case Heart:
                    PostViewHolder pvh = (PostViewHolder) vh;
                    if (pendingAction) {
                        resumePendingAction();
                    } else if (pendingAltAction) {
                        resumePendingAltAction();
                    } else {
                        // The method returns false only when a heart tap finds that the post
                        // cannot be hearted.
                        if (pvh.canHeart()) {
                            onHeartPost(pvh, getContext());
                        } else {
                            result = false;
                        }
                    }
                    break;
                case Flag:
                case Share:
                case Subscription:
                    // After these actions the menu is closed if it was pending.
                    resumePendingAction();
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // With no post view the event is dropped and false is returned. Otherwise the swipe
        // handler sees it first, unless the side menu is open, and the children get it only when
        // the handler does not consume it.
        return ((getModalHolder() != null &&
                getModalHolder().postView != null) && ((activity.getSideMenu().isOpen() ?
                false :
                swipeHandler.onTouch(getModalHolder().postView, motionEvent)) ||
                super.dispatchTouchEvent(motionEvent)));
    }

    void clearPostAction(PostViewHolder pvh, Context context) {
        pendingAction = false;
        PostViewHelper.closeMenu(pvh, context);
    }

    /**
     * This toggles the menu and marks it pending, so the next tap or swipe closes it.
     */
    public void setPendingPost(PostViewHolder pvh) {
        pendingAction = true;
        PostViewHelper.toggleMenu(pvh, activity);
    }

    void animatePostSwipe(Resources resources, PostViewHolder pvh, int x, int startX) {
        pendingAction = true;
        PostViewHelper.startMenuSwipe(resources, pvh, x, startX);
    }

    void animatePostPosition(PostViewHolder pvh, int x, int startX) {
        pendingAction = false;
        PostViewHelper.moveMenuSwipe(pvh, x, startX);
    }

    void onHeartPost(PostViewHolder pvh, Context context) {
        pendingAltAction = true;
        PostViewHelper.openHeartAction(pvh, context);
    }

    public void setCommentHighlight(ListView commentList,
                                    CommentsAdapter$CommentsViewHolder holder, boolean state) {
        // A null holder, or a request for the state the holder already has, changes nothing.
        if (holder == null ||
                (state && holder.highlighted) ||
                (!state && !holder.highlighted)) {
            return;
        }

        // The list stays disabled after this until setCommentsListEnabled(true) runs.
        commentList.setEnabled(false);
        if (state) {
            // A comment that is already highlighted has its spring sent back to 0 before the new
            // one is set to 1.
            if (commentHighlighted) {
                highlightedHolder.highlightSpring.setEndValue(0);
                highlightedHolder.highlighted = false;
            }

            holder.highlighted = true;
            holder.highlightSpring.setEndValue(1);
            commentHighlighted = true;
            highlightedHolder = holder;
        } else {
            holder.highlighted = false;
            holder.highlightSpring.setEndValue(0);
            commentHighlighted = false;
        }
    }

    // 处理detail页面中，对于新消息的机制 ======================================


    private void initNewMessageViews(){
        // These views are the chat icon and its count badge, which updateNewMessageBadge fills in.
        newMessageIcon = (ImageView) findViewById(R.id.iv_lightbox_new_msg);
        newMessageCountView = (TextView) findViewById(R.id.text_count);
    }

    /**
     * update chat new message badge
     */
    public void updateNewMessageBadge() {

        // Nothing happens until showPost has set currentPost.
        if(currentPost!=null) {
            dbUtils = DBCreateUtil.getInstance().getDbUtils(activity);

            try {

                int newMessageCount = 0;

                // Adds up the new-message counts across all chats of every notification for this
                // post.
                if(MainActivity.chatNotifications != null){
                    for (ResponseNotifyObj notification : MainActivity.chatNotifications) {
                        if (notification.getSecretId().equals(currentPost.id)) {
                            for (ResponseNotifyCount chatCount : notification.getChats()) {
                                newMessageCount += chatCount.getNewMessageCount();
                            }
                        }
                    }
                }


                if (newMessageCount > 0) {
                    newMessageCountView.setVisibility(View.VISIBLE);
                    newMessageCountView.setText("" + newMessageCount);
                } else {
                    newMessageCountView.setVisibility(View.GONE);
                }

                // The icon is shown when there are new messages or a chat row is stored for this
                // post; it is hidden only when neither holds.
                ChatFriendObjDB chatFriend = dbUtils.findFirst(Selector.from(ChatFriendObjDB.class)
                        .where("secret_id", "=", currentPost.id));

                if ((chatFriend == null ) && newMessageCount<=0 ) {
                    newMessageIcon.setVisibility(View.GONE);
                    newMessageCountView.setVisibility(View.GONE);
                    Log.v("zcz", "cfoj====null");
                } else {
                    Log.v("zcz", "cfoj!=null");
                    newMessageIcon.setVisibility(View.VISIBLE);

                    newMessageIcon.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity,
                                    ChatViewActivity.class);
                            intent.putExtra("fromLightBoxMsgIconClick", true);
                            // Clicking the icon opens the chat screen for this post.
                            intent.putExtra("secretID", currentPost.id);
                            activity.startActivity(intent);
                        }
                    });
                }


            } catch (DbException e) {
                // A database error is only logged. The count view keeps the state set above, and
                // the icon keeps its previous state.
                e.printStackTrace();
            }
        }
    }
}
