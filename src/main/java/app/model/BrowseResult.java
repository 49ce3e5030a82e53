package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a browse request.
 */
public class BrowseResult implements Parcelable {
    /**
     * JSON keys read by fromJson.
     */
    private static String CONSTRAINED_KEY =
            "isConstrained";
    private static String BROWSE_ITEMS_KEY =
            "scadaRestBrowseItems";

    public static final Parcelable.Creator<BrowseResult> CREATOR
    		= new Parcelable.Creator<BrowseResult>() {
    	               public BrowseResult createFromParcel(Parcel in) {
    		                return new BrowseResult(in);
    	   	           }
    	
    	               public BrowseResult[] newArray(int size) {
    		                return new BrowseResult[size];
    	               }
    };

    private boolean constrained;
    private ArrayList<ViewItem> items;

    /**
     * Create a new BrowseResult.
     */
    public BrowseResult() {
        constrained = false;
        items = new ArrayList<ViewItem>();
    }

    /**
     * Deserialize a BrowseResult from the Parcel.
     * 
     * @param in
     */
    public BrowseResult(Parcel in) {
        // Layout matches writeToParcel: the flag as an int, then the item count, then each item.
        constrained = (in.readInt() != 0);

        int numItems = in.readInt();
        items = new ArrayList<ViewItem>(numItems);
        for (int i = 0; i < numItems; ++i) {
            items.add(new ViewItem(in));
        }
    }

    /**
     * 
     * Extract the series of ViewItems as the results of the
     * scadaRestBrowseItems array.
     * 
     * @param browseJson
     * @return The BrowseResult object, or null if the JSON cannot be read.
     */
    static BrowseResult fromJson(JSONObject browseJson) {
        // Returns null rather than a partial result if either key is missing or any item fails to
        // parse. Items are read before the flag.
        BrowseResult br = new BrowseResult();
        try {
            JSONArray jsonItems = browseJson.getJSONArray(BROWSE_ITEMS_KEY);
            for (int i = 0; i < jsonItems.length(); ++i) {
                JSONObject itemJson = jsonItems.getJSONObject(i);
                ViewItem item = ViewItem.fromJson(itemJson);
                br.items.add(item);
            }
            br.constrained = browseJson.getBoolean(CONSTRAINED_KEY);
            return br;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return the items
     */
    public ArrayList<ViewItem> getItems() {
        // Returns the live list, so changes made by a caller change this result.
        return items;
    }

    /**
     * @return the constrained
     */
    public boolean isConstrained() {
        return constrained;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(constrained ? 1 : 0);

        out.writeInt(items.size());
        for (ViewItem item : items) {
            item.writeToParcel(out, flags);
        }
    }
}
