/*
 * A user method entry with a name and a display title, parsed from JSON where both keys are
 * required, or carried through a Parcel. ViewItem reads nested entries through the public Parcel
 * constructor, so that constructor must read name then title, just as writeToParcel writes them.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserMethod implements Parcelable {

    private String name;
    private String title;


    public UserMethod() {


    }

    public static UserMethod fromJson(JSONObject jObject) throws JSONException {
        UserMethod item = new UserMethod();

        item.name = jObject.getString("name");
        item.title = jObject.getString("title");

        return item;
    }

    public static final Creator<UserMethod> CREATOR = new Creator<UserMethod>() {
        @Override
        public UserMethod createFromParcel(Parcel in) {
            return new UserMethod(in);
        }

        @Override
        public UserMethod[] newArray(int size) {
            return new UserMethod[size];
        }
    };

    public String getTitle() {
        return title;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public UserMethod(Parcel in) {
        this.name = in.readString();
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(title);
    }
}
