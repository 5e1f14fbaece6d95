/*
 * Holds an id, message and title as public strings and passes them across Android parcels.
 * writeToParcel and the Parcel constructor both use the order Id, Message, Title, so a new field
 * must go in the same place in each. Equality and hashing use all three strings and handle null.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Popup implements Parcelable {
  public String Id;
  public String Message;
  public String Title;

  public Popup () {

  }
  public Popup (Parcel in) {
    Id = in.readString();
    Message = in.readString();
    Title = in.readString();
  }

  /**
   * Creates instances through the Parcel constructor, and newArray allocates an empty typed array.
   */
  public static final Creator<Popup> CREATOR = new Creator<Popup>() {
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
  };

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(Id);
    dest.writeString(Message);
    dest.writeString(Title);
  }
  
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Popup popup = (Popup) o;

    if (Id != null ? !Id.equals(popup.Id) : popup.Id != null) return false;
    if (Message != null ? !Message.equals(popup.Message) : popup.Message != null) return false;
    if (Title != null ? !Title.equals(popup.Title) : popup.Title != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // If only Id is set and its hash is h, the result is h*31*31, because the null Message and
    // Title each add 0 after a multiply.
    int result = Id != null ? Id.hashCode() : 0;
    result = 31 * result + (Message != null ? Message.hashCode() : 0);
    result = 31 * result + (Title != null ? Title.hashCode() : 0);
    return result;
  }
}
