/*
 * Mutable state for each bound post: FeedAdapter makes a new one on every bind, and PostViewHelper
 * sets and clears the swipe flags.
 */
package ly.secret.android.adapters;

import ly.secret.android.model.Post;

/**
 * The post a holder shows, with the state of the gestures running on it. The post may be null
 * while it is not in the cache.
 */
public class PostListItem {
    public Post post;

    public boolean heartSwipeActive;
    public boolean menuSwipeActive;
    /** Keeps a left swipe from opening the menu. */
    public boolean menuSwipeLocked;

    public PostListItem(Post post) {
        this.post = post;
    }
}
