/*
 * Pairs a poll option with its count, mapped from the JSON keys Option and Count. The parcel form
 * and the external form both carry the option first and the count second, and each reader must
 * keep that order.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PollResult implements Parcelable, Externalizable {

  private static final long serialVersionUID = -6563706784876979877L;

  public static final Creator<PollResult> CREATOR = new Creator<PollResult>() {
    public PollResult createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public PollResult[] newArray(int size) {
      return createArray(size);
    }

    public PollResult readFromParcel(Parcel source) {
      return new PollResult(source);
    }

    public PollResult[] createArray(int size) {
      return new PollResult[size];
    }
  };

  @SerializedName("Option")
  public PollOption pollOption;
  @SerializedName("Count")
  public int count;

  public PollResult (Parcel in) {
    // readParcelable needs a loader that can find PollOption's class, and it takes this class's
    // loader.
    pollOption = in.readParcelable(this.getClass().getClassLoader());
    count = in.readInt();
  }

  /**
   * Externalizable needs this public no-arg constructor. It leaves the option null and the count
   * at 0.
   */
  public PollResult(){
    super();
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    // The cast expects the PollOption or null that writeExternal wrote in this position.
    pollOption = (PollOption) in.readObject();
    count = in.readInt();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeObject(pollOption);
    out.writeInt(count);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeParcelable(pollOption, flags);
    dest.writeInt(count);
  }
}
