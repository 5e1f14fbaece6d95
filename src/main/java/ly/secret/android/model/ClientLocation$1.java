package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for ClientLocation. It builds each instance through the Parcel constructor.
 */
final class ClientLocation$1 implements Parcelable.Creator {
  public ClientLocation createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public ClientLocation[] newArray(int size) {
    return createArray(size);
  }

  public ClientLocation readFromParcel(Parcel source) {
    return new ClientLocation(source);
  }

  public ClientLocation[] createArray(int size) {
    return new ClientLocation[size];
  }
}
