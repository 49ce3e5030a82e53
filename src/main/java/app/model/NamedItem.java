package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem {
	private String name;
	private String description;
	
	/**
	 * Each field holds the JSON key of its own name, so getName() returns JSON "name"
	 * and getDescription() returns JSON "description".
	 */
	public static NamedItem fromJson(JSONObject json) throws JSONException {
		NamedItem result = new NamedItem();
		result.name = json.getString("name");
		result.description = json.getString("description");
		return result;
	}
	
	public String getDescription() {
		return description;
	}

	public String getName() {
		return name;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(name);
		return sb.toString();
	}
}
