/*
 * Models a promotional card with a server id, a stream position, a type string and a
 * PromoArguments payload, and carries it across Parcel and Java object streams. getIntegerType
 * turns the type string into the number that getType reports for TypeableModel. Parcel and
 * object-stream reads must follow the field order their write methods use. translatedStreamOrder
 * is written by neither format and is skipped by Gson's default handling of transient fields.
 */
package ly.secret.android.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import com.google.common.base.Strings;

public class Promo implements Parcelable, Externalizable, TypeableModel {
    private static final long serialVersionUID = -7795618544815624631L;
    public static final String ACTION_ENABLE_CONTACTS = "enable-contacts";
    public static final String ACTION_ENABLE_NEARBY = "enable-nearby";
    public static final String ACTION_SEND_VERIFICATION_EMAIL = "send-verification-email";
    public static final String ACTION_SEND_VERIFICATION_TEXT = "send-verification-text";
    public static final String ACTION_INVITE_FRIENDS = "invite-friends";
    public static final String ACTION_FACEBOOK_CONNECT = "fb-connect";
    public static final String ACTION_MANAGE_ACCOUNT = "manage-account";
    public static final String ACTION_BEGIN_SHARE = "begin-share";
    public static final String ACTION_BEGIN_COMPOSE = "begin-compose";
    public static final String ACTION_DISMISS = "dismiss";
    public static final String ACTION_OPEN_URL = "open-url";
    public static final String ACTION_JOIN_DENS = "join-dens";
    public static final String ACTION_REFRESH_STREAM = "refresh-stream";
    public static final String ACTION_ADD_EMAIL = "add-email";
    public static final String ACTION_ADD_PHONE = "add-phone";

    /**
     * Type strings that getIntegerType maps to numbers; any string not listed here is treated like
     * unknown.
     */
    public static final String UNKNOWN = "unknown";
    public static final String INVITE = "invite";
    public static final String ACTION = "action";
    public static final String ACTION_BLOCKS = "action-blocks";
    public static final String ACTION_TOPO = "action-topo";
    public static final String WEBVIEW = "webview";
    public static final String ANNOUNCEMENT = "announcement";
    public static final String ANNOUNCEMENT_FLAG = "announcement-flag";
    public static final String MILESTONE = "milestone";
    public static final String ICEBREAKER = "icebreaker";

    public static final float TOPO_BACKGROUND_ALPHA = 0.16f;

    /**
     * Builds each Promo from a Parcel through the Promo(Parcel) constructor.
     */
    public static final Parcelable.Creator<Promo> CREATOR = new Parcelable.Creator<Promo>() {
        public Promo createFromParcel(Parcel in) {
            return createPromo(in);
        }

        public Promo[] newArray(int size) {
            return newPromoArray(size);
        }

        public Promo createPromo(Parcel in) {
            return new Promo(in);
        }

        public Promo[] newPromoArray(int size) {
            return new Promo[size];
        }
    };

    @SerializedName("Id") public String id;
    @SerializedName("Position") public int position;
    /**
     * A new Promo starts with an empty PromoArguments so getImageName and isWebview can read it,
     * but the Parcel and object-stream reads replace it with whatever was stored.
     */
    @SerializedName("Arguments") public PromoArguments arguments = new PromoArguments();
    @SerializedName("Type") public String type;

    // Transient fields
    public transient int translatedStreamOrder;

    public Promo() {}

    // Parcelable

    public Promo(Parcel in) {
        // Same order as writeToParcel; arguments is read with this class's class loader so the
        // Parcel can rebuild the PromoArguments.
        id              = in.readString();
        position        = in.readInt();
        type            = in.readString();
        arguments       = in.readParcelable(getClass().getClassLoader());
    }

    // Externalizable

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Mirrors writeExternal; arguments comes back through the object stream as a
        // PromoArguments.
        id              = (String) in.readObject();
        position        = in.readInt();
        type            = (String) in.readObject();
        arguments       = (PromoArguments) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(id);
        out.writeInt(position);
        out.writeObject(type);
        out.writeObject(arguments);
    }

    public int getIntegerType() {
        // The starting value is always overwritten, since every case and the default assign; for
        // example "milestone" gives 11, while "unknown" and any unlisted string such as "new-card"
        // both give 13. type must be non-null, because a switch on a null String throws
        // NullPointerException.
        int typeInt = -0x1;
        switch(this.type) {
            // set valid promo case numbers greater than 0
            case ACTION: typeInt = 0x4; break;
            case ACTION_BLOCKS: typeInt = 0x5; break;
            case ACTION_TOPO: typeInt = 0x6; break;
            case INVITE: typeInt = 0x7; break;
            case WEBVIEW: typeInt = 0x8; break;
            case ANNOUNCEMENT: typeInt = 0x9; break;
            case ANNOUNCEMENT_FLAG: typeInt = 0xa; break;
            case MILESTONE: typeInt = 0xb; break;
            case ICEBREAKER: typeInt = 0xc; break;
            case UNKNOWN: typeInt = 0xd; break;
            default: typeInt = 0xd;
        }
        return typeInt;
    }

    // Parcelable

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeInt(position);
        out.writeString(type);
        out.writeParcelable(arguments, flags);
    }

    public String getImageName() {
        // Turns hyphens into underscores, so an imageName of "star-burst" becomes "star_burst".
        return arguments.imageName.replace('-', '_');
    }

    public boolean isWebview() {
        // Judged only by a non-empty url in the arguments, not by type, so a promo typed webview
        // with no url returns false.
        return !Strings.isNullOrEmpty(arguments.url);
    }

    public boolean hasCounterAndDenominator() {
        // Only the milestone type reports a counter and denominator.
        return MILESTONE.equals(type);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Promo promo = (Promo) o;

        if (position != promo.position) return false;
        // arguments is compared with PromoArguments.equals, so two promos match only if that class
        // treats their arguments as equal.
        if (arguments != null ? !arguments.equals(promo.arguments) : promo.arguments != null)
            return false;
        if (id != null ? !id.equals(promo.id) : promo.id != null)
            return false;
        if (type != null ? !type.equals(promo.type) : promo.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares.
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + position;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (arguments != null ? arguments.hashCode() : 0);
        return result;
    }

    @Override
    public int getType() {
        // Reports the numeric type from getIntegerType, so the value is in the range 4 to 13.
        return getIntegerType();
    }

    @Override
    public String getCanonicalId() {
        return id;
    }
}
