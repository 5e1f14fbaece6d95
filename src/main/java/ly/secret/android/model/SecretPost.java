/*
 * Full post model used by the feed and cache. It extends Post with comments, heart count, poll and
 * image URLs, and implements TypeableModel so the feed can type and key it. The Parcel and
 * Externalizable forms each delegate Post's fields to the superclass, then handle the four extra
 * fields in the same order on both the write side and the read side. like, unlike and markRead
 * change the post in place, so every holder of the same instance sees the change.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * A post as the server returns it: Post's fields plus its comments, heart count, poll and
 * background image. Both the Parcel form and the Externalizable form handle Post's fields first,
 * then these.
 */
public class SecretPost extends Post implements Parcelable, Externalizable, TypeableModel {

  private static final long serialVersionUID = -2893471623408571352L;

  /**
   * Parcel creator for SecretPost. It builds each instance through the Parcel constructor.
   */
  public static final Creator<SecretPost> CREATOR = new Creator<SecretPost>() {
    public SecretPost createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public SecretPost[] newArray(int size) {
      return createArray(size);
    }

    public SecretPost readFromParcel(Parcel source) {
      return new SecretPost(source);
    }

    public SecretPost[] createArray(int size) {
      return new SecretPost[size];
    }
  };

  /**
   * Starts non-null, so SecretCache can add a comment to a post whose JSON had no "Comments".
   */
  @SerializedName("Comments")
  public List<SecretComment> comments = new ArrayList<SecretComment>();

  @SerializedName("LikeCount")
  public int likeCount;

  @SerializedName("Poll")
  public SecretPoll secretPoll;

  @SerializedName("ImageUrls")
  public ImageUrls imageUrls;

  /**
   * Externalizable deserialization needs this public no-argument constructor; it runs before
   * readExternal.
   */
  public SecretPost() {
    super();
  }

  //constructor for parcelable
  public SecretPost(Parcel in) {
    // Post's fields must be read first, because writeToParcel writes them first.
    super(in);
    // A list written as null reads back as null.
    comments = in.createTypedArrayList(SecretComment.CREATOR);
    likeCount = in.readInt();
    // The poll and image URLs are nested Parcelables; a null written by writeParcelable reads back
    // as null.
    secretPoll = in.readParcelable(this.getClass().getClassLoader());
    imageUrls = in.readParcelable(this.getClass().getClassLoader());
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Post's fields go first, which matches the leading super(in) call in the Parcel constructor.
    super.writeToParcel(dest, flags);
    dest.writeTypedList(comments);
    dest.writeInt(likeCount);
    dest.writeParcelable(secretPoll, flags);
    dest.writeParcelable(imageUrls, flags);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Superclass state first, matching writeExternal, then the four fields in their write order.
    super.readExternal(in);
    // A null comment list written by writeExternal reads back as null and replaces the non-null
    // default; getCommentCount still returns 0 in that case.
    comments = (List<SecretComment>) in.readObject();
    likeCount = in.readInt();
    secretPoll = (SecretPoll) in.readObject();
    imageUrls = (ImageUrls) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    super.writeExternal(out);
    out.writeObject(comments);
    out.writeInt(likeCount);
    out.writeObject(secretPoll);
    out.writeObject(imageUrls);
  }

  /**
   * A post has a background when it carries a default image URL.
   */
  public boolean hasBackground() {
    // TextUtils.isEmpty treats both null and an empty string as no background, so a post without
    // imageUrls has none.
    return !TextUtils.isEmpty(getDefaultImage());
  }

  /**
   * Counts the comments the post holds, so a comment added to the cache counts at once.
   */
  public int getCommentCount() {
    return comments != null ? comments.size() : 0;
  }

  public int getLikeCount() {
    return likeCount;
  }

  @Override
  public String getDefaultImage() {
    return imageUrls != null ? imageUrls.defaultImage : null;
  }

  /**
   * Stamps the read time once; a post already read keeps its first read time.
   */
  public void markRead() {
    if (!isRead()) {
      readTime = System.currentTimeMillis();
    }
  }

  public void like() {
    // The flag and the count change together, so the shown heart state and the count stay in step.
    liked = true;
    likeCount++;
  }

  /**
   * Callers check likeCount > 0 first, so the count does not go below zero.
   */
  public void unlike() {
    liked = false;
    likeCount--;
  }

  public int getType() {
    // View type 1 marks a regular post among the feed items.
    return 1;
  }

  @Override
  public String getCanonicalId() {
    // The post's server id is also its cache key.
    return id;
  }
}
