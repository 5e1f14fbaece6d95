package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for PollResult. It builds each instance through the Parcel constructor.
 */
final class PollResult$1 implements Parcelable.Creator {
  public PollResult createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public PollResult[] newArray(int size) {
    return createArray(size);
  }

  public PollResult readFromParcel(Parcel source) {
    return new PollResult(source);
  }

  public PollResult[] createArray(int size) {
    return new PollResult[size];
  }
}
