package ly.secret.android.ui.feed;

/**
 * Where the lightbox was opened from.
 */
public enum Lightbox$EntryType {
    /**
     * Only these two origins exist; any new entry path needs a constant here.
     */
    FEED, NOTIFICATION
}
