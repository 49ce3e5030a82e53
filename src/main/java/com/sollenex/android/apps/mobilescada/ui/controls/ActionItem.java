/*
 * Plain holder for one QuickActionPopup entry: an icon, a label and a click listener, each
 * settable and readable.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * QuickActionPopup menu item
 * 
 */
public class ActionItem
{
    private Drawable icon;
    private String title;
    /**
     * Any of the three may stay null; QuickActionPopup then hides the icon or label view, or
     * attaches no click listener.
     */
    private View.OnClickListener listener;
    
    public Drawable getIcon() 
    { 
		return icon; 
	}
    
    public View.OnClickListener getListener() 
    { 
    	return listener; 
    }
    
    public String getLabel() 
    { 
    	return title; 
    }

    public void setIcon(Drawable icon) 
    { 
    	this.icon = icon; 
    }
    
    public void setListener(View.OnClickListener listener) 
    { 
    	this.listener = listener; 
    }
    
    public void setLabel(String title) 
    { 
    	this.title = title; 
    }
}
