/*
 * Specializes Lightbox for the feed. After the base initView has run, it binds the post holder and
 * the details bar from the layout and sends their taps through onInteraction together with
 * modalHolder. layoutForSize first applies the base sizes and then overrides the heights of the
 * post and the details bar.
 */
package ly.secret.android.ui.feed;

import android.content.Context;
import android.view.View;

import ly.secret.android.adapters.PostViewHolder;
import ly.secret.android.china.R;

/**
 * The lightbox of the main screen. It joins the parts Lightbox leaves open: the post view inside
 * the lightbox layout, the details bar above the comments (a tap scrolls to the top), the
 * parallax listener on the comment list and the close icon. It starts hidden.
 */
public class FeedLightbox extends Lightbox {

    public FeedLightbox(Context context) {
        super(context);
    }

    @Override
    public void initView(Context context) {
        // Runs before the lines below, which read postDetails, commentList and closeIcon.
        super.initView(context);
        modalHolder = new PostViewHolder(postDetails.findViewById(R.id.postViewHolder));
        detailsView = findViewById(R.id.lightbox_details);
        parallaxListener = new Lightbox$LightboxParallaxListener(this);
        commentList.setOnScrollListener(parallaxListener);
        // The close icon reports Details for modalHolder rather than a close type of its own; what
        // happens next is decided by onInteraction.
        closeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onInteraction(modalHolder, InteractionType.Details);
            }
        });
        detailsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onInteraction(modalHolder, InteractionType.ScrollDetails);
            }
        });
        // Hidden until something makes it visible again.
        setVisibility(GONE);
    }

    /**
     * The post is a width by width square at the top; the details bar fills the top strip.
     */
    @Override
    public void layoutForSize(int width, int height, int padding) {
        super.layoutForSize(width, height, padding);
        // On a 1080-wide screen the post view becomes 1080 tall, and the details bar takes the
        // padding value as its height.
        modalHolder.postView.getLayoutParams().height = width;
        detailsView.getLayoutParams().height = padding;
    }
}
