package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for PendingSecretPost. It builds each instance through the Parcel constructor,
 * which reads Post's fields first.
 */
final class PendingSecretPost$1 implements Parcelable.Creator {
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
}
