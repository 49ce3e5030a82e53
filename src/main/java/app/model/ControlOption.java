/*
 * Holds one selectable control option, an integer value with its description, built from JSON by
 * fromJson or rebuilt from a Parcel. ControlPoint calls the public Parcel constructor directly to
 * read options nested in its own parcel, so the constructor must read value then desc, the same
 * order writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlOption implements Parcelable {

    private int value;
    private String desc;

    public ControlOption(Parcel in) {
        this.value = in.readInt();
        this.desc = in.readString();
    }

    private ControlOption() {

    }

    public static final Creator<ControlOption> CREATOR = new Creator<ControlOption>() {
        @Override
        public ControlOption createFromParcel(Parcel in) {
            return new ControlOption(in);
        }

        @Override
        public ControlOption[] newArray(int size) {
            return new ControlOption[size];
        }
    };

    public static ControlOption fromJson(JSONObject jObject) throws JSONException {
        ControlOption item = new ControlOption();
        item.value = jObject.getInt("value");
        item.desc = jObject.getString("desc");
        return item;
    }

    public String getDesc() {
        return desc;
    }

    public int getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeString(desc);
    }
}
