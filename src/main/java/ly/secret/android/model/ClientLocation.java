package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A device location in degrees. The field names are the JSON keys of "Location" in requests.
 */
public class ClientLocation implements Parcelable {

  public static final Creator<ClientLocation> CREATOR = new ClientLocation$1();

  public double Latitude;
  public double Longitude;

  public ClientLocation() {
  }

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
