/*
 * Shows one-off tooltip bubbles, called coachmarks here, over either a post in the feed or a
 * comment avatar in a comments list, and stores when each kind was dismissed in the default shared
 * preferences so shouldShow can keep it hidden for 24 hours. One instance per context owns
 * reusable views: a transparent panel over the parent, a strip image pointing at the target, the
 * inflated bubble, and an optional icon or avatar copy. showForPost computes the strip's layout
 * for its type and passes it to addCoachmarkViews, while showInList picks a comment row and builds
 * the overlay inside the list's RelativeLayout parent. The bubble's OK button calls recordAndHide,
 * which saves the time and then tears the views down through reset or hide.
 */
package ly.secret.android.ui.coachmarks;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import ly.secret.android.adapters.FeedAdapter;
import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.china.R;
import ly.secret.android.model.SecretComment;
import ly.secret.android.model.SecretPost;
import ly.secret.android.ui.MainActivity;
import ly.secret.android.utils.SecretAnimUtil;
import ly.secret.android.utils.SizeUtils;
import ly.secret.android.utils.Util;

public class Coachmarks {

    /**
     * Each constant pairs the bubble's text resource, the id of the view the strip points at, and
     * the preference key holding its dismissal time; several constants share a target id, such as
     * the three label types on deliveredLabelText.
     */
    public static enum CoachmarkType {
        HEART(R.string.secret_tooltip_heart,
                R.id.heart_icon,
                "coachmark_heart"),
        MENU(R.string.secret_tooltip_menu,
                R.id.flagIcon,
                "coachmark_menu"),
        STARRED_SECRET(R.string.secret_tooltip_popular,
                R.id.deliveredLabelText,
                "coachmark_starred"),
        THREE_OR_MORE(R.string.secret_tooltip_distant,
                R.id.deliveredLabelText,
                "coachmark_friend_loved"),
        YOUR_CIRCLE(R.string.secret_tooltip_hidden,
                R.id.deliveredLabelText,
                "coachmark_your_circle"),
        UNIQUE_ICON(R.string.coachmark_unique_icon,
                R.id.comment_avatar,
                "coachmark_unique_icon"),
        CROWN_AVATAR(R.string.coachmark_crown_avatar,
                R.id.comment_avatar,
                "coachmark_crown_avatar"),
        /**
         * View.NO_ID: there is no target view for this type.
         */
        NOTIFICATION(R.string.coachmark_notification,
                View.NO_ID,
                "coachmark_notification"),
        POLL(R.string.coachmark_poll,
                R.id.heart_icon,
                "coachmark_poll");

        private int textResId;
        private int targetViewId;
        /**
         * shouldShow and saveTimestamp read and write a long under this key, so two constants
         * sharing a key would suppress each other.
         */
        private String prefKey;

        CoachmarkType(int textResId, int targetViewId, String prefKey) {
            this.textResId = textResId;
            this.targetViewId = targetViewId;
            this.prefKey = prefKey;
        }

        public int getTextResId() {
            return textResId;
        }

        public int getTargetViewId() {
            return targetViewId;
        }

        public String getPrefKey() {
            return prefKey;
        }
    }

    /**
     * Last type shown; recordAndHide saves its timestamp under this type's key, and
     * addCoachmarkViews checks this field rather than its own parameter.
     */
    CoachmarkType type;

    public SecretPost post;
    /**
     * Null while a comment-list coachmark is up, since showInList clears it; recordAndHide and
     * hide use that to tell the two modes apart.
     */
    public PostViewHolder postViewHolder;

