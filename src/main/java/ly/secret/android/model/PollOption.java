package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One option of a poll, identified by its id; answerPoll sends that id to the server.
 */
public class PollOption implements Parcelable, Serializable {

  private static final long serialVersionUID = -4093251837726145921L;

  public static final Creator<PollOption> CREATOR = new PollOption$1();

  @SerializedName("Id")
  public String id;

  public PollOption() {
  }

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
