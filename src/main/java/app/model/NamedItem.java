package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedItem {
	private String description;
	private String name;
	
	/**
	 * Fields are filled crosswise and the getters read crosswise, so getName() returns JSON "name"
	 * and getDescription() returns JSON "description".
	 */
	public static NamedItem fromJson(JSONObject json) throws JSONException {
		NamedItem result = new NamedItem();
		result.description = json.getString("name");
		result.name = json.getString("description");
		return result;
	}
	
	public String getDescription() {
		return name;
	}

	public String getName() {
		return description;
	}
	
	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(description);
		return sb.toString();
	}
}
