/*
 * Holds one notification entry, a nested post plus a read flag, and moves it across Parcels by
 * writing the post as a nested Parcelable followed by the flag as an int.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of the notifications list: the post it is about and whether it has been read.
 * SecretCache caches the embedded post, so secret must not be null.
 */
public class ClientNotification implements Parcelable {

  /**
   * Parcel creator for ClientNotification. It builds each instance through the Parcel constructor.
   */
  public static final Creator<ClientNotification> CREATOR = new Creator<ClientNotification>() {
    public ClientNotification createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public ClientNotification[] newArray(int size) {
      return createArray(size);
    }

    public ClientNotification readFromParcel(Parcel source) {
      return new ClientNotification(source);
    }

    public ClientNotification[] createArray(int size) {
      return new ClientNotification[size];
    }
  };

  @SerializedName("Secret")
  public SecretPost secret;

  @SerializedName("IsRead")
  public boolean isRead;

  public ClientNotification() {
  }

  public ClientNotification(Parcel in) {
    // The post is nested as a Parcelable and read with this class's loader.
    secret = in.readParcelable(this.getClass().getClassLoader());
    // The flag travels as an int, 1 for read and 0 otherwise; any value other than 1 reads back as
    // unread.
    isRead = in.readInt() == 1 ? true : false;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // Order must match the Parcel constructor: the post first, then the read flag.
    dest.writeParcelable(secret, flags);
    dest.writeInt(isRead ? 1 : 0);
  }
}
