/*
 * Describes one button on a promo card: the action it triggers, its label and colors, the compose
 * and share values it passes along, and whether the card is dismissed or refreshed afterwards.
 * Colors are kept as raw strings and parsed by Util.parseColor only when a getter is called. The
 * has-methods let callers check that a color string is present before parsing it. Parcel and
 * object-stream transfers write all thirteen fields in declaration order and read them back in
 * that order.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.google.common.base.Strings;
import ly.secret.android.utils.Util;

public class PromoAction implements Parcelable, Externalizable {
    private static final long serialVersionUID = 8338724554911652653L;

    /**
     * Builds each PromoAction from a Parcel through the PromoAction(Parcel) constructor.
     */
    public static final Parcelable.Creator<PromoAction> CREATOR = new Parcelable.Creator<PromoAction>() {
        public PromoAction createFromParcel(Parcel in) {
            return createPromoAction(in);
        }

        public PromoAction[] newArray(int size) {
            return newPromoActionArray(size);
        }

        public PromoAction createPromoAction(Parcel in) {
            return new PromoAction(in);
        }

        public PromoAction[] newPromoActionArray(int size) {
            return new PromoAction[size];
        }
    };

    /**
     * The fields have no SerializedName, so Gson matches JSON keys to these capitalized field
     * names exactly.
     */
    public String ActionId;
    public String ButtonAction;
    public String ButtonText;
    public String TextColor;
    public String BackgroundColor;
    public boolean DismissAfterAction;
    public boolean RefreshAfterAction;
    public String ComposeColorName;
    public String ComposeTextPrefix;
    public String ComposeTextureName;
    public String ShareTitle;
    public String ShareText;
    public String ShareUrl;

    public int getBackgroundColor() {
        // Hands the raw string to Util.parseColor on every call; hasBackgroundColor checks whether
        // there is a value to parse first.
        return Util.parseColor(BackgroundColor);
    }

    public boolean hasBackgroundColor() {
        // Returns false for both null and the empty string, so an empty color counts as absent.
        return !Strings.isNullOrEmpty(BackgroundColor);
    }

    public boolean hasTextColor() {
        return !Strings.isNullOrEmpty(TextColor);
    }

    public int getTextColor() {
        // Parses TextColor through Util.parseColor each time; pair it with hasTextColor in the
        // same way as the background color.
        return Util.parseColor(TextColor);
    }

    public PromoAction() {}

    // Parcelable

    public PromoAction(Parcel in) {
        // Reads in writeToParcel's order; the two flags arrive as ints, and only 1 reads as true.
        ActionId = in.readString();
        ButtonAction = in.readString();
        ButtonText = in.readString();

        TextColor = in.readString();
        BackgroundColor = in.readString();

        DismissAfterAction = in.readInt() == 1;
        RefreshAfterAction = in.readInt() == 1;

        ComposeColorName = in.readString();
        ComposeTextPrefix = in.readString();
        ComposeTextureName = in.readString();

        ShareTitle = in.readString();
        ShareText = in.readString();
        ShareUrl = in.readString();
    }

    /**
     * Order must match the PromoAction(Parcel) constructor: five strings, two flags written as 1
     * or 0, then six strings.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(ActionId);
        out.writeString(ButtonAction);
        out.writeString(ButtonText);
        out.writeString(TextColor);
        out.writeString(BackgroundColor);
        out.writeInt(DismissAfterAction ? 1 : 0);
        out.writeInt(RefreshAfterAction? 1 : 0);
        out.writeString(ComposeColorName);
        out.writeString(ComposeTextPrefix);
        out.writeString(ComposeTextureName);
        out.writeString(ShareTitle);
        out.writeString(ShareText);
        out.writeString(ShareUrl);
    }

    // Parcelable

    public int describeContents() {
        return 0;
    }

    // Externalizable

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal; each string travels as an object so null survives, and the two
        // flags travel as booleans.
        ActionId            = (String) in.readObject();
        ButtonAction        = (String) in.readObject();
        ButtonText          = (String) in.readObject();
        TextColor           = (String) in.readObject();
        BackgroundColor     = (String) in.readObject();
        DismissAfterAction  = in.readBoolean();
        RefreshAfterAction  = in.readBoolean();
        ComposeColorName    = (String) in.readObject();
        ComposeTextPrefix   = (String) in.readObject();
        ComposeTextureName  = (String) in.readObject();
        ShareTitle          = (String) in.readObject();
        ShareText           = (String) in.readObject();
        ShareUrl            = (String) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Writes the fields in declaration order; readExternal depends on that same order.
        out.writeObject(ActionId);
        out.writeObject(ButtonAction);
        out.writeObject(ButtonText);
        out.writeObject(TextColor);
        out.writeObject(BackgroundColor);
        out.writeBoolean(DismissAfterAction);
        out.writeBoolean(RefreshAfterAction);
        out.writeObject(ComposeColorName);
        out.writeObject(ComposeTextPrefix);
        out.writeObject(ComposeTextureName);
        out.writeObject(ShareTitle);
        out.writeObject(ShareText);
        out.writeObject(ShareUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the same runtime class, then compares every one of the thirteen fields, with
        // strings compared by value and null treated as equal only to null.
        if (o == null || getClass() != o.getClass()) return false;

        PromoAction that = (PromoAction) o;

        if (DismissAfterAction != that.DismissAfterAction) return false;
        if (RefreshAfterAction != that.RefreshAfterAction) return false;
        if (ActionId != null ? !ActionId.equals(that.ActionId) : that.ActionId != null)
            return false;
        if (BackgroundColor != null ? !BackgroundColor.equals(that.BackgroundColor) : that.BackgroundColor != null)
            return false;
        if (ButtonAction != null ? !ButtonAction.equals(that.ButtonAction) : that.ButtonAction != null)
            return false;
        if (ButtonText != null ? !ButtonText.equals(that.ButtonText) : that.ButtonText != null)
            return false;
        if (ComposeColorName != null ? !ComposeColorName.equals(that.ComposeColorName) : that.ComposeColorName != null)
            return false;
        if (ComposeTextPrefix != null ? !ComposeTextPrefix.equals(that.ComposeTextPrefix) : that.ComposeTextPrefix != null)
            return false;
        if (ComposeTextureName != null ? !ComposeTextureName.equals(that.ComposeTextureName) : that.ComposeTextureName != null)
            return false;
        if (ShareText != null ? !ShareText.equals(that.ShareText) : that.ShareText != null)
            return false;
        if (ShareTitle != null ? !ShareTitle.equals(that.ShareTitle) : that.ShareTitle != null)
            return false;
        if (ShareUrl != null ? !ShareUrl.equals(that.ShareUrl) : that.ShareUrl != null)
            return false;
        if (TextColor != null ? !TextColor.equals(that.TextColor) : that.TextColor != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same thirteen fields as equals, in declaration order, multiplying by 31 at
        // each step; a null string adds 0 and a flag adds 1 or 0.
        int result = ActionId != null ? ActionId.hashCode() : 0;
        result = 31 * result + (ButtonAction != null ? ButtonAction.hashCode() : 0);
        result = 31 * result + (ButtonText != null ? ButtonText.hashCode() : 0);
        result = 31 * result + (TextColor != null ? TextColor.hashCode() : 0);
        result = 31 * result + (BackgroundColor != null ? BackgroundColor.hashCode() : 0);
        result = 31 * result + (DismissAfterAction ? 1 : 0);
        result = 31 * result + (RefreshAfterAction ? 1 : 0);
        result = 31 * result + (ComposeColorName != null ? ComposeColorName.hashCode() : 0);
        result = 31 * result + (ComposeTextPrefix != null ? ComposeTextPrefix.hashCode() : 0);
        result = 31 * result + (ComposeTextureName != null ? ComposeTextureName.hashCode() : 0);
        result = 31 * result + (ShareTitle != null ? ShareTitle.hashCode() : 0);
        result = 31 * result + (ShareText != null ? ShareText.hashCode() : 0);
        result = 31 * result + (ShareUrl != null ? ShareUrl.hashCode() : 0);
        return result;
    }

}
