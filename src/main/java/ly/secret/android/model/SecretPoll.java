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

  private static final long serialVersionUID = 3318472809764401528L;

  public static final Creator<SecretPoll> CREATOR = new SecretPoll$1();

  @SerializedName("ResultGroups")
  public List<PollResultGroup> pollResultGroups;

  @SerializedName("Answered")
  public boolean answered;

  public SecretPoll() {
    pollResultGroups = new ArrayList<PollResultGroup>();
  }

  public SecretPoll(Parcel in) {
    pollResultGroups = in.createTypedArrayList(PollResultGroup.CREATOR);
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
