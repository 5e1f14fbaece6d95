/*
 * Carries a title, a message and three button labels between components through an Android Parcel.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class RateAppCopy implements Parcelable {
  /**
   * Lets Android rebuild the object from a Parcel by way of the Parcel constructor.
   */
  public static final Creator<RateAppCopy> CREATOR =
      new Creator<RateAppCopy>() {
        public RateAppCopy createFromParcel(Parcel source) {
          return new RateAppCopy(source);
        }

        public RateAppCopy[] newArray(int size) {
          return new RateAppCopy[size];
        }
      };
  public String Title;
  public String Message;
  public String ButtonYes;
  public String ButtonLater;
  public String ButtonNever;

  public RateAppCopy() {
  }

  /**
   * Reads the strings in the order writeToParcel writes them; swapping either side would put
   * labels on the wrong buttons.
   */
  public RateAppCopy(Parcel parcel) {
    Title = parcel.readString();
    Message = parcel.readString();
    ButtonYes = parcel.readString();
    ButtonLater = parcel.readString();
    ButtonNever = parcel.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(Title);
    dest.writeString(Message);
    dest.writeString(ButtonYes);
    dest.writeString(ButtonLater);
    dest.writeString(ButtonNever);
  }
}
