/*
 * Keeps three strings together and passes them through a Parcel, created either directly from
 * three values or by the Parcel constructor. writeToParcel and the Parcel constructor handle
 * first, second and third in that order, and the order must match for a round trip to restore each
 * field to its place.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StringTriple implements Parcelable{

    private String first;
    private String second;
    private String third;


    public static final Creator<StringTriple> CREATOR = new Creator<StringTriple>() {
        @Override
        public StringTriple createFromParcel(Parcel in) {
            return new StringTriple(in);
        }


        @Override
        public StringTriple[] newArray(int size) {
            return new StringTriple[size];
        }
    };

    public String getSecond() {
        return second;
    }

    public String getThird() {
        return third;
    }

    public String getFirst() {
        return first;
    }

    public StringTriple(Parcel in) {
        this.first = in.readString();
        this.second = in.readString();
        this.third = in.readString();
    }

    public StringTriple(String first, String second, String third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    private StringTriple() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(first);
        dest.writeString(second);
        dest.writeString(third);

    }
}
