/*
 * Holds one post's shared state and carries it across Parcel and Java object streams; concrete
 * subclasses supply the counts, background, default image and read marking. Gson fills the
 * annotated fields from JSON. The Parcel constructor and writeToParcel must use one field order,
 * as must readExternal and writeExternal. equals and hashCode compare the same fields, so posts
 * can act as keys or be de-duplicated in sets.
 */
package ly.secret.android.model;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.UUID;

public abstract class Post implements Parcelable, Externalizable {
    private static final long serialVersionUID = 427231528L;

    /**
     * createFromParcel goes through createPost, which always throws IllegalStateException, so this
     * creator can never rebuild a Post from a Parcel; newArray just allocates an array of null
     * slots of the requested size.
     */
    public static final Parcelable.Creator<Post> CREATOR = new Parcelable.Creator<Post>() {
        public Post createFromParcel(Parcel in) {
            return createPost(in);
        }

        public Post[] newArray(int size) {
            return newPostArray(size);
        }

        public Post createPost(Parcel in) {
            throw new IllegalStateException("Cannot create abstract class Post");
        }

        public Post[] newPostArray(int size) {
            return new Post[size];
        }
    };

    public static final String COMPOSE_COLOR_NAME   = "compose-color-name";
    public static final String COMPOSE_PRETEXT      = "compose-text-prefill";
    public static final String COMPOSE_TEXTURE_NAME = "compose-texture-name";

    /**
     * Gson matches the JSON key in each SerializedName to its field; hasImage is private and read
     * only through hasImage().
     */
    @SerializedName("Id")                  public String  id;
    @SerializedName("ClientId")            public String  clientId;
    @SerializedName("Message")             public String  message;
    @SerializedName("DeliveredLabel")      public String  deliveredLabel;
    @SerializedName("IsLiked")             public boolean liked;
    @SerializedName("IsSubscribed")        public boolean subscribed;
    @SerializedName("CanComment")          public boolean canComment;
    @SerializedName("HasImage")            private boolean hasImage;
    @SerializedName("ReadTime")            public long    readTime;
    @SerializedName("PollType")            public int     pollType;

    /**
     * Neither hydrated nor image is written by writeToParcel or writeExternal, so after either
     * round trip they come back as false and null.
     */
    public boolean hydrated;

    public Bitmap  image;

    /**
     * Externalizable reading first builds the object through a public no-arg constructor and then
     * calls readExternal to fill the fields.
     */
    public Post() {}

    public boolean isHydrated() {
        // A post counts as hydrated as soon as its message is loaded, even if the flag was never
        // set; setting hydrated to true marks it hydrated while message is still null.
        return this.message != null || this.hydrated == true;
    }

    abstract public boolean hasBackground();
    abstract public int getCommentCount();
    abstract public int getLikeCount();
    abstract public String getDefaultImage();
    abstract public void markRead();

    public void generateClientId() {
        // Each call stores a fresh random UUID string and replaces any earlier one, which changes
        // equals and hashCode.
        this.clientId = UUID.randomUUID().toString();
    }

    // Parcelable
    public Post(Parcel in) {
        // Reads fields in exactly the order writeToParcel writes them; booleans arrive as ints,
        // and only 1 reads as true.
        id              = in.readString();
        clientId        = in.readString();
        message         = in.readString();
        deliveredLabel  = in.readString();
        liked           = in.readInt() == 1;
        subscribed      = in.readInt() == 1;
        canComment      = in.readInt() == 1;
        hasImage        = in.readInt() == 1;
        readTime        = in.readLong();

        pollType        = in.readInt();
    }

    public boolean isRead() {
        // Any readTime above zero counts as read, so the default 0 means unread.
        return readTime > 0;
    }

    public boolean hasImage() {
        return this.hasImage;
    }

    public String getClientId() {
        return this.clientId;
    }

    // Externalizable

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal field for field; strings travel as objects, so null values survive
        // the round trip.
        id              = (String) in.readObject();
        clientId        = (String) in.readObject();
        message         = (String) in.readObject();
        deliveredLabel  = (String) in.readObject();
        liked           = in.readBoolean();
        subscribed      = in.readBoolean();
        canComment      = in.readBoolean();
        hasImage        = in.readBoolean();
        readTime        = in.readLong();

        pollType        = in.readInt();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeObject(clientId);
        out.writeObject(message);
        out.writeObject(deliveredLabel);
        out.writeBoolean(liked);
        out.writeBoolean(subscribed);
        out.writeBoolean(canComment);
        out.writeBoolean(hasImage);
        out.writeLong(readTime);

        out.writeInt(pollType);
    }

    // Parcelable

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match the Post(Parcel) constructor, with pollType last.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(clientId);
        out.writeString(message);
        out.writeString(deliveredLabel);
        out.writeInt   (liked ? 1 : 0);
        out.writeInt   (subscribed ? 1 : 0);
        out.writeInt   (canComment ? 1 : 0);
        out.writeInt   (hasImage ? 1 : 0);
        out.writeLong  (readTime);

        out.writeInt   (pollType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same runtime class, so two different subclasses never compare equal even
        // when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        Post post = (Post) o;

        if (canComment != post.canComment) return false;
        if (hasImage != post.hasImage) return false;
        if (liked != post.liked) return false;
        if (readTime != post.readTime) return false;
        if (subscribed != post.subscribed) return false;
        if (clientId != null ? !clientId.equals(post.clientId) : post.clientId != null)
            return false;
        if (deliveredLabel != null ? !deliveredLabel.equals(post.deliveredLabel) : post.deliveredLabel != null)
            return false;
        if (id != null ? !id.equals(post.id) : post.id != null) return false;
        if (image != null ? !image.equals(post.image) : post.image != null) return false;
        if (message != null ? !message.equals(post.message) : post.message != null) return false;
        if (pollType != post.pollType) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals; readTime is folded to an int by XOR of its high and low
        // halves, so readTime 1 and readTime 4294967296 both add 1.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (clientId != null ? clientId.hashCode() : 0);
        result = 31 * result + (message != null ? message.hashCode() : 0);
        result = 31 * result + (deliveredLabel != null ? deliveredLabel.hashCode() : 0);
        result = 31 * result + (image != null ? image.hashCode() : 0);
        result = 31 * result + (liked ? 1 : 0);
        result = 31 * result + (subscribed ? 1 : 0);
        result = 31 * result + (hasImage ? 1 : 0);
        result = 31 * result + (canComment ? 1 : 0);
        result = 31 * result + (int) (readTime ^ (readTime >>> 32));
        result = 31 * result + pollType;
        return result;
    }
}
