package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A face found in a post's photo. The field names are the JSON keys sent with a post, so this
 * class has no other instance fields. Height equals Width, because the detector gives no height.
 */
public class Face implements Parcelable, Serializable {

  private static final long serialVersionUID = 1906335726491803374L;

  public static final Creator<Face> CREATOR = new Face$1();

  public float Confidence;
  public float Width;
  public float Height;
  public float XMidpoint;
  public float YMidpoint;

  public Face() {
  }

  public Face(Parcel in) {
    Confidence = in.readFloat();
    Width = in.readFloat();
    Height = in.readFloat();
    XMidpoint = in.readFloat();
    YMidpoint = in.readFloat();
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeFloat(Confidence);
    dest.writeFloat(Width);
    dest.writeFloat(Height);
    dest.writeFloat(XMidpoint);
    dest.writeFloat(YMidpoint);
  }
}
