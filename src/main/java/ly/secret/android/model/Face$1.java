package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for Face. It builds each instance through the Parcel constructor.
 */
final class Face$1 implements Parcelable.Creator {
  public Face createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public Face[] newArray(int size) {
    return createArray(size);
  }

  public Face readFromParcel(Parcel source) {
    return new Face(source);
  }

  public Face[] createArray(int size) {
    return new Face[size];
  }
}
