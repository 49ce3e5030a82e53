/*
 * Holds one named attribute read from a JSON object with keys "attribute", "value" and "type", and
 * can be passed between Android components as a Parcelable. Both fromJson and the Parcel
 * constructor pass the type through toFlag, so the stored type is only ever 0 or 1.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.support.ContentIds;

import org.json.JSONException;
import org.json.JSONObject;

public class Attribute implements Parcelable {
	
	private String attributeName;
	private String value;
	private int type;
	
	private Attribute(){}
	
	// type 1 is kept, any other type becomes 0
	public static int toFlag(int objAtrType) {
		switch (objAtrType) {
		case 1: return 1;
		case 0:
		default: return 0;
		}
	}
	
	/**
	 * The getString and getInt calls throw JSONException when a key is missing, so a partial
	 * object yields no Attribute at all.
	 */
	public static Attribute fromJson(JSONObject json) throws JSONException {
		Attribute result = new Attribute();
		result.attributeName = json.getString("attribute");
		result.value = json.getString("value");
		result.type = toFlag( json.getInt("type") ); 
		return result;
	}
	
	public String getAttributeName(){ return attributeName; }
	public int getType(){ return type; }
	public String getValue(){ return value; }
	public long getValueLong(){
		return ContentIds.parseTimestampMillis(value);
	}
	
	
	//--- Parcelable:
	@Override
	public int describeContents() { return 0; }
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(attributeName);
		return sb.toString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The fields are written in the order the Parcel constructor reads them back (name, value,
		// type); changing one side without the other misreads the parcel.
		dest.writeString(attributeName);
		dest.writeString(value);
		dest.writeInt(type);
	}
	
	public static final Parcelable.Creator<Attribute> CREATOR
			= new Parcelable.Creator<Attribute>() {
		@Override
		public Attribute createFromParcel(Parcel in) { return new Attribute(in); }
		@Override
		public Attribute[] newArray(int size) { return new Attribute[size]; }
	};
	
	private Attribute(Parcel in) {
		attributeName = in.readString();
		value = in.readString();
		type = toFlag(in.readInt());
	}
}
