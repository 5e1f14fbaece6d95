/*
 * Extends Post with the fields of a post that is still being composed: coordinates, location,
 * image URI, faces, image type and several flags. It can pass between Android components as a
 * Parcelable or be written to an object stream as Externalizable. Both paths first hand off to
 * Post, then handle this class's fields in one fixed order, so each reader must take fields
 * exactly as its writer emits them. Several Post accessors are overridden with fixed values, such
 * as zero counts and a null default image.
 */
package ly.secret.android.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

public class PendingSecretPost extends Post implements Parcelable, Externalizable, TypeableModel {

  private static final long serialVersionUID = 5207324161139734965L;

  /**
   * Builds instances through the Parcel constructor, and newArray just allocates an empty typed
   * array.
   */
  public static final Creator<PendingSecretPost> CREATOR = new Creator<PendingSecretPost>() {
    public PendingSecretPost createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public PendingSecretPost[] newArray(int size) {
      return createArray(size);
    }

    public PendingSecretPost readFromParcel(Parcel source) {
      return new PendingSecretPost(source);
    }

    public PendingSecretPost[] createArray(int size) {
      return new PendingSecretPost[size];
    }
  };

  /**
   * Used by equals, hashCode and toString, but neither writeToParcel nor writeExternal writes it,
   * so a copy rebuilt from either form holds null here.
   */
  @SerializedName("Image")
  private Bitmap mPendingImage;

  @SerializedName("Lat")
  private double mLat;

  @SerializedName("Lng")
  private double mLng;

  private boolean mVerifiedPost = false;

  /**
   * Like the bitmap, it is compared in equals but is not written by either serialized form.
   */
  @SerializedName("Location")
  private ClientLocation mLocation;

  @SerializedName("ClientImageCdnUrl")
  private String mClientImageCdnUrl;

  private boolean mDen;

  private Uri mPendingUri;

  /**
   * Set by setImageSelected and read by getImageSelected, but hasImage does not look at it.
   */
  private boolean mHasImage;

  public Face[] faces;

  public String imageId;

  /**
   * Stores the enum's type name rather than the enum itself, so it parcels and streams as a plain
   * string.
   */
  private String mImageType;

  //constructor for parcelable
  public PendingSecretPost(Parcel in) {
    // Post's fields come first, matching the super.writeToParcel call at the start of
    // writeToParcel.
    super(in);
    mLat = in.readDouble();
    mLng = in.readDouble();
    // Booleans travel as ints, with 1 for true and 0 for false.
    mVerifiedPost = in.readInt() == 1 ? true : false;
    mHasImage = in.readInt() == 1 ? true : false;
    // The class loader lets readParcelable resolve the concrete Uri class that writeParcelable
    // recorded.
    mPendingUri = in.readParcelable(this.getClass().getClassLoader());
    mDen = in.readInt() == 1 ? true : false;
    // createTypedArray uses Face.CREATOR to mirror writeTypedArray, and it also carries a null
    // array back as null.
    faces = in.createTypedArray(Face.CREATOR);
    mImageType = in.readString();
    imageId = in.readString();
    mClientImageCdnUrl = in.readString();
  }

  @Override
  public String getCanonicalId() {
    // Returns the clientId inherited from Post as this post's canonical id.
    return clientId;
  }

  public PendingSecretPost(){
    super();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // Reads in the same order writeExternal wrote, with Post's fields first and then this class's.
    super.readExternal(in);
    mLat = in.readDouble();
    mLng = in.readDouble();
    mVerifiedPost = in.readBoolean();
    mHasImage = in.readBoolean();
    // A leading boolean says whether a URI follows. The URI is stored whole and is rebuilt with
    // Uri.parse.
    if (in.readBoolean()) {
      mPendingUri = Uri.parse((String) in.readObject());
    }
    mDen = in.readBoolean();
    faces = (Face[]) in.readObject();
    // These two strings were written with writeObject, which carries null by itself, so they need
    // no presence flag.
    mImageType = (String) in.readObject();
    imageId = (String) in.readObject();
    // The URL is read only when its flag is true; otherwise the field keeps its value, which is
    // null on a newly built instance.
    if (in.readBoolean()) {
      mClientImageCdnUrl = (String) in.readObject();
    }
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // Any change to this order must also be made in readExternal, or the stream is read out of
    // step.
    super.writeExternal(out);
    out.writeDouble(mLat);
    out.writeDouble(mLng);
    out.writeBoolean(mVerifiedPost);
    out.writeBoolean(mHasImage);
    // A null URI writes only a false flag, so toString is never called on null.
    if (mPendingUri != null) {
      out.writeBoolean(true);
      out.writeObject(mPendingUri.toString());
    } else {
      out.writeBoolean(false);
    }
    out.writeBoolean(mDen);
    out.writeObject(faces);
    out.writeObject(mImageType);
    out.writeObject(imageId);
    // Uses the same flag scheme as the URI, so readExternal reads an object only when one was
    // written.
    if (mClientImageCdnUrl != null) {
      out.writeBoolean(true);
      out.writeObject(mClientImageCdnUrl);
    } else {
      out.writeBoolean(false);
    }
  }

  public boolean isVerifiedPosted() {
    return mVerifiedPost;
  }

  public boolean hasBackground() {
    return false;
  }

  public void setIsVerifiedPosted(boolean verifiedPosted) {
    mVerifiedPost = verifiedPosted;
  }

  public void markRead() {
    // Do nothing
  }

  public void setMessage(String newMessage) {
    message = newMessage;
  }

  public void setLat(double newLatitude) {
    mLat = newLatitude;
  }

  public void setLng(double newLongitude) {
    mLng = newLongitude;
  }

