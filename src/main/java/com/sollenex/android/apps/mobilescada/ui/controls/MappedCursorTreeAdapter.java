package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

/**
 * This Adapter class takes in the resource id of the group layout, the XML Row id, Group View List, the child layout id, child column names and child xml row id.
 * 
 */

public abstract class MappedCursorTreeAdapter  extends ResourceCursorTreeAdapter {

	/**
	 * Column indexes resolved from the name arrays on first bind and then reused.
	 */
	private int[] groupFromIndexes;
    private int[] groupToIds;
    private int[] childFromIndexes;
    private int[] childToIds;
    
    private String[] groupFromNames;
	private String[] childFromNames;
	
    /**
     * groupFrom[i] feeds the view groupTo[i], and childFrom[i] feeds childTo[i]. Each from array
     * needs at least as many entries as its to array.
     */
    public  MappedCursorTreeAdapter(Context context, Cursor c, int groupLayout, 
            String [] groupFrom, int [] groupTo, int childLayout, String [] childFrom, int [] childTo) {
        
            super(context, c, groupLayout, childLayout);
            
            setMappings(groupFrom, groupTo, childFrom, childTo);
    }
	
	/**
	 * Ids missing from the row layout are skipped. A null column binds as "". Only TextView and
	 * ImageView are accepted; any other view type throws.
	 */
	private void bindViews (View view , Cursor cursor, int [] from ,int [] to )
    {
        for (int i = 0; i < to.length; i++) {
            View v = view.findViewById(to[i]);
            if (v != null) {
                String text = cursor.getString(from[i]);
                if (text == null) {
                    text = "";
                }

                if (v instanceof TextView) {
                    setViewText((TextView) v, text);
                } 
                else if (v instanceof ImageView) {
                     setViewImage((ImageView) v, text);
                } 
                else {
                    throw new IllegalStateException("SimpleCursorTreeAdapter can bind values only to TextView and ImageView!");
                }

            }
        }
    }
	
	private void setMappings(String [] from, int[] to , String [] childFrom ,int [] childTo) {
        this.groupFromNames = from;
        this.groupToIds = to;
        
        this.childFromNames = childFrom;
        this.childToIds = childTo;
    	
    }
	
	/**
	 * Fills the given array in place. getColumnIndexOrThrow throws IllegalArgumentException when a
	 * named column is missing from the cursor.
	 */
	private void findColumns(Cursor c, String [] from, int [] to) {
        for (int i = from.length - 1; i >= 0; i--) {
            to[i] = c.getColumnIndexOrThrow(from[i]);
        }
    }	
	
	@Override
	protected void bindChildView(View view, Context context,  Cursor cursor,
            boolean isLastChild) {
        // Get the indices for the 'from' columns for row.
        if (this.childFromIndexes == null) {
            findColumns(cursor, childFromNames, childFromIndexes = new int[this.childFromNames.length]);
        }
        bindViews(view, cursor, childFromIndexes, childToIds);
    }
	
	/**
     * Called to bind a group view.
     * <p>
     * Called by {@link #getGroupView} to display a group, either by creating a new view or by re-using an
     * existing one.
     *
     * @param view
     *            Existing view to reuse.
     * @param context
     *            Interface to application's global information.
     * @param cursor
     *            The cursor from which to bind data from the group at the current position.
     * @param isExpanded
     *            true if the group is expanded, false if the group is collapsed.
     * @see #getGroupView
     */
     @Override
     protected void bindGroupView(View view, Context context,  Cursor cursor, 
            boolean isExpanded) {
        // Get the indices for the 'from' columns for row.
        if (this.groupFromIndexes == null) {
            // Like the child case: resolved once from the first group cursor and assumed valid for
            // every later one.
            findColumns(cursor, groupFromNames, groupFromIndexes = new int[this.groupFromNames.length]);
        }
        bindViews(view, cursor, groupFromIndexes, groupToIds);
    }
     
     /**
      * A value that parses as an int is used as a drawable resource id; any other value is parsed
      * as a URI.
      */
     protected void setViewImage(ImageView v, String value) {
         try {
             v.setImageResource(Integer.parseInt(value));
         } catch (NumberFormatException nfe) {
             v.setImageURI(Uri.parse(value));
         }
     }
     /**
      * Public hook so subclasses can format the text before it is displayed.
      */
     public void setViewText(TextView v, String text) {
            v.setText(text);
        }
}
