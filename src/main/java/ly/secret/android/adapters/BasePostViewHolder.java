package ly.secret.android.adapters;

/**
 * The views of one feed item that a tap or swipe can act on.
 */
public class BasePostViewHolder {
}