  /**
   * Returns 0 because this class keeps no comment or like counts.
   */
  public int getCommentCount() {
    return 0;
  }

  public int getLikeCount() {
    return 0;
  }

  public void setClientImageCdnUrl(String url) {
    mClientImageCdnUrl = url;
  }

  public String getClientImageCdnUrl() {
    return mClientImageCdnUrl;
  }

  public Uri getPendingUri() {
    return mPendingUri;
  }

  public void setPendingUri(Uri pendingUri) {
    this.mPendingUri = pendingUri;
  }

  @Override
  public String getDefaultImage() {
    // Always null here, overriding Post.
    return null;
  }

  /**
   * True only when a URI is set, whatever setImageSelected last stored.
   */
  public boolean hasImage() {
    return mPendingUri != null;
  }

  public ClientLocation getLocation() {
    return mLocation;
  }

  public void setLocation(ClientLocation location) {
    this.mLocation = location;
  }

  public void setImageSelected(boolean selected) {
    this.mHasImage = selected;
  }

  public void setImageType(PendingSecretPost$ImageType type) {
    // Null clears the field; any other value stores the enum's name, so ImageTypeSearch gives
    // "search".
    this.mImageType = (type == null) ? null :type.getTypeName();
  }

  public String getImageTypeString() {
    return this.mImageType;
  }

  public boolean getImageSelected() {
    return mHasImage;
  }

  public double getLat() {
    return mLat;
  }

  public double getLng() {
    return mLng;
  }

  public boolean isDen() {
    return mDen;
  }

  public void setDen(boolean den) {
    mDen = den;
  }

  public void setFaces(Face[] faces) {
    this.faces = faces;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The field order here must match the Parcel constructor exactly.
    super.writeToParcel(dest, flags);
    dest.writeDouble(mLat);
    dest.writeDouble(mLng);
    dest.writeInt(mVerifiedPost ? 1 : 0);
    dest.writeInt(mHasImage ? 1 : 0);
    // writeParcelable accepts a null URI, and readParcelable in the constructor then returns null.
    dest.writeParcelable(mPendingUri, flags);
    dest.writeInt(mDen ? 1 : 0);
    dest.writeTypedArray(faces, flags);
    dest.writeString(mImageType);
    dest.writeString(imageId);
    dest.writeString(mClientImageCdnUrl);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    PendingSecretPost that = (PendingSecretPost) o;

    if (mDen != that.mDen) return false;
    if (mHasImage != that.mHasImage) return false;
    // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which matches
    // the bit-based hashing in hashCode.
    if (Double.compare(that.mLat, mLat) != 0) return false;
    if (Double.compare(that.mLng, mLng) != 0) return false;
    if (mVerifiedPost != that.mVerifiedPost) return false;
    // Arrays.equals compares faces element by element, and two null arrays count as equal.
    if (!Arrays.equals(faces, that.faces)) return false;
    if (imageId != null ? !imageId.equals(that.imageId) : that.imageId != null) return false;
    if (mImageType != null ? !mImageType.equals(that.mImageType) : that.mImageType != null)
      return false;
    if (mLocation != null ? !mLocation.equals(that.mLocation) : that.mLocation != null)
      return false;
    if (mPendingImage != null ? !mPendingImage.equals(that.mPendingImage) : that.mPendingImage != null)
      return false;
    if (mPendingUri != null ? !mPendingUri.equals(that.mPendingUri) : that.mPendingUri != null)
      return false;
    if (mClientImageCdnUrl != null ? !mClientImageCdnUrl.equals(that.mClientImageCdnUrl) : that.mClientImageCdnUrl != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Starts from Post's hash and folds in each field with the usual multiply-by-31 step.
    int result = super.hashCode();
    result = 31 * result + (mPendingImage != null ? mPendingImage.hashCode() : 0);
    long temp;
    temp = Double.doubleToLongBits(mLat);
    // Folds the 64 bits into 32 by XORing the high and low halves. For 1.0 the bits are
    // 0x3FF0000000000000, which gives 0x3FF00000.
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(mLng);
    result = 31 * result + (int) (temp ^ (temp >>> 32));
    result = 31 * result + (mVerifiedPost ? 1 : 0);
    result = 31 * result + (mLocation != null ? mLocation.hashCode() : 0);
    result = 31 * result + (mDen ? 1 : 0);
    result = 31 * result + (mPendingUri != null ? mPendingUri.hashCode() : 0);
    result = 31 * result + (mHasImage ? 1 : 0);
    result = 31 * result + (faces != null ? Arrays.hashCode(faces) : 0);
    result = 31 * result + (imageId != null ? imageId.hashCode() : 0);
    result = 31 * result + (mImageType != null ? mImageType.hashCode() : 0);
    result = 31 * result + (mClientImageCdnUrl != null ? mClientImageCdnUrl.hashCode() : 0);
    return result;
  }

  public int getType() {
    // Returns the constant 2 as this model's type code.
    return 2;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("PendingSecretPost");
    sb.append("{mPendingImage=").append(mPendingImage);
    sb.append(", mLat=").append(mLat);
    sb.append(", mLng=").append(mLng);
    sb.append(", mVerifiedPost=").append(mVerifiedPost);
    sb.append(", mLocation=").append(mLocation);
    sb.append(", mClientImageCdnUrl='").append(mClientImageCdnUrl).append('\'');
    sb.append(", mDen=").append(mDen);
    sb.append(", mPendingUri=").append(mPendingUri);
    sb.append(", mHasImage=").append(mHasImage);
    // Arrays.toString lists each face, and a null array prints as null.
    sb.append(", faces=").append(Arrays.toString(faces));
    sb.append(", imageId='").append(imageId).append('\'');
    sb.append(", mImageType='").append(mImageType).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
