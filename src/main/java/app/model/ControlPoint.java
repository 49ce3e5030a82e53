/*
 * Describes a controllable point: its current value, whether and how it can be controlled, the
 * allowed min and max range, and the list of discrete ControlOption actions. fromJson reads every
 * key as required and parses each element of ctrlActions through ControlOption.fromJson. To pass
 * between Android components, the same fields go through writeToParcel and the private Parcel
 * constructor, which must stay field-for-field in the same order.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.ListFactory;

public class ControlPoint implements Parcelable {

    private String name;
    private int valueType;
    private String value;
    private boolean canControl;
    private boolean ctrlRange;
    private int ctrlType;
    private double ctrlMin;
    private double ctrlMax;
    private ArrayList<ControlOption> ctrlActions;


    private ControlPoint() {


    }

    public static ControlPoint fromJson(JSONObject jObject) throws JSONException {
        ControlPoint item = new ControlPoint();

        item.name = jObject.getString("name");
        item.valueType = jObject.getInt("valueType");
        item.value = jObject.getString("value");
        item.canControl = jObject.getBoolean("canControl");
        item.ctrlRange = jObject.getBoolean("ctrlRange");
        item.ctrlType = jObject.getInt("ctrlType");
        item.ctrlMin = jObject.getDouble("ctrlMin");
        item.ctrlMax = jObject.getDouble("ctrlMax");

        // An empty ctrlActions array yields an empty list; a missing key throws JSONException.
        JSONArray jArray = jObject.getJSONArray("ctrlActions");
        item.ctrlActions = ListFactory.newList();
        for (int i=0; i < jArray.length(); i++){
            JSONObject actionJson = jArray.getJSONObject(i);
            ControlOption action = ControlOption.fromJson(actionJson);
            item.ctrlActions.add(action);
        }

        return item;
    }

    public static final Parcelable.Creator<ControlPoint> CREATOR
            = new Parcelable.Creator<ControlPoint>() {
        public ControlPoint createFromParcel(Parcel in) {
            return new ControlPoint(in);
        }

        public ControlPoint[] newArray(int size) {
            return new ControlPoint[size];
        }
    };

    public ArrayList<ControlOption> getCtrlActions() {
        return ctrlActions;
    }

    public double getCtrlMax() {
        return ctrlMax;
    }

    public double getCtrlMin() {
        return ctrlMin;
    }

    public int getCtrlType() {
        return ctrlType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public boolean isCtrlRange() {
        return ctrlRange;
    }

    private ControlPoint(Parcel in) {
        this.name = in.readString();
        this.valueType = in.readInt();
        this.value = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false, matching writeToParcel; any other
        // value reads as false.
        this.canControl = in.readInt() == 1 ? true : false;
        this.ctrlRange = in.readInt() == 1 ? true : false;
        this.ctrlType = in.readInt();
        this.ctrlMin = in.readDouble();
        this.ctrlMax = in.readDouble();
        // The option count, written before the options, tells how many ControlOption entries
        // follow. Each entry is read inline from the same Parcel with no type marker, so
        // ControlOption's field order is part of this format.
        int actionSize = in.readInt();
        this.ctrlActions = ListFactory.newList();
        for (int i = 0; i < actionSize; i++) ctrlActions.add(new ControlOption(in));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(valueType);
        dest.writeString(value);
        dest.writeInt(this.canControl ? 1 : 0);
        dest.writeInt(this.ctrlRange ? 1 : 0);
        dest.writeInt(this.ctrlType);
        dest.writeDouble(this.ctrlMin);
        dest.writeDouble(this.ctrlMax);
        // Writes the size first and then each option's fields directly, which the Parcel
        // constructor relies on to read them back.
        dest.writeInt(this.ctrlActions.size());
        for(ControlOption action : ctrlActions){
            action.writeToParcel(dest, flags);
        }
    }
}
