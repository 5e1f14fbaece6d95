/*
 * Groups a list of poll results with subtext, display text and an optimistic-update flag, which
 * Gson fills by the mapped JSON names. The group can be parceled, where the list travels as a
 * Parcelable array, or written to an object stream, where the whole list is one object. Each
 * reader keeps its writer's field order. The no-arg constructor and both readers leave pollResults
 * non-null, and writeToParcel calls toArray on it.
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
import java.util.Arrays;
import java.util.List;

public class PollResultGroup implements Parcelable, Externalizable {

  private static final long serialVersionUID = -6940884827207728796L;

  public static final Creator<PollResultGroup> CREATOR = new Creator<PollResultGroup>() {
    public PollResultGroup createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public PollResultGroup[] newArray(int size) {
      return createArray(size);
    }

    public PollResultGroup readFromParcel(Parcel source) {
      return new PollResultGroup(source);
    }

    public PollResultGroup[] createArray(int size) {
      return new PollResultGroup[size];
    }
  };

  @SerializedName("Results")
  public List<PollResult> pollResults;

  @SerializedName("ResultsSubtext")
  public String resultsSubtext;

  @SerializedName("DisplayText")
  public String displayText;

  @SerializedName("UpdateOptimistically")
  public boolean updateOptimistically;

  public PollResultGroup () {
    pollResults = new ArrayList<PollResult>();
  }

  public PollResultGroup (Parcel in) {
    // Reads the array written by writeParcelableArray and resolves PollResult through this class's
    // loader.
    Parcelable[] incomingParcelables = in.readParcelableArray(this.getClass().getClassLoader());
    // the parcel hands back a Parcelable[], so copy it into a typed array
    PollResult[] incomingResults = Arrays.copyOf(incomingParcelables, incomingParcelables.length, PollResult[].class);
    // Arrays.asList gives a fixed-size list backed by the array, so add and remove fail on it,
    // while an empty array gets a growable ArrayList instead.
    pollResults = incomingResults.length == 0 ? new ArrayList<PollResult>() : Arrays.asList(incomingResults);

    resultsSubtext = in.readString();
    displayText = in.readString();
    // The int 1 means true and 0 means false, as writeToParcel writes it.
    updateOptimistically = in.readInt() == 1 ? true : false;
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    Object pollResultsObject = in.readObject();
    // A null list in the stream becomes an empty ArrayList; the cast is unchecked and trusts the
    // stream to hold a list.
    pollResults = pollResultsObject != null ? (List<PollResult>)pollResultsObject : new ArrayList<PollResult>();

    resultsSubtext = (String) in.readObject();
    displayText = (String) in.readObject();
    updateOptimistically = in.readBoolean();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    // The list is written as one object, so its elements go through serialization too, and
    // PollResult is Externalizable.
    out.writeObject(pollResults);
    out.writeObject(resultsSubtext);
    out.writeObject(displayText);
    out.writeBoolean(updateOptimistically);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    // toArray with a zero-length array returns a new array sized to the list, so three results
    // give a length-3 PollResult array.
    dest.writeParcelableArray(pollResults.toArray(new PollResult[0]), flags);
    dest.writeString(resultsSubtext);
    dest.writeString(displayText);
    dest.writeInt(updateOptimistically ? 1 : 0);
  }
}
