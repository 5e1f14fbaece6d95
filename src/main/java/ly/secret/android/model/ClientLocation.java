/*
 * Carries a latitude/longitude pair between components as a Parcelable; the Parcel constructor
 * reads the two doubles in the same order that writeToParcel writes them, Latitude first.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device location in degrees. The field names are the JSON keys of "Location" in requests.
 */
public class ClientLocation implements Parcelable {

  /**
   * Parcel creator for ClientLocation. It builds each instance through the Parcel constructor.
   */
  public static final Creator<ClientLocation> CREATOR = new Creator<ClientLocation>() {
    public ClientLocation createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public ClientLocation[] newArray(int size) {
      return createArray(size);
    }

    // createFromParcel delegates here, and this builds the instance through the Parcel
    // constructor.
    public ClientLocation readFromParcel(Parcel source) {
      return new ClientLocation(source);
    }

    public ClientLocation[] createArray(int size) {
      return new ClientLocation[size];
    }
  };

  public double Latitude;
  public double Longitude;

  public ClientLocation() {
  }

  /**
   * Must read in writeToParcel's order. Both values are doubles, so swapping the reads would not
   * fail; it would silently exchange latitude and longitude.
   */
  public ClientLocation(Parcel in) {
    Latitude = in.readDouble();
    Longitude = in.readDouble();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeDouble(Latitude);
    dest.writeDouble(Longitude);
  }
}
