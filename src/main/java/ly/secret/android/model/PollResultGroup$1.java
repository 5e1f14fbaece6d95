package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for PollResultGroup. It builds each instance through the Parcel constructor,
 * which rebuilds the results list.
 */
final class PollResultGroup$1 implements Parcelable.Creator {
  public PollResultGroup createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public PollResultGroup[] newArray(int size) {
    return createArray(size);
  }

  public PollResultGroup readFromParcel(Parcel source) {
    return new PollResultGroup(source);
  }

  public PollResultGroup[] createArray(int size) {
    return new PollResultGroup[size];
  }
}
