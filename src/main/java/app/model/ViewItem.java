/*
 * Describes one item of a view: its names, type, help view, capability flags and a list of user
 * methods, parsed from JSON or carried through a Parcel. fromJson requires the names and flags,
 * defaults mobHelpView to an empty string, and always creates the user method list, leaving it
 * empty when the key is missing. The parcel form writes the six flags as single bytes and the user
 * methods as a count followed by each entry, and the Parcel constructor must read them back in the
 * same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewItem implements Parcelable {

    private String name;
    private String shortName;
    private String type;
    private String childDesc;
    private boolean group;
    private String mobHelpView;

    private boolean refresh;
    private boolean trend;
    private boolean alarmConfigure;
    private boolean alarmsEnabled;
    private boolean canControl;
    private ArrayList<UserMethod> mobileUserMethods;

    public ViewItem() {


    }

    public static ViewItem fromJson(JSONObject jObject) throws JSONException {
        ViewItem item = new ViewItem();

        item.name = jObject.getString("name");
        item.shortName = jObject.getString("shortName");
        item.type = jObject.getString("type");
        item.childDesc = jObject.getString("childDesc");
        item.group = jObject.getBoolean("group");
        item.refresh = jObject.getBoolean("refresh");
        item.trend = jObject.getBoolean("trend");
        item.alarmConfigure = jObject.getBoolean("alarmConfigure");
        item.alarmsEnabled = jObject.getBoolean("alarmsEnabled");
        item.canControl = jObject.getBoolean("canControl");
        if(jObject.has("mobHelpView")){
            item.mobHelpView = jObject.getString("mobHelpView");
        }else{
            item.mobHelpView ="";
        }

        // The list is created before the optional key is checked, so a JSON-built item always has
        // a non-null list, possibly empty.
        item.mobileUserMethods = new ArrayList<>();
        if(jObject.has("mobileUserMethods")) {
            JSONArray jArray = jObject.getJSONArray("mobileUserMethods");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject methodJson = jArray.getJSONObject(i);
                UserMethod action = UserMethod.fromJson(methodJson);
                item.mobileUserMethods.add(action);
            }
        }

        return item;
    }

    public static final Parcelable.Creator<ViewItem> CREATOR
            = new Parcelable.Creator<ViewItem>() {
        public ViewItem createFromParcel(Parcel in) {
            return new ViewItem(in);
        }

        public ViewItem[] newArray(int size) {
            return new ViewItem[size];
        }
    };

    public boolean isAlarmsEnabled() {
        return alarmsEnabled;
    }

    public boolean isAlarmConfigure() {
        return alarmConfigure;
    }

    public boolean isRefresh() {
        return refresh;
    }

    public boolean isTrend() {
        return trend;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isCanControl() {
        return canControl;
    }

    public String getName() {
        return name;
    }

    public boolean isGroup() {
        return group;
    }

    public String getChildDesc() {
        return childDesc;
    }

    public String getMobHelpView() {
        return mobHelpView;
    }

    public ArrayList<UserMethod> getMobileUserMethods() {
        return mobileUserMethods;
    }

    public String getShortName() {
        return shortName;
    }

    public String getType() {
        return type;
    }

    public ViewItem(Parcel in) {
        this.name = in.readString();
        this.shortName = in.readString();
        this.type = in.readString();
        this.childDesc = in.readString();
        // Each flag is one byte; any nonzero byte reads as true, matching the 1 or 0 that
        // writeToParcel writes.
        this.group = in.readByte() != 0;
        this.refresh = in.readByte() != 0;
        this.trend = in.readByte() != 0;
        this.alarmConfigure = in.readByte() != 0;
        this.alarmsEnabled = in.readByte() != 0;
        this.canControl = in.readByte() != 0;
        this.mobHelpView = in.readString();

        // With a count of 0, the list is left null rather than empty, so code reading it after a
        // parcel round trip must go through hasUserMethods or check for null. For example, an item
        // parsed with no methods has an empty list, writes a count of 0, and comes back with a
        // null list.
        int userMethodSize = in.readInt();
        if (userMethodSize > 0) {
            this.mobileUserMethods = new ArrayList<>(userMethodSize);
            for (int i = 0; i < userMethodSize; i++) {
                UserMethod userMethod = new UserMethod(in);
                this.mobileUserMethods.add(userMethod);
            }
        }
    }


    /**
     * True only for a non-null, non-empty list, so it gives the same answer before and after a
     * parcel round trip.
     */
    public boolean hasUserMethods(){
        return (mobileUserMethods != null) && !mobileUserMethods.isEmpty();
    }

    @Override
    public String toString() {
        return "source=" + this.name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(shortName);
        dest.writeString(type);
        dest.writeString(childDesc);
        dest.writeByte((byte) (group ? 1 : 0));
        dest.writeByte((byte) (refresh ? 1 : 0));
        dest.writeByte((byte) (trend ? 1 : 0));
        dest.writeByte((byte) (alarmConfigure ? 1 : 0));
        dest.writeByte((byte) (alarmsEnabled ? 1 : 0));
        dest.writeByte((byte) (canControl ? 1 : 0));
        dest.writeString(mobHelpView);
        // the list stays null when read from a parcel without user methods
        if(mobileUserMethods != null && mobileUserMethods.size() > 0) {
            dest.writeInt(mobileUserMethods.size());
            for (int i = 0; i < mobileUserMethods.size(); i++) {
                mobileUserMethods.get(i).writeToParcel(dest, flags);
            }
        }else{
            dest.writeInt(0);
        }
    }
}
