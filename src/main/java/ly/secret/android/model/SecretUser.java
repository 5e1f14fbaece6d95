/*
 * Signed-in user record that crosses Parcels. The Parcel constructor reads the four public
 * strings, then the phone number, then the two verified flags, in exactly the order writeToParcel
 * writes them. The phone number can only be read, through its getter, and the verified flags can
 * only be written, through their setters.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user as the server returns it in "CurrentUser". The field names are the JSON
 * keys. The verified flags are copied in from the tickle's user stats.
 */
public class SecretUser implements Parcelable {

  /**
   * Parcel creator for SecretUser. It builds each instance through the Parcel constructor.
   */
  public static final Creator<SecretUser> CREATOR = new Creator<SecretUser>() {
    public SecretUser createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public SecretUser[] newArray(int size) {
      return createArray(size);
    }

    public SecretUser readFromParcel(Parcel source) {
      return new SecretUser(source);
    }

    public SecretUser[] createArray(int size) {
      return new SecretUser[size];
    }
  };

  public String Id;
  public String Sid;
  public String DenName;
  public String DenTag;
  private String PhoneNumber;
  private boolean EmailVerified;
  private boolean PhoneVerified;

  public SecretUser() {
  }

  public SecretUser(Parcel in) {
    Id = in.readString();
    Sid = in.readString();
    DenName = in.readString();
    DenTag = in.readString();
    PhoneNumber = in.readString();
    // Booleans travel as ints, 1 for true; any other value reads back as false.
    EmailVerified = in.readInt() == 1 ? true : false;
    PhoneVerified = in.readInt() == 1 ? true : false;
  }

  /**
   * Lets the flags be updated after the object was built, since they are private and have no other
   * writer here.
   */
  public void setEmailVerified(boolean emailVerified) {
    EmailVerified = emailVerified;
  }

  public void setPhoneVerified(boolean phoneVerified) {
    PhoneVerified = phoneVerified;
  }

  public String getPhoneNumber() {
    return PhoneNumber;
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(Id);
    dest.writeString(Sid);
    dest.writeString(DenName);
    dest.writeString(DenTag);
    dest.writeString(PhoneNumber);
    dest.writeInt(EmailVerified ? 1 : 0);
    dest.writeInt(PhoneVerified ? 1 : 0);
  }
}
