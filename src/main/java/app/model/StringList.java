/*
 * Copies each element of a JSON array, in order, into a list of strings.
 */
package app.model;

import java.util.ArrayList;

import app.support.ListFactory;

import org.json.JSONArray;
import org.json.JSONException;

public class StringList {
	private ArrayList<String> values;
	
	public static StringList fromJson(JSONArray json) throws JSONException {
		StringList result = new StringList();
		// An empty array still gives an empty list, never null.
		result.values = ListFactory.newList();

		for(int i=0; i<json.length(); i++) {
			result.values.add(json.getString(i));
		}
		return result;
	}
	
	public ArrayList<String> getValues(){ return values; }
}
