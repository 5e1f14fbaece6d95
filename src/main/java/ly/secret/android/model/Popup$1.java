package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for Popup. It builds each instance through the Parcel constructor.
 */
final class Popup$1 implements Parcelable.Creator {
  public Popup createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public Popup[] newArray(int size) {
    return createArray(size);
  }

  public Popup readFromParcel(Parcel source) {
    return new Popup(source);
  }

  public Popup[] createArray(int size) {
    return new Popup[size];
  }
}
