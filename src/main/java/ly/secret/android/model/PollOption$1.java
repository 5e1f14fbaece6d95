package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for PollOption. It builds each instance through the Parcel constructor.
 */
final class PollOption$1 implements Parcelable.Creator {
  public PollOption createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public PollOption[] newArray(int size) {
    return createArray(size);
  }

  public PollOption readFromParcel(Parcel source) {
    return new PollOption(source);
  }

  public PollOption[] createArray(int size) {
    return new PollOption[size];
  }
}
