/*
 * Holds a promo's settings as read from JSON, with Gson mapping each SerializedName key to a
 * field, and moves them between components either as an Android Parcel or through Java
 * Externalizable streams. Both formats write all thirteen fields in one fixed order and read them
 * back in that same order, so a new field must be placed identically in each writer and its
 * reader. Small helpers report whether optional strings are set, turn colour strings into ints and
 * find an action by button name; equals and hashCode cover every field.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import com.google.common.base.Strings;
import ly.secret.android.utils.Util;

public class PromoArguments implements Parcelable, Externalizable {
  private static final long serialVersionUID = -7856792836662286143L;
  /**
   * Android calls this to rebuild instances from a Parcel: createFromParcel hands the parcel to
   * the Parcel constructor, and newArray only allocates a typed array of the requested size.
   */
  public static final Creator<PromoArguments> CREATOR =
      new Creator<PromoArguments>() {
        public PromoArguments createFromParcel(Parcel source) {
          return new PromoArguments(source);
        }

        public PromoArguments[] newArray(int size) {
          return new PromoArguments[size];
        }
      };
  /**
   * Starts as an empty list, so the Parcel constructor can fill it in place and getAction can loop
   * without a null check when Gson builds the object from JSON that lacks the key.
   */
  @SerializedName("Actions")
  public List<PromoAction> actions = new ArrayList<>();
  @SerializedName("Count")
  public int count;
  @SerializedName("CountDenominator")
  public int countDenominator;
  @SerializedName("ContentId")
  public String contentId;
  @SerializedName("ImageName")
  public String imageName;
  @SerializedName("ImageUrl")
  public String imageUrl;
  @SerializedName("Text")
  public String text;
  @SerializedName("Url")
  public String url;
  @SerializedName("Dismissible")
  public boolean dismissible;
  @SerializedName("Reloadable")
  public boolean reloadable;
  @SerializedName("BackgroundImageUrl")
  public String backgroundImageUrl;
  @SerializedName("BackgroundColor")
  public String backgroundColor;
  @SerializedName("TextColor")
  public String textColor;

  public PromoArguments() {
  }

  /**
   * Parcel data carries no field names, so these reads must follow writeToParcel's order exactly;
   * one mismatch shifts every later value.
   */
  public PromoArguments(Parcel parcel) {
    count = parcel.readInt();
    countDenominator = parcel.readInt();
    contentId = parcel.readString();
    imageName = parcel.readString();
    imageUrl = parcel.readString();
    text = parcel.readString();
    url = parcel.readString();
    // Booleans travel as ints: only 1 maps to true and any other value to false.
    dismissible = parcel.readInt() == 1 ? true : false;
    reloadable = parcel.readInt() == 1 ? true : false;
    backgroundImageUrl = parcel.readString();
    backgroundColor = parcel.readString();
    textColor = parcel.readString();
    // Appends into the list made by the field initializer, which has already run before this
    // constructor body.
    parcel.readTypedList(actions, PromoAction.CREATOR);
  }

  public int describeContents() {
    return 0;
  }

  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(count);
    dest.writeInt(countDenominator);
    dest.writeString(contentId);
    dest.writeString(imageName);
    dest.writeString(imageUrl);
    dest.writeString(text);
    dest.writeString(url);
    dest.writeInt(dismissible ? 1 : 0);
    dest.writeInt(reloadable ? 1 : 0);
    dest.writeString(backgroundImageUrl);
    dest.writeString(backgroundColor);
    dest.writeString(textColor);
    dest.writeTypedList(actions);
  }

  /**
   * Conversion of the stored string is left to Util.parseColor; hasBackgroundColor tells whether
   * there is a string to convert.
   */
  public int getBackgroundColor() {
    return Util.parseColor(backgroundColor);
  }

  public boolean hasBackgroundColor() {
    return !TextUtils.isEmpty(backgroundColor);
  }

  public boolean hasBackgroundImage() {
    return !TextUtils.isEmpty(backgroundImageUrl);
  }

  /**
   * Returns the first action whose ButtonAction equals the argument, or null when none does; the
   * argument must not be null because equals is called on it, and an action with a null
   * ButtonAction simply never matches.
   */
  public PromoAction getAction(String buttonAction) {
    for (PromoAction action : actions) {
      if (buttonAction.equals(action.ButtonAction)) {
        return action;
      }
    }
    return null;
  }

  public int getTextColor() {
    return Util.parseColor(textColor);
  }

  public boolean hasTextColor() {
    // True only for a non-null, non-empty string, the same test the other has methods make through
    // TextUtils.isEmpty.
    return !Strings.isNullOrEmpty(textColor);
  }

  public boolean hasImageName() {
    return !TextUtils.isEmpty(imageName);
  }

  public boolean hasImageUrl() {
    return !TextUtils.isEmpty(imageUrl);
  }

  @Override
  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    count = in.readInt();
    countDenominator = in.readInt();
    contentId = (String) in.readObject();
    imageName = (String) in.readObject();
    imageUrl = (String) in.readObject();
    text = (String) in.readObject();
    url = (String) in.readObject();
    dismissible = in.readBoolean();
    reloadable = in.readBoolean();
    backgroundImageUrl = (String) in.readObject();
    backgroundColor = (String) in.readObject();
    textColor = (String) in.readObject();
    // Replaces the initial empty list with the list object that was written, so actions is null
    // here if it was null when written.
    actions = (List<PromoAction>) in.readObject();
  }

  @Override
  public void writeExternal(ObjectOutput out) throws IOException {
    out.writeInt(count);
    out.writeInt(countDenominator);
    out.writeObject(contentId);
    out.writeObject(imageName);
    out.writeObject(imageUrl);
    out.writeObject(text);
    out.writeObject(url);
    out.writeBoolean(dismissible);
    out.writeBoolean(reloadable);
    out.writeObject(backgroundImageUrl);
    out.writeObject(backgroundColor);
    out.writeObject(textColor);
    out.writeObject(actions);
  }

  /**
   * Treats two null references as equal, and the getClass comparison requires both objects to have
   * the same runtime class.
   */
  @Override public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    PromoArguments that = (PromoArguments) o;

    if (count != that.count) return false;
    if (countDenominator != that.countDenominator) return false;
    if (dismissible != that.dismissible) return false;
    if (reloadable != that.reloadable) return false;
    if (actions != null ? !actions.equals(that.actions) : that.actions != null) return false;
    if (backgroundColor != null ? !backgroundColor.equals(that.backgroundColor)
        : that.backgroundColor != null) {
      return false;
    }
    if (backgroundImageUrl != null ? !backgroundImageUrl.equals(that.backgroundImageUrl)
        : that.backgroundImageUrl != null) {
      return false;
    }
    if (contentId != null ? !contentId.equals(that.contentId) : that.contentId != null) {
      return false;
    }
    if (imageName != null ? !imageName.equals(that.imageName) : that.imageName != null) {
      return false;
    }
    if (imageUrl != null ? !imageUrl.equals(that.imageUrl) : that.imageUrl != null) return false;
    if (text != null ? !text.equals(that.text) : that.text != null) return false;
    if (textColor != null ? !textColor.equals(that.textColor) : that.textColor != null) {
      return false;
    }
    if (url != null ? !url.equals(that.url) : that.url != null) return false;

    return true;
  }

  @Override public int hashCode() {
    // Folds the same fields that equals compares with the usual multiplier 31, counting null as 0,
    // so equal objects hash equally; for example count 2 and countDenominator 5 give 2, then
    // 31*2+5 = 67, before the strings are folded in.
    int result = count;
    result = 31 * result + countDenominator;
    result = 31 * result + (contentId != null ? contentId.hashCode() : 0);
    result = 31 * result + (imageName != null ? imageName.hashCode() : 0);
    result = 31 * result + (imageUrl != null ? imageUrl.hashCode() : 0);
    result = 31 * result + (text != null ? text.hashCode() : 0);
    result = 31 * result + (url != null ? url.hashCode() : 0);
    result = 31 * result + (dismissible ? 1 : 0);
    result = 31 * result + (reloadable ? 1 : 0);
    result = 31 * result + (backgroundImageUrl != null ? backgroundImageUrl.hashCode() : 0);
    result = 31 * result + (backgroundColor != null ? backgroundColor.hashCode() : 0);
    result = 31 * result + (textColor != null ? textColor.hashCode() : 0);
    result = 31 * result + (actions != null ? actions.hashCode() : 0);
    return result;
  }
}
