/*
 * Wraps a PopupWindow tied to an anchor view. The constructor installs an outside-touch dismiss,
 * fetches the WindowManager and then calls the onInit hook. Subclasses call setContentView, then
 * configureWindow (which runs onPrepare), and then show the window themselves.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class BasePopup
{
    protected final View anchor;
    protected final PopupWindow window;
    
    private View content;
    private Drawable background = null;
    protected final WindowManager windowManager;

    public BasePopup(View anchor) 
    {
        this.anchor = anchor;
        this.window = new PopupWindow(anchor.getContext());
        
        // ACTION_OUTSIDE events only arrive once configureWindow has made the window
        // outside-touchable.
        this.window.setTouchInterceptor(new View.OnTouchListener() 
        {
            @Override
            public boolean onTouch(View view, MotionEvent event) 
            {
                if (event.getAction() == MotionEvent.ACTION_OUTSIDE) 
                {
                	window.dismiss();
                	return true;
                }
                return false;
            }
        });

        windowManager = (WindowManager) anchor.getContext().getSystemService(Context.WINDOW_SERVICE);

        // Runs from the base constructor, so a subclass override executes before the subclass's
        // own field initializers and constructor body.
        onInit();
    }
    
    Runnable dismissTask = new Runnable() {
		@Override
		public void run() {
			window.dismiss();
		}
	};
	
	public void dismissDelayed() {
		Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the UI thread. The dismiss then runs 10 ms later.
        handler.postDelayed(dismissTask, 10);        
	}
    
    protected void onInit() 
    {
    }
    
    protected void onPrepare() 
    {
    }
    
    protected void configureWindow() 
    {
        // Order rule: setContentView must come before configureWindow.
        if (content == null) 
        {
            throw new IllegalStateException("setContentView was not called with a view to display.");
        }
        
        onPrepare();
        
        if (background == null) 
        {
            window.setBackgroundDrawable(null);
        }
        else 
        {
            window.setBackgroundDrawable(background);
        }
        
        window.setWidth(WindowManager.LayoutParams.FILL_PARENT);
        window.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        
        window.setContentView(content);
    }
    
    public void setContentView(View root) 
    {
        this.content = root;
        
        window.setContentView(root);
    }
}
