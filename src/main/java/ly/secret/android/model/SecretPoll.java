/*
 * Poll state that moves between components as a Parcelable and is stored through Externalizable.
 * Both forms write the result group list first, then the answered flag, and both readers restore
 * that order. The Parcel form writes the list as typed entries, while the Externalizable form
 * writes it as one serialized object.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * The poll of a post: its result groups and whether the user has answered it. The constructors
 * and readExternal never leave pollResultGroups null.
 */
public class SecretPoll implements Parcelable, Externalizable {

  /**
   * Java serialization still compares this id when reading an Externalizable stream, so changing
   * it breaks loading data written earlier.
   */
  private static final long serialVersionUID = 3318472809764401528L;

  /**
   * Parcel creator for SecretPoll. It builds each instance through the Parcel constructor.
   */
  public static final Creator<SecretPoll> CREATOR = new Creator<SecretPoll>() {
    public SecretPoll createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public SecretPoll[] newArray(int size) {
      return createArray(size);
    }

    public SecretPoll readFromParcel(Parcel source) {
      return new SecretPoll(source);
    }

    public SecretPoll[] createArray(int size) {
      return new SecretPoll[size];
    }
  };

  @SerializedName("ResultGroups")
  public List<PollResultGroup> pollResultGroups;

  @SerializedName("Answered")
  public boolean answered;

  /**
   * Externalizable deserialization calls this public no-argument constructor before readExternal.
   */
  public SecretPoll() {
    pollResultGroups = new ArrayList<PollResultGroup>();
  }

  public SecretPoll(Parcel in) {
    // Each entry is rebuilt with PollResultGroup.CREATOR, matching the writeTypedList call in
    // writeToParcel.
    pollResultGroups = in.createTypedArrayList(PollResultGroup.CREATOR);
    // The flag was written as 1 or 0; only 1 reads back as answered.
    answered = in.readInt() == 1 ? true : false;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    Object pollResultGroupsObject = in.readObject();
    // A list written as null reads back as an empty list.
    pollResultGroups = pollResultGroupsObject != null
        ? (List<PollResultGroup>) pollResultGroupsObject : new ArrayList<PollResultGroup>();
    answered = in.readBoolean();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The list is written as a single object, so one readObject in readExternal gets the whole
    // list back.
    out.writeObject(pollResultGroups);
    out.writeBoolean(answered);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeTypedList(pollResultGroups);
    dest.writeInt(answered ? 1 : 0);
  }
}
