/*
 * Observer hooks for cache changes. Each hook receives section and position indices, or the
 * comment and post involved, or nothing when only the kind of change matters.
 */
package ly.secret.android.model;

/**
 * Every callback is an empty no-op, so subclasses override only the events they need. SecretCache
 * calls onItemChanged(0, 0) when the whole cache changed.
 */
public class SecretCacheUpdatesListener {
  public void onItemChanged(int section, int position) {
  }

  public void onSectionUpdated(int section) {
  }

  public void onNotificationsChanged() {
  }

  public void onPendingPostAdded() {
  }

  public void onCommentAdded(SecretComment comment, SecretPost post) {
  }

  public void onCommentRemoved(SecretComment comment, SecretPost post) {
  }

  public void onPostChanged(SecretPost post) {
  }

  public void onImagesChanged() {
  }
}
