/*
 * Builds a table from a JSON object with a "version" number, a "header" array of column
 * descriptors and a "data" array whose elements are string arrays, one per row, keeping JSON
 * order.
 */
package app.model;

import java.util.ArrayList;

import app.support.ListFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Table {

	private ArrayList<StringList> rows;
	private ArrayList<ColumnDescriptor> header;
	private long version;
	
	public static Table fromJson(JSONObject json) throws JSONException {
		Table result = new Table();
		result.version = json.getLong("version");
		
		JSONArray jsHeader = json.getJSONArray("header");	
		result.header = ListFactory.newList();
		for(int i=0; i<jsHeader.length(); i++){
			ColumnDescriptor column = ColumnDescriptor.fromJson( jsHeader.getJSONObject(i) );
			result.header.add(column);
		}
		
		JSONArray jsArray = json.getJSONArray("data");	
		result.rows = ListFactory.newList();
		// Row length is not checked against the header size, so a row may hold more or fewer cells
		// than there are columns.
		for(int i=0; i<jsArray.length(); i++){
			StringList row = StringList.fromJson( jsArray.getJSONArray(i) );
			result.rows.add(row);
		}
		return result;
	}
	
	public ArrayList<StringList> getRows(){ return rows; }
	public ArrayList<ColumnDescriptor> getHeader(){ return header; }
	public long getVersion(){ return version; }
}
