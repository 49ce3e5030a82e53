/*
 * Holds the name and type code of one column read from a query result's JSON header.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ColumnDescriptor {
	private String name;
	private int type;

	/**
	 * One entry of a query table's header. The type is 1 timestamp, 2 double, 3 long, other text.
	 */
	public static ColumnDescriptor fromJson(JSONObject json) throws JSONException {
		ColumnDescriptor result = new ColumnDescriptor();
		// getString and getInt throw JSONException when the key is missing or the type is not a
		// number.
		result.name = json.getString("name");
		result.type = json.getInt("type");
		return result;
	}

	public String getName() { return name; }
	public int getType() { return type; }
}
