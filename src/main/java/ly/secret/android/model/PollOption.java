/*
 * Wraps a poll option id so it can travel in Parcels and through Java serialization; the Parcel
 * form is just the id string.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One option of a poll, identified by its id; answerPoll sends that id to the server.
 */
public class PollOption implements Parcelable, Serializable {

  /**
   * Java serialization checks this id, so changing it makes options serialized earlier fail to
   * load.
   */
  private static final long serialVersionUID = -4093251837726145921L;

  /**
   * Parcel creator for PollOption. It builds each instance through the Parcel constructor.
   */
  public static final Creator<PollOption> CREATOR = new Creator<PollOption>() {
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
  };

  @SerializedName("Id")
  public String id;

  public PollOption() {
  }

  /**
   * Reads the single string that writeToParcel writes; a null id round-trips as null.
   */
  public PollOption(Parcel in) {
    id = in.readString();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(id);
  }
}
