package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for SecretPost. It builds each instance through the Parcel constructor.
 */
final class SecretPost$1 implements Parcelable.Creator {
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
}
