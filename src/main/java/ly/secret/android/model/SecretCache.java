/*
 * Keeps one process-wide, static cache of feed content: a map from id to post, promo or pending
 * post, plus three ordered id lists that give the sections numbered 1, 2 and 3 their order.
 * Writers such as mergeFeed, replacePosts and appendItems put objects into the map and their ids
 * into a section list, and readers turn a section and position back into an object through the
 * map. Lists of notifications and images sit beside these, and registered listeners are called
 * after many of the changes so views can refresh. Section numbers outside 1 to 3 read the first
 * section's list but are ignored on write.
 */
package ly.secret.android.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Provides access to cached data.
 */
public class SecretCache {
  /**
   * Each list fixes the order of one section, while the objects are stored once in itemCache, so
   * the same id can be listed in several sections.
   */
  private static List<String> friendsFeedIds = new ArrayList<>();
  private static List<String> exploreFeedIds = new ArrayList<>();
  private static List<String> loggedOutFeedIds = new ArrayList<>();

  /**
   * Holds posts, promos and pending posts under their id or clientId, so readers check the type
   * with instanceof before casting.
   */
  private static final ConcurrentHashMap<String, Object> itemCache = new ConcurrentHashMap<>();
  public static List<ClientNotification> notifications = new ArrayList<>();
  public static List<Image> images = new ArrayList<>();

  public static List<SecretCacheUpdatesListener> listeners = new ArrayList<>();

