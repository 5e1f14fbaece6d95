package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for SecretPoll. It builds each instance through the Parcel constructor.
 */
final class SecretPoll$1 implements Parcelable.Creator {
  public SecretPoll createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public SecretPoll[] newArray(int size) {
    return createArray(size);
  }

  public SecretPoll readFromParcel(Parcel source) {
    return new SecretPoll(source);
  }

  public SecretPoll[] createArray(int size) {
    return new SecretPoll[size];
  }
}