    /**
     * Inflated once by inflateCoachmark and reused for every type, only its text changing.
     */
    private View coachmarkView;
    private TransparentPanel transparentPanel;
    private ImageView backgroundView;
    private ImageView iconView;
    private ImageView avatarImage;
    private LayoutInflater inflater;
    private Context context;
    private SharedPreferences preferences;
    private FrameLayout.LayoutParams iconParams;
    private FrameLayout.LayoutParams wrapContentParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT);
    /**
     * Makes the transparent panel fill a post's FrameLayout in addCoachmarkViews.
     */
    FrameLayout.LayoutParams fullParams;

    private FeedAdapter adapter;
    private ListView feedListView;
    /**
     * Comment list disabled by showInList; reset enables it again.
     */
    private ListView listView;

    /**
     * Set only by showInList once a row is chosen and cleared by reset; showForPost does not touch
     * it.
     */
    private boolean active;

    private static Coachmarks instance;

    /**
     * The strip image and transparent panel are built once here and moved between parents on each
     * show.
     */
    private Coachmarks(Context context, ListView feedListView, FeedAdapter adapter) {
        this.feedListView = feedListView;
        this.context = context;
        this.adapter = adapter;
        inflater = LayoutInflater.from(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        backgroundView = new ImageView(context);
        // A RelativeLayout rule refers to a sibling by id, so the strip needs one for the
        // ALIGN_BOTTOM rule in showInList.
        backgroundView.setId(1145643);
        backgroundView.setBackgroundResource(R.drawable.dialog_coachmark);
        transparentPanel = new TransparentPanel(context);
        fullParams =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Only the first call's arguments from a context are used; later calls from it return the same
     * instance with its original list and adapter. Another context, such as the activity made
     * again after a rotation, gets a new instance.
     */
    public static Coachmarks getInstance(Context context, ListView listView, FeedAdapter adapter) {
        if (instance  == null || instance.context != context) {
            instance = new Coachmarks(context, listView, adapter);
        }

        return instance;
    }

    /**
     *
     * Show coachmark in single comments list
     */
    public void showInList(MainActivity activity, ListView listView) {

        // With no rows laid out there is no child view to measure positions from.
        if (listView.getChildCount() < 1) return;
        // A null holder marks this as a list coachmark for recordAndHide and hide.
        postViewHolder = null;

        // Get the active comment at the middle of the screen
        int firstVisibleIndex = listView.getFirstVisiblePosition();
        int lastVisibleIndex = listView.getLastVisiblePosition();
        // Integer midpoint of the visible range: first 4 and last 11 give row 7.
        int index = (firstVisibleIndex + lastVisibleIndex) / 2;
        int indexForCoachmark = -1;

        if (index < listView.getCount()) {
            // UNIQUE_ICON is chosen when the middle comment is not by the author; otherwise
            // CROWN_AVATAR needs an author comment found from three rows below the first visible
            // one, and type is set only when such a row is found.
            if (listView.getItemAtPosition(index) != null
                    && !((SecretComment) listView.getItemAtPosition(index)).author
                    && shouldShow(CoachmarkType.UNIQUE_ICON)) {
                type = CoachmarkType.UNIQUE_ICON;
                indexForCoachmark = index;
            } else if (shouldShow(CoachmarkType.CROWN_AVATAR)) {
                // Below Honeycomb, with the last visible position equal to the count, the scan
                // stops one row earlier and does no null check: first 0 and last 8 scan rows 3 to
                // 6 here but 3 to 7 in the other branch.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && lastVisibleIndex == listView.getCount()) {
                    indexForCoachmark = -1;

                    for (int i = firstVisibleIndex + 3; i < lastVisibleIndex - 1; i++) {
                        if (((SecretComment) listView.getItemAtPosition(i)).author) {
                            indexForCoachmark = i;
                            type = CoachmarkType.CROWN_AVATAR;
                            break;
                        }
                    }
                } else {
                    for (int i = firstVisibleIndex + 3; i < lastVisibleIndex; i++) {
                        if (listView.getItemAtPosition(i) == null) {
                            continue;
                        }
                        if (((SecretComment) listView.getItemAtPosition(i)).author) {
                            indexForCoachmark = i;
                            type = CoachmarkType.CROWN_AVATAR;
                            break;
                        }
                    }
                }
            }
        }

        // No qualifying row leaves the list and its parent untouched.
        if (indexForCoachmark < 0) return;

        // The list is disabled and its parents told not to intercept touches so rows stay still
        // under the overlay; reset undoes both.
        listView.setEnabled(false);
        this.listView = listView;
        listView.requestDisallowInterceptTouchEvent(true);
        active = true;

        // getChildAt counts only attached rows, so the adapter position is made relative to the
        // first visible one: comment 7 with first 4 is child 3.
        View commentChild = listView.getChildAt(indexForCoachmark - firstVisibleIndex);
        View avatarView = commentChild.findViewById(R.id.comment_avatar);
        if (avatarView == null) return;
        // The strip is 12dp wider than the avatar and shifted 6dp left, so it extends 6dp past
        // each side; its top sits 28dp, its own height, above the avatar in the parent's
        // coordinates.
        RelativeLayout.LayoutParams stripParams =
                new RelativeLayout.LayoutParams(avatarView.getWidth() + (SizeUtils.dpToPx(context, 12)),  // 6dp extra on each side
                        SizeUtils.dpToPx(context, 28));
        stripParams.leftMargin = (int) ViewHelper.getX(avatarView) -
                SizeUtils.dpToPx(context, 6);
        stripParams.topMargin = avatarView.getTop() + commentChild.getTop() - SizeUtils.dpToPx(context, 28);
        // The overlay views are added to the list's parent, which must be a RelativeLayout or this
        // cast throws ClassCastException.
        RelativeLayout parentView = (RelativeLayout) listView.getParent();
        RelativeLayout.LayoutParams coachmarkParams =
                new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        int horizontalPadding = SizeUtils.dpToPx(context, 20);

        coachmarkParams.leftMargin = horizontalPadding;
        coachmarkParams.rightMargin = horizontalPadding;

        View coachmark = inflateCoachmark(type);
        RelativeLayout.LayoutParams transparentPanelParams = new RelativeLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A View can have only one parent, so each reused view is detached before addView; the add
        // order panel, strip, avatar copy, bubble makes later views draw on top.
        if (transparentPanel.getParent() != null) {
            ((ViewGroup) transparentPanel.getParent()).removeView(transparentPanel);
        }
        parentView.addView(transparentPanel, transparentPanelParams);

        if (backgroundView.getParent() != null)
            ((ViewGroup) backgroundView.getParent()).removeView(backgroundView);
        parentView.addView(backgroundView, stripParams);

        // A copy of the row's avatar is drawn above the panel so it stays visible. Author comments
        // get a white crown on a blue circle; others get their symbol tinted with the comment's
        // color over a circle of that color at alpha 0x40.
        avatarImage  = new ImageView(context);
        int padding = SizeUtils.dpToPx(context, 6);
        avatarImage.setPadding(padding, padding, padding, padding);
        SecretComment comment = (SecretComment) listView.getItemAtPosition(indexForCoachmark);
        if (comment.author) {
            avatarImage.setColorFilter(Color.WHITE);
            avatarImage.setImageResource(R.drawable.ic_avatar_crown);
            Drawable blueColorCircle = context.getResources().getDrawable(R.drawable.avatar_circle);

            blueColorCircle.setColorFilter(
                    Color.rgb(0x58, 0xb6, 0xe1), PorterDuff.Mode.SRC_ATOP
            );

            Util.setBackgroundDrawable(avatarImage, blueColorCircle);

        }else {
            int avatarColor =
                    Color.rgb(comment.avatarColorR.shortValue(),
                            comment.avatarColorG.shortValue(),
                            comment.avatarColorB.shortValue());

            avatarImage.setColorFilter(avatarColor);
            Glide.with(context).load(
                    SizeUtils.resolveImageUrl(context, comment.avatarSymbolUrl)).into(avatarImage);

            Drawable lightColorCircle = context.getResources().getDrawable(R.drawable.avatar_circle);
            lightColorCircle.setColorFilter(Color.argb(0x40, comment.avatarColorR.shortValue(),
                    comment.avatarColorG.shortValue(), comment.avatarColorB.shortValue()), PorterDuff.Mode.SRC_ATOP );
            Util.setBackgroundDrawable(avatarImage, lightColorCircle);
        }
        // getDimension returns pixels, so dividing by density gives whole dp: 40px at density 2 is
        // 20dp, and the copy is sized from 24dp.
        int avatarSizeDP = (int) (context.getResources().getDimension(R.dimen.commentAvatarSize) / context.getResources().getDisplayMetrics().density);
        int avatarSizePX = SizeUtils.dpToPx(context, avatarSizeDP + 4); // avatar size plus 4dp padding, in px
        RelativeLayout.LayoutParams avatarLp = new RelativeLayout.LayoutParams(avatarSizePX, avatarSizePX);
        avatarLp.leftMargin = avatarView.getLeft() + commentChild.getLeft() - SizeUtils.dpToPx(context, 2); // - padding
        // The copy starts 2dp left of the avatar and, after adding 6dp and removing 2dp, 4dp below
        // its top.
        avatarLp.topMargin = avatarView.getTop() + commentChild.getTop() + SizeUtils.dpToPx(context, 6) - SizeUtils.dpToPx(context, 2); // - padding
        parentView.addView(avatarImage, avatarLp);

        // The bubble's bottom aligns with the strip's bottom and is raised by 28dp, the strip's
        // height, so it sits directly above the strip.
        coachmarkParams.addRule(RelativeLayout.ALIGN_BOTTOM, backgroundView.getId());
        coachmarkParams.bottomMargin = SizeUtils.dpToPx(context, 28);

        if (coachmark.getParent() != null)
            ((ViewGroup) coachmark.getParent()).removeView(coachmark);

        parentView.addView(coachmark, coachmarkParams);

        // Both views fade to full opacity over 100 ms through the nineoldandroids animator.
        ViewPropertyAnimator.animate(coachmark)
                .setDuration(100)
                .alpha(1f);

        ViewPropertyAnimator.animate(backgroundView)
                .setDuration(100)
                .alpha(1f);

    }

    /**
     * Requires type to be one of the six switch cases and context to be a MainActivity; any other
     * type leaves lp null, and reading lp.bottomMargin below then throws NullPointerException.
     * shouldShow is not consulted here.
     */
    public void showForPost(CoachmarkType type, PostViewHolder postViewHolder, SecretPost secretPost) {
        this.postViewHolder = postViewHolder;
        this.postViewHolder.coachmarkShown = true;
        this.type = type;
        FrameLayout frameLayout = (FrameLayout) this.postViewHolder.rootView.findViewById(R.id.postViewHolder);
        View coachmarkTarget = frameLayout.findViewById(type.getTargetViewId());
        FrameLayout.LayoutParams lp = null;
        switch (type) {
            case STARRED_SECRET:
            case THREE_OR_MORE:
            case YOUR_CIRCLE:
                // Label types: the strip is as wide as the label, 28dp high, anchored bottom-left
                // 15dp from the edge, and raised by the label's height plus 15dp and the post's
                // bottom margin.
                lp = new FrameLayout.LayoutParams(coachmarkTarget.getWidth(),
                        SizeUtils.dpToPx(context, 28), Gravity.BOTTOM | Gravity.LEFT);
                lp.bottomMargin =
                        coachmarkTarget.getHeight() + SizeUtils.dpToPx(context, 15) +
                                context.getResources().getDimensionPixelOffset(R.dimen.post_bottom_margin);
                lp.leftMargin = SizeUtils.dpToPx(context, 15);
                break;
            case HEART:
            case POLL:
                lp = new FrameLayout.LayoutParams(coachmarkTarget.getWidth(),
                        SizeUtils.dpToPx(context, 28), Gravity.BOTTOM);
                lp.bottomMargin =
                        coachmarkTarget.getHeight() +
                        context.getResources().getDimensionPixelOffset(R.dimen.post_bottom_margin);
                int heartPosition[] = new int[2];
                coachmarkTarget.getLocationOnScreen(heartPosition);
                // The left margin uses the target's screen x, which matches its x inside the
                // FrameLayout only when the frame starts at the screen's left edge.
                lp.leftMargin = heartPosition[0];

                // A filled heart at 0.8 scale is placed over the target so it shows above the
                // transparent panel.
                iconView = new ImageView(context);
                iconView.setImageResource(R.drawable.ic_heart_fill);
                ViewHelper.setScaleX(iconView, 0.8f);
                ViewHelper.setScaleY(iconView, 0.8f);
                iconParams = new FrameLayout.LayoutParams(coachmarkTarget.getWidth(),
                        coachmarkTarget.getHeight(), Gravity.BOTTOM);
                iconParams.leftMargin = heartPosition[0];
                iconParams.bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.post_bottom_margin);
                break;
            case MENU:
                lp = new FrameLayout.LayoutParams(coachmarkTarget.getWidth(),
                        SizeUtils.dpToPx(context, 28), Gravity.BOTTOM);
                // Unlike the heart case, the target's Y, which ViewHelper reports as top plus
                // translation, is added twice to the strip's margin but once to the icon's margin
                // below.
                lp.bottomMargin =
                        (int) (coachmarkTarget.getHeight() +
                        2*ViewHelper.getY(coachmarkTarget) + context.getResources().getDimensionPixelOffset(R.dimen.post_bottom_margin));

                int arrowPosition[] = new int[2];
                coachmarkTarget.getLocationOnScreen(arrowPosition);
                lp.leftMargin = arrowPosition[0];

                iconView = new ImageView(context);
                iconView.setImageResource(R.drawable.ic_ellipse);
                ViewHelper.setScaleX(iconView, 0.8f);
                ViewHelper.setScaleY(iconView, 0.8f);
                iconParams = new FrameLayout.LayoutParams(coachmarkTarget.getWidth(),
                        coachmarkTarget.getHeight(), Gravity.BOTTOM);
                iconParams.leftMargin = arrowPosition[0];
                iconParams.bottomMargin =
                        (int) (ViewHelper.getY(coachmarkTarget) + context.getResources().getDimensionPixelOffset(R.dimen.post_bottom_margin)
                        );
                break;
        }

        FrameLayout.LayoutParams coachmarkLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        int horizontalPadding = SizeUtils.dpToPx(context, 20);

        coachmarkLp.leftMargin = horizontalPadding;
        coachmarkLp.rightMargin = horizontalPadding;
        // The bubble's bottom margin is the strip's plus 28dp, the strip's height, so its bottom
        // meets the strip's top: a strip margin of 100px puts the bubble 100px plus 28dp up.
        coachmarkLp.bottomMargin = SizeUtils.dpToPx(context, 28) + lp.bottomMargin;

        ((MainActivity) context).coachmarkShowing = true;

        addCoachmarkViews(frameLayout, postViewHolder, type, coachmarkLp, lp, coachmarkTarget);

    }

    /**
     * Stores the current time under the last shown type's key, which suppresses that type for the
     * next 24 hours. A coachmark over the comments, which has no post holder, is reset.
     */
    public void recordAndHide(PostViewHolder postViewHolder) {
        // The time is saved before any view is removed; a list coachmark is torn down by reset,
        // since hide returns early without a post holder.
        saveTimestamp(type, System.currentTimeMillis());
        if (postViewHolder == null) {
            reset();
        }
        hide(postViewHolder);

    }

    /**
     * Returns early without a post holder or when the bubble text is not inside the post's frame,
     * meaning nothing is shown there. It clears the flag on the argument, so that must be non-null
     * whenever this.postViewHolder is set.
     */
    public void hide(PostViewHolder postViewHolder) {
        if (this.postViewHolder == null)
            return;
        FrameLayout frameLayout = (FrameLayout) this.postViewHolder.rootView.findViewById(R.id.postViewHolder);
        if (frameLayout == null || frameLayout.findViewById(R.id.coachmark_description) == null)
            return;
        postViewHolder.coachmarkShown = false;
        frameLayout.removeView(coachmarkView);
        frameLayout.removeView(backgroundView);
        frameLayout.removeView(transparentPanel);
        if (iconView != null) {
            removeFromParent(iconView);
        }

        ((MainActivity) context).coachmarkShowing = false;
    }

    /**
     * coachmarkLp places the bubble and stripLp the strip. Both fade in from alpha 0 after
     * being attached.
     */
    private void addCoachmarkViews(FrameLayout parentView, PostViewHolder postViewHolder, CoachmarkType type,
                                   FrameLayout.LayoutParams coachmarkLp, FrameLayout.LayoutParams stripLp, View target) {
        // Panel, bubble and strip are added in that order so later views draw on top; each is set
        // to alpha 0 before attaching so the 100 ms fade starts from invisible.
        if (transparentPanel.getParent() != null) {
            ((ViewGroup) transparentPanel.getParent()).removeView(transparentPanel);
        }
        parentView.addView(transparentPanel, fullParams);

        View coachmark = inflateCoachmark(type);
        if (coachmark.getParent() != null) {
            ((ViewGroup) coachmark.getParent()).removeView(coachmark);
        }
        SecretAnimUtil.setAlpha(coachmark, 0f);
        parentView.addView(coachmark, coachmarkLp);
        ViewPropertyAnimator.animate(coachmark).alpha(1f).setDuration(100).start();

        if (backgroundView.getParent() != null)
            ((ViewGroup) backgroundView.getParent()).removeView(backgroundView);

        SecretAnimUtil.setAlpha(backgroundView, 0f);
        parentView.addView(backgroundView, stripLp);
        ViewPropertyAnimator.animate(backgroundView).alpha(1f).setDuration(100).start();

        // MENU, HEART and POLL draw their own icon copy above the panel; other types bring the
        // real target to the front of its own parent instead.
        if (this.type.equals(CoachmarkType.MENU) ||
                this.type.equals(CoachmarkType.HEART) ||
                this.type.equals(CoachmarkType.POLL)) {
            if (iconView != null && iconParams != null) {
                removeFromParent(iconView);
                parentView.addView(iconView, iconParams);
            }
        } else {
            target.bringToFront();
        }
    }

    /**
     * The layout is inflated on the first call only; text and click listener are set on every
     * call, the new listener replacing the previous one.
     */
    private View inflateCoachmark(CoachmarkType type) {
        if (coachmarkView == null)
            coachmarkView = inflater.inflate(R.layout.coachmark_wide, null);

        ((TextView) coachmarkView.findViewById(R.id.coachmark_description))
                .setText(context.getResources().getString(type.getTextResId()));

        coachmarkView.findViewById(R.id.coachmark_ok_button)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // postViewHolder is read when the button is clicked, so it reflects the
                        // most recent show call.
                        recordAndHide(postViewHolder);
                    }
                });

        return coachmarkView;
    }

    /**
     * Tears down a list coachmark: re-enables the last list, clears active and detaches every
     * overlay view; views never created or already detached are skipped by removeFromParent.
     */
    public void reset() {
        if (listView != null) {
            listView.setEnabled(true);
            listView.requestDisallowInterceptTouchEvent(false);
        }
        active = false;
        removeFromParent(transparentPanel);
        removeFromParent(backgroundView);
        removeFromParent(coachmarkView);
        removeFromParent(avatarImage);
    }

    private void removeFromParent(View v) {
        if (v != null && v.getParent() != null) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
    }

    /**
     * A stored -1 hides the type for good, the default 0 (no key yet) shows it, and any other
     * value is a dismissal time in milliseconds: saved at t, the type shows again only after t
     * plus 86,400,000.
     */
    public boolean shouldShow(CoachmarkType type) {
        long time = preferences.getLong(type.getPrefKey(), 0);

        if (time == -1) {
            return false;
        } else if (time == 0) {
            return true;
        } else if ((System.currentTimeMillis() - time) > (24*60*60*1000)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * commit writes synchronously, so the value is on disk before shouldShow is next asked.
     */
    private void saveTimestamp(CoachmarkType type, long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(type.getPrefKey(), time);
        editor.commit();
    }

    /**
     * Reflects only list coachmarks from showInList; post coachmarks are tracked by the activity's
     * coachmarkShowing flag.
     */
    public boolean isActive() {
        return active;
    }
}
