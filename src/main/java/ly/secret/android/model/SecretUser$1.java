package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for SecretUser. It builds each instance through the Parcel constructor.
 */
final class SecretUser$1 implements Parcelable.Creator {
  public SecretUser createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public SecretUser[] newArray(int size) {
    return createArray(size);
  }

  public SecretUser readFromParcel(Parcel source) {
    return new SecretUser(source);
  }

  public SecretUser[] createArray(int size) {
    return new SecretUser[size];
  }
}
