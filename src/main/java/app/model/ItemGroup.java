/*
 * Groups a list of ItemValue entries under a named heading, parsed from JSON or carried through a
 * Parcel. fromJson requires every key except group, which defaults to an empty string, and parses
 * each element of items with ItemValue.fromJson. writeToParcel and the private Parcel constructor
 * share one field order, with the item count written just before the items.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.support.ListFactory;

public class ItemGroup implements Parcelable {

    private String fullName;
    private String shortName;
    private String display;
    private String group;
    private String descr;
    private ArrayList<ItemValue> items;


    private ItemGroup() {


    }

    public static ItemGroup fromJson(JSONObject jObject) throws JSONException {
        ItemGroup item = new ItemGroup();

        item.fullName = jObject.getString("fullName");
        item.shortName = jObject.getString("shortName");
        item.display = jObject.getString("display");
        item.descr = jObject.getString("descr");
        // Only group is optional; a missing fullName, shortName, display, descr or items key
        // throws JSONException.
        if (jObject.has("group")) {
            item.group = jObject.getString("group");
        } else {
            item.group = "";
        }
        JSONArray jArray = jObject.getJSONArray("items");
        item.items = ListFactory.newList();

        for (int i = 0; i < jArray.length(); i++) {
            JSONObject childJson = jArray.getJSONObject(i);
            ItemValue child = ItemValue.fromJson(childJson);
            item.items.add(child);
        }

        return item;
    }

    public static final Creator<ItemGroup> CREATOR = new Creator<ItemGroup>() {
        @Override
        public ItemGroup createFromParcel(Parcel in) {
            return new ItemGroup(in);
        }

        @Override
        public ItemGroup[] newArray(int size) {
            return new ItemGroup[size];
        }
    };


    public String getDescr() {
        return descr;
    }

    public String getDisplay() {
        return display;
    }

    public String getFullName() {
        return fullName;
    }

    public String getGroup() {
        return group;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<ItemValue> getItems() {
        return items;
    }

    private ItemGroup(Parcel in) {
        this.fullName = in.readString();
        this.shortName = in.readString();
        this.display = in.readString();
        this.group = in.readString();
        this.descr = in.readString();
        // The count tells how many ItemValue records follow. Each record is read inline through
        // ItemValue's public Parcel constructor, so ItemValue's field order is part of this
        // layout.
        int size = in.readInt();
        this.items = ListFactory.newList();
        for(int i = 0; i< size; i++){
            items.add(new ItemValue(in));
        }

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fullName);
        dest.writeString(shortName);
        dest.writeString(display);
        dest.writeString(group);
        dest.writeString(descr);
        // Writes the count first, then each item's fields directly into the same Parcel, mirroring
        // the reader above.
        dest.writeInt(this.items.size());
        for(ItemValue item : items){
            item.writeToParcel(dest, flags);
        }
    }
}
