/*
 * Offers three empty callbacks, so a subclass overrides only the ones it needs.
 */
package ly.secret.android.model;

public class LocalDataUpdatesListener {
  public void onPostsUpdated() {
  }

  public void onVotesUpdated() {
  }

  public void onCommentsUpdated() {
  }
}
