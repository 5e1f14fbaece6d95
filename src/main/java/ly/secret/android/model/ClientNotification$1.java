package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for ClientNotification. It builds each instance through the Parcel constructor.
 */
final class ClientNotification$1 implements Parcelable.Creator {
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
}
