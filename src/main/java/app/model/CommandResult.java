/*
 * Wraps the integer stored under the JSON key "Result"; fromJson throws JSONException if that key
 * is absent or not numeric.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CommandResult {

	private int result;
	
	public static CommandResult fromJson(JSONObject json) throws JSONException {
		CommandResult result = new CommandResult();
		result.result = json.getInt("Result");
		return result;
	}
	
	public int getResult(){ return result; }
}
