/*
 * Holds one comment on a post, with Gson keys for the JSON fields, and moves it through an Android
 * Parcel or Java Externalizable streams. Each writer emits sixteen fields in a fixed order that
 * its reader must follow. The formats differ in detail: a null avatar colour component stays null
 * through a Parcel but comes back from a stream as 0, and the stream reader treats the trailing
 * floorNumber as optional.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SecretComment implements Parcelable, Externalizable {
  private static final long serialVersionUID = -1564304033500037527L;
  public static final Creator<SecretComment> CREATOR = new Creator<SecretComment>() {
    public SecretComment createFromParcel(Parcel source) {
      return new SecretComment(source);
    }

    public SecretComment[] newArray(int size) {
      return new SecretComment[size];
    }
  };
  @SerializedName("ClientId")
  public String clientId;
  @SerializedName("SecretId")
  public String secretId;
  @SerializedName("CommentId")
  public String commentId;
  /**
   * Has no SerializedName, so Gson matches it by its own field name.
   */
  public String uniqueUserId;
  @SerializedName("AvatarSymbolUrl")
  public String avatarSymbolUrl;
  /**
   * The JSON key Message fills this field, which the code calls comment.
   */
  @SerializedName("Message")
  public String comment;
  @SerializedName("SentTime")
  public long sentTime;
  @SerializedName("IsOwner")
  public boolean owner;
  @SerializedName("IsAuthor")
  public boolean author;
  @SerializedName("IsLiked")
  public boolean liked;
  /**
   * Boxed, so a colour absent from the JSON stays null rather than 0.
   */
  @SerializedName("AvatarColorR")
  public Short avatarColorR;
  @SerializedName("AvatarColorG")
  public Short avatarColorG;
  @SerializedName("AvatarColorB")
  public Short avatarColorB;
  @SerializedName("LikeCount")
  public int likeCount;
  @SerializedName("DeliveredLabel")
  public String deliveredLabel;
  @SerializedName("FloorNumber")
  public long floorNumber;

  public SecretComment() {
  }

  /**
   * Reads in writeToParcel's order; booleans come back from ints, where only 1 means true.
   */
  public SecretComment(Parcel parcel) {
    clientId = parcel.readString();
    secretId = parcel.readString();
    commentId = parcel.readString();
    uniqueUserId = parcel.readString();
    avatarSymbolUrl = parcel.readString();
    comment = parcel.readString();
    sentTime = parcel.readLong();
    owner = parcel.readInt() == 1 ? true : false;
    author = parcel.readInt() == 1 ? true : false;
    liked = parcel.readInt() == 1 ? true : false;
    // Colors are written with writeValue, so they are read back with readValue
    avatarColorR = (Short) parcel.readValue(Short.class.getClassLoader());
    avatarColorG = (Short) parcel.readValue(Short.class.getClassLoader());
    avatarColorB = (Short) parcel.readValue(Short.class.getClassLoader());
    likeCount = parcel.readInt();
    deliveredLabel = parcel.readString();
    floorNumber = parcel.readLong();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(clientId);
    dest.writeString(secretId);
    dest.writeString(commentId);
    dest.writeString(uniqueUserId);
    dest.writeString(avatarSymbolUrl);
    dest.writeString(comment);
    dest.writeLong(sentTime);
    dest.writeInt(owner ? 1 : 0);
    dest.writeInt(author ? 1 : 0);
    dest.writeInt(liked ? 1 : 0);
    dest.writeValue(avatarColorR);
    dest.writeValue(avatarColorG);
    dest.writeValue(avatarColorB);
    dest.writeInt(likeCount);
    dest.writeString(deliveredLabel);
    dest.writeLong(floorNumber);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    clientId = (String) in.readObject();
    secretId = (String) in.readObject();
    commentId = (String) in.readObject();
    uniqueUserId = (String) in.readObject();
    avatarSymbolUrl = (String) in.readObject();
    comment = (String) in.readObject();
    sentTime = in.readLong();
    owner = in.readInt() == 1 ? true : false;
    author = in.readInt() == 1 ? true : false;
    liked = in.readInt() == 1 ? true : false;
    avatarColorR = in.readShort();
    avatarColorG = in.readShort();
    avatarColorB = in.readShort();
    likeCount = in.readInt();
    deliveredLabel = (String) in.readObject();
    // floorNumber is read only when exactly 8 bytes, one long, are reported available; any other
    // count, fewer or more, leaves it at 0 and reads nothing.
    if (in.available() == 8) {
      floorNumber = in.readLong();
    } else {
      floorNumber = 0;
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(clientId);
    out.writeObject(secretId);
    out.writeObject(commentId);
    out.writeObject(uniqueUserId);
    out.writeObject(avatarSymbolUrl);
    out.writeObject(comment);
    out.writeLong(sentTime);
    out.writeInt(owner ? 1 : 0);
    out.writeInt(author ? 1 : 0);
    out.writeInt(liked ? 1 : 0);
    // A missing colour is written as 0.
    out.writeShort(avatarColorR != null ? avatarColorR : 0);
    out.writeShort(avatarColorG != null ? avatarColorG : 0);
    out.writeShort(avatarColorB != null ? avatarColorB : 0);
    out.writeInt(likeCount);
    out.writeObject(deliveredLabel);
    out.writeLong(floorNumber);
  }
}
