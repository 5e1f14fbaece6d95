package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcel creator for ImageUrls. Both interface methods delegate to the helpers below.
 */
final class ImageUrls$1 implements Parcelable.Creator {
  public ImageUrls createFromParcel(Parcel source) {
    return readFromParcel(source);
  }

  public ImageUrls[] newArray(int size) {
    return createArray(size);
  }

  public ImageUrls readFromParcel(Parcel source) {
    return new ImageUrls(source);
  }

  public ImageUrls[] createArray(int size) {
    return new ImageUrls[size];
  }
}
