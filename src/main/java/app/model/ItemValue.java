/*
 * A labelled value of a numbered type, parsed from JSON or carried in a Parcel, including nested
 * inside ItemGroup's parcel. Type 3 is the only case where the value string is also parsed as a
 * timestamp into time; every other type leaves time at 0.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.TimeFormatException;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.ContentIds;

public class ItemValue implements Parcelable{

    private String label;
    private int type;

    /**
     * Reads label, type, value and time in the order writeToParcel writes them. ItemGroup calls
     * this constructor directly for nested items.
     */
    public ItemValue(Parcel in) {
        this.label = in.readString();
        this.type = in.readInt();
        this.value = in.readString();
        this.time = in.readLong();
    }

    private String value;
    private long time;

    private ItemValue() {


    }

    /**
     * Passes 1 through 10 through unchanged and maps 0 and every other number to 0; for example,
     * 12 or -1 come out as 0.
     */
    private static int convertType(int type) {

        switch (type) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            case 6:
                return 6;
            case 7:
                return 7;
            case 8:
                return 8;
            case 9:
                return 9;
            case 10:
                return 10;
            case 0:
            default:
                return 0;
        }
    }

    public static ItemValue fromJson(JSONObject jObject) throws JSONException {
        ItemValue item = new ItemValue();

        item.label = jObject.getString("label");
        item.type = convertType(jObject.getInt("type"));
        item.value = jObject.getString("value");
        // time defaults to 0 and is only set when the type is 3. For example, a type 3 item has
        // its value string parsed to milliseconds, and a parse failure becomes JSONException.
        item.time = 0;
        if (item.type == 3) {
            try {
                item.time = ContentIds.parseTimestampMillis(jObject.getString("value"));
            } catch (TimeFormatException ex) {
                throw new JSONException(ex.getMessage());
            }
        }

        return item;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        return "label=" + this.label;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(label);
        dest.writeInt(type);
        dest.writeString(value);
        dest.writeLong(time);
    }

    public static final Creator<ItemValue> CREATOR
            = new Creator<ItemValue>() {
        public ItemValue createFromParcel(Parcel in) {
            return new ItemValue(in);
        }

        public ItemValue[] newArray(int size) {
            return new ItemValue[size];
        }
    };
}