  /**
   * Register a listener to cache updates.
   *
   * @param listener SecretCacheUpdatesListener to add as a listener.
   */
  public static void addListener(SecretCacheUpdatesListener listener) {
    // The contains check keeps a listener from being registered twice and then getting each event
    // twice.
    if (!listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  /**
   * Remove a listener.
   *
   * @param listener SecretCacheUpdatesListener to listener to remove.
   */
  public static void removeListener(SecretCacheUpdatesListener listener) {
    if (listeners.contains(listener)) {
      listeners.remove(listener);
    }
  }

  // Interleaves posts and promos by promo position, replaces the section's ids and always returns 0.
  public static int mergeFeed(int section, List<SecretPost> posts, List<Promo> promos) {
    // Example with posts A, B, C and one promo at position 1: index 0 takes A because 1 > 0, index
    // 1 takes the promo, then B and C follow, giving A, promo, B, C. Promos are taken in list
    // order, and any left over once the posts run out go at the end.
    List<String> combinedIds = new ArrayList<>();
    if (promos.size() > 0 && posts.size() > 0) {
      int postIndex = 0;
      int promoIndex = 0;
      int index = 0;
      while (postIndex < posts.size()) {
        Promo nextPromo = null;
        if (promoIndex < promos.size()) {
          nextPromo = promos.get(promoIndex);
        }

        if (nextPromo != null && nextPromo.position <= index) {
          combinedIds.add(nextPromo.id);
          promoIndex++;
        } else {
          combinedIds.add(posts.get(postIndex).id);
          postIndex++;
        }
        index++;
      }
      while (promoIndex < promos.size()) {
        combinedIds.add(promos.get(promoIndex).id);
        promoIndex++;
        index++;
      }
    } else {
      // With one list empty the other's ids are copied as they are; with both empty the section
      // ends up empty.
      if (posts.size() > 0 && promos.size() == 0) {
        for (SecretPost post : posts) {
          combinedIds.add(post.id);
        }
      } else if (posts.size() == 0 && promos.size() > 0) {
        for (Promo promo : promos) {
          combinedIds.add(promo.id);
        }
      }
    }

    // Passing false clears the section before adding, so the merged ids replace what was there; no
    // listener is told.
    updateIdList(section, combinedIds, false);

    // Add posts to the item cache
    for (SecretPost post : posts) {
      itemCache.put(post.id, post);
    }

    // Add promos to the item cache
    for (Promo promo : promos) {
      itemCache.put(promo.id, promo);
    }

    return 0;
  }

  public static void notifyItemChanged(int section, int position) {
    for (SecretCacheUpdatesListener listener : listeners) {
      listener.onItemChanged(section, position);
    }
  }

  /**
   * Append the given posts to a section and notify listeners.
   *
   * @param posts posts to append
   */
  public static void replacePosts(int section, List<SecretPost> posts, List<Promo> promos) {
    // The ids are appended to the section, not put in place of it, with each post cached under its
    // id; then listeners get onSectionUpdated.
    List<String> ids = new ArrayList<>();
    for (SecretPost post : posts) {
      ids.add(post.id);
      itemCache.put(post.id, post);
    }
    updateIdList(section, ids, true);

    for (SecretCacheUpdatesListener listener : listeners) {
      listener.onSectionUpdated(section);
    }
  }

  /**
   * Add a post, if the post already exists, it replaces the old one.
   */
  public static void cachePost(SecretPost post) {
    if (post != null) {
      itemCache.put(post.id, post);
    }
  }

  /**
   * Remove a given Id from the cache.
   *
   * @param section The section to remove the id from.
   * @param id      The id to remove.
   */
  public static void removeCachedId(int section, String id) {
    // Only the section's list changes: the object stays in itemCache, still reachable through
    // getCachedItem. List.remove drops only the first matching id.
    List<String> ids = getIdList(section);
    ids.remove(id);
  }

  public static Object getCachedItem(String id) {
    return itemCache.get(id);
  }

  /**
   * Set the notifications list.
   *
   * @param clientNotifications list of notifications.
   */
  public static void setNotifications(Collection<? extends ClientNotification> clientNotifications) {
    // A null collection is ignored entirely, leaving the old list and sending no event.
    if (clientNotifications != null) {
      notifications.clear();
      notifications.addAll(clientNotifications);

      for (ClientNotification notification : clientNotifications) {
        // An object already cached under the same id is kept, so the notification's copy never
        // replaces it.
        if (!itemCache.containsKey(notification.secret.id)) {
          itemCache.put(notification.secret.id, notification.secret);
        }
      }

      for (SecretCacheUpdatesListener listener : listeners) {
        listener.onNotificationsChanged();
      }
    }
  }

  public static void clearNotifications() {
    notifications.clear();
    for (SecretCacheUpdatesListener listener : listeners) {
      listener.onNotificationsChanged();
    }
  }

  public static void addPendingPost(PendingSecretPost secret) {
    if (secret != null) {
      // The id goes to the front of the first section unless it already is the first entry; when
      // the first entry is null it is not added either, yet listeners are told whenever the
      // argument is non-null.
      if (friendsFeedIds.size() == 0
          || (friendsFeedIds.size() > 0 && friendsFeedIds.get(0) != null && !friendsFeedIds.get(0)
          .equals(secret.clientId))) {
        friendsFeedIds.add(0, secret.clientId);
        itemCache.put(secret.clientId, secret);
      }
      for (SecretCacheUpdatesListener listener : listeners) {
        listener.onPendingPostAdded();
      }
    }
  }

  /**
   * Only SecretPost and Promo items are kept; other objects are skipped, and no listener is
   * called.
   */
  public static void appendItems(int section, Collection<? extends Object> items) {
    List<String> ids = new ArrayList<>();
    for (Object item : items) {
      if (item instanceof SecretPost) {
        ids.add(((SecretPost) item).id);
        itemCache.put(((SecretPost) item).id, item);
      } else if (item instanceof Promo) {
        ids.add(((Promo) item).id);
        itemCache.put(((Promo) item).id, item);
      }
    }
    updateIdList(section, ids, true);
  }

  /**
   * Any section other than 2 or 3 reads friendsFeedIds, so section 0 or 4 sees the first section's
   * list.
   */
  private static List<String> getIdList(int section) {
    List<String> list;
    switch (section) {
      case 1:
        list = friendsFeedIds;
        break;
      case 2:
        list = exploreFeedIds;
        break;
      case 3:
        list = loggedOutFeedIds;
        break;
      default:
        list = friendsFeedIds;
        break;
    }

    return list;
  }

  /**
   * Unlike getIdList, a section outside 1 to 3 matches no case here, and the ids are dropped.
   */
  public static void updateIdList(int section, List<String> ids, boolean append) {
    switch (section) {
      case 1:
        if (!append) {
          friendsFeedIds.clear();
        }
        friendsFeedIds.addAll(ids);
        break;
      case 2:
        if (!append) {
          exploreFeedIds.clear();
        }
        exploreFeedIds.addAll(ids);
        break;
      case 3:
        if (!append) {
          loggedOutFeedIds.clear();
        }
        loggedOutFeedIds.addAll(ids);
        break;
    }
  }

  // Get the object at the given index.
  public static Object getItemAt(int section, int position) {
    // A position at or past the end yields null, and so does an id with no cached object; a
    // negative position reaches List.get and throws IndexOutOfBoundsException.
    if (position >= getIdList(section).size()) {
      return null;
    }
    return itemCache.get(getIdList(section).get(position));
  }

  //get the size of one of the sections
  public static int getSectionSize(int section) {
    return getIdList(section).size();
  }

  public static void addComment(String id, SecretComment comment) {
    Object secret = itemCache.get(id);
    if (secret != null && secret instanceof SecretPost) {
      SecretPost post = (SecretPost) secret;
      if (post.comments != null) {
        post.comments.add(comment);
        for (SecretCacheUpdatesListener listener : listeners) {
          listener.onCommentAdded(comment, post);
        }
      }
    }
  }

  /**
   * Returns the post's own list, so changes made by the caller show in the cache; it is null when
   * the post has no list, and a new empty list comes back when the id is not a cached post.
   */
  public static List<SecretComment> getComments(String secretId) {
    Object secret = itemCache.get(secretId);
    if (secret != null && secret instanceof SecretPost) {
      return ((SecretPost) secret).comments;
    }
    return new ArrayList<>();
  }

  public static void removeComment(String id, SecretComment comment) {
    Object secret = itemCache.get(id);
    if (secret != null && secret instanceof SecretPost) {
      SecretPost post = (SecretPost) secret;
      if (post.comments != null) {
        post.comments.remove(comment);
        for (SecretCacheUpdatesListener listener : listeners) {
          listener.onCommentRemoved(comment, post);
        }
      }
    }
  }

  /**
   * Changes the comment object passed in, and only when the post's list contains an equal comment;
   * no listener is told.
   */
  public static void likeComment(String id, SecretComment comment) {
    Object secret = itemCache.get(id);
    if (secret != null && secret instanceof SecretPost) {
      SecretPost post = (SecretPost) secret;
      if (post.comments != null && post.comments.contains(comment)) {
        comment.liked = true;
        comment.likeCount++;
      }
    }
  }

  public static void unlikeComment(String id, SecretComment comment) {
    // Keeps the count from going below 0: nothing changes when likeCount is already 0.
    if (comment.likeCount > 0) {
      Object secret = itemCache.get(id);
      if (secret != null && secret instanceof SecretPost) {
        SecretPost post = (SecretPost) secret;
        if (post.comments != null && post.comments.contains(comment)) {
          comment.liked = false;
          comment.likeCount--;
        }
      }
    }
  }

  public static void markAllNotificationsRead() {
    for (ClientNotification clientNotification : notifications) {
      clientNotification.isRead = true;
    }
  }

  public static List<? extends Object> getNotifications() {
    return notifications;
  }

  /**
   * Empty ids and ids with no cached object are skipped, so the result can be shorter than
   * getSectionSize; the second bound stops the loop early if the list shrinks meanwhile.
   */
  public static List<Object> getSectionItems(int section) {
    List<Object> items = new ArrayList<>();
    List<String> ids = getIdList(section);
    if (ids != null) {
      for (int i = 0, size = ids.size(); i < size && i < ids.size(); i++) {
        String itemId = ids.get(i);
        if (!TextUtils.isEmpty(itemId)) {
          Object item = itemCache.get(itemId);
          if (item != null) {
            items.add(item);
          }
        }
      }
    }
    return items;
  }

  /**
   * Clear the third section's items from the cache and notify listeners.
   */
  public static void clearThirdSection() {
    // Drops each listed object from itemCache before clearing the list, so an id the third section
    // shares with another section also stops resolving there.
    for (String id : loggedOutFeedIds) {
      itemCache.remove(id);
    }

    loggedOutFeedIds.clear();
    notifyItemChanged(0, 0);
  }

  /**
   * Empties sections 1 and 2 and the notifications, together with their cached objects; section
   * 3's ids and the images list are kept.
   */
  public static void clearAll() {
    for (String id : friendsFeedIds) {
      itemCache.remove(id);
    }

    for (String id : exploreFeedIds) {
      itemCache.remove(id);
    }

    for (ClientNotification notification : notifications) {
      itemCache.remove(notification.secret.id);
    }

    friendsFeedIds.clear();
    exploreFeedIds.clear();
    notifications.clear();
    notifyItemChanged(0, 0);
  }

  public static void likePost(SecretPost secretPost) {
    if (secretPost != null) {
      // ConcurrentHashMap.contains checks values, not keys, so this asks whether an equal post
      // object is cached. Only then are listeners told; otherwise the post is cached under its id
      // and liked without an event.
      if (itemCache.contains(secretPost)) {
        secretPost.like();
        for (SecretCacheUpdatesListener listener : listeners) {
          listener.onPostChanged(secretPost);
        }
      } else {
        itemCache.put(secretPost.id, secretPost);
        secretPost.like();
      }
    }
  }

  public static void unlikePost(SecretPost secretPost) {
    if (secretPost != null) {
      // A cached post with likeCount 0 falls to the else branch, where it is put again and left
      // unchanged; listeners hear only of an unlike on a cached post.
      if (itemCache.contains(secretPost) && secretPost.likeCount > 0) {
        secretPost.unlike();
        for (SecretCacheUpdatesListener listener : listeners) {
          listener.onPostChanged(secretPost);
        }
      } else {
        itemCache.put(secretPost.id, secretPost);
        if (secretPost.likeCount > 0) {
          secretPost.unlike();
        }
      }
    }
  }

  /**
   * A null array is ignored with no event; otherwise the list takes the array's elements in order
   * and listeners are told.
   */
  public static void setImages(Image[] arrayImages) {
    if (arrayImages != null) {
      images.clear();
      for (Image image : arrayImages) {
        images.add(image);
      }
      for (SecretCacheUpdatesListener listener : listeners) {
        listener.onImagesChanged();
      }
    }
  }

  public static void clearImages() {
    images.clear();
    for (SecretCacheUpdatesListener listener : listeners) {
      listener.onImagesChanged();
    }
  }
}
