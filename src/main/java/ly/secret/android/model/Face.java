/*
 * Face record that travels in Parcels and through Java serialization. The five floats are
 * parcelled in a fixed order (Confidence, Width, Height, XMidpoint, YMidpoint), and the Parcel
 * constructor reads them back in that same order.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * A face found in a post's photo. The field names are the JSON keys sent with a post, so this
 * class has no other instance fields. Height equals Width, because the detector gives no height.
 */
public class Face implements Parcelable, Serializable {

  /**
   * Java serialization of this class uses the default field form and checks this id; changing it
   * makes streams written earlier fail to load.
   */
  private static final long serialVersionUID = 1906335726491803374L;

  /**
   * Parcel creator for Face. It builds each instance through the Parcel constructor.
   */
  public static final Creator<Face> CREATOR = new Creator<Face>() {
    public Face createFromParcel(Parcel source) {
      return readFromParcel(source);
    }

    public Face[] newArray(int size) {
      return createArray(size);
    }

    public Face readFromParcel(Parcel source) {
      return new Face(source);
    }

    public Face[] createArray(int size) {
      return new Face[size];
    }
  };

  public float Confidence;
  public float Width;
  public float Height;
  public float XMidpoint;
  public float YMidpoint;

  public Face() {
  }

  /**
   * Reads in writeToParcel's order. Every field is a float, so a misordered read would not fail
   * but would mix up the values.
   */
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
