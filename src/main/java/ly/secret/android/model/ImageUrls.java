/*
 * Holds a single image URL that Gson fills from the JSON key default, and carries it across
 * Android parcels and Java object streams. Both forms write just that one string, so the Parcel
 * constructor and readExternal each read exactly one value back. Equality and hashing rest on that
 * string alone, and two nulls count as equal.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ImageUrls implements Parcelable, Externalizable {

  private static final long serialVersionUID = 7885365882977392985L;

  /**
   * createFromParcel and newArray hand off to helpers that call the Parcel constructor or allocate
   * an empty typed array.
   */
  public static final Creator<ImageUrls> CREATOR = new Creator<ImageUrls>() {
    public ImageUrls createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public ImageUrls[] newArray(int size) {
      return createArray(size);
    }

    public ImageUrls readFromParcel(Parcel source) {
      return new ImageUrls(source);
    }

    public ImageUrls[] createArray(int size) {
      return new ImageUrls[size];
    }
  };
  /**
   * The JSON key default is a Java keyword, so it is mapped onto a field with a different name.
   */
  @SerializedName("default")
  public String defaultImage;

  /**
   * Externalizable needs this public no-arg constructor to build the instance before readExternal
   * fills it.
   */
  public ImageUrls() {
  }

  public ImageUrls(Parcel in) {
    defaultImage = in.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(defaultImage);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ImageUrls imageUrls = (ImageUrls) o;

    if (defaultImage != null ? !defaultImage.equals(imageUrls.defaultImage) : imageUrls.defaultImage != null)
      return false;

    return true;
  }

  @Override
  public int hashCode() {
    // A null URL hashes to 0, which keeps this in line with equals treating two nulls as equal.
    return defaultImage != null ? defaultImage.hashCode() : 0;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    defaultImage = (String) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(defaultImage);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("ImageUrls");
    // Prints as ImageUrls{defaultImage='x'}, and a null URL shows as 'null'.
    sb.append("{defaultImage='").append(defaultImage).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
