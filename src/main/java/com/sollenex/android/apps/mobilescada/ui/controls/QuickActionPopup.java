package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;

import java.util.ArrayList;

/**
 * QuickActions dialog, shows action list as icon and text like menu
 * window. Anchor a view and pass ActionItems.
 * 
 */
public class QuickActionPopup extends BasePopup
{
    private final View rootView;
    
    private final ImageView topArrow;
    private final ImageView bottomArrow;
    private final Animation zoomAnimation;
    
    private ViewGroup trackView;
    
    private final LayoutInflater inflater;
    private final Context context;
    private boolean animated;
    private int animationStyle;

    private ArrayList<ActionItem> items = new ArrayList<ActionItem>();
    
    public QuickActionPopup(View anchor) 
    {
        super(anchor);
        
        context = anchor.getContext();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; show() sets its layout params before measuring it.
        rootView = inflater.inflate(R.layout.qa_popup_layout, null);
        
        topArrow = (ImageView) rootView.findViewById(R.id.arrow_up);
        bottomArrow = (ImageView) rootView.findViewById(R.id.arrow_down);
        setContentView(rootView);
                
        zoomAnimation = AnimationUtils.loadAnimation(anchor.getContext(), R.anim.polaroid);
        // Parabolic interpolator that overshoots slightly before settling
        zoomAnimation.setInterpolator(new Interpolator() {
        	@Override
        	public float getInterpolation(float input)
        	{
				// Worked values: input 0 gives 1.2 - 1.21 = -0.01, and input 1 gives 1.2 - 0.45² ≈
				// 0.9975. The peak of 1.2 comes near input 0.71, so the animation overshoots and
				// then falls back close to 1.0.
				input *= 1.55f;		// Make the item go slightly beyond the end
        		input -= 1.1f;		// Offset it to be symmetric around y-axis
        		return 1.2f - input*input;	// Basic parabola
        	}
        });
        
        trackView = (ViewGroup) rootView.findViewById(R.id.tracks);
        
        // Defaults: the animation style is chosen from the arrow position, and the zoom animation
        // runs on show.
        animationStyle = ANIM_AUTO;
        animated = true;
    }
    
    /*
     * Add action item
     * 
     * @param action  {@link ActionItem}
     */
    public void addItem(ActionItem action) 
    {
        // Items only become views when show() calls addItemViews; insertion order is kept.
        items.add(action);
    }

    private void addItemViews() 
    {
        // Item i goes to index i + 1, so whatever child the layout has at index 0 stays first.
        // The item views of an earlier show() are removed first, so each item is listed once.
        trackView.removeViews(1, trackView.getChildCount() - 1);
        int position = 1;	// Skip position 0
        
        for (int i = 0; i < items.size(); i++) 
        {
            final String title 	= items.get(i).getLabel();
            final Drawable icon = items.get(i).getIcon();
            final View.OnClickListener listener = items.get(i).getListener();
            
            final View container = createItemView(title, icon, listener);
            container.setFocusable(true);
            container.setClickable(true);

            trackView.addView(container, position);
            position++;
        }
    }
    
    private View createItemView(String title, Drawable icon, View.OnClickListener listener) {
    	final LinearLayout container = (LinearLayout) inflater.inflate(R.layout.qa_popup_item, null);
        final ImageView img = (ImageView) container.findViewById(R.id.iv_icon);
        final TextView text = (TextView) container.findViewById(R.id.tv_title);
                
        if (icon != null) 
        {
            img.setImageDrawable(icon);
        }
        else 
        {
            img.setVisibility(View.GONE);
        }
        
        if (title != null) 
        {
            text.setText(title);
        }
        else 
        {
            text.setVisibility(View.GONE);
        }
        
        if (listener != null)
        {
        	container.setOnClickListener(listener);
        }
               
        return container;
    }
    
    /**
     * Set animation style
     * 
     * @param screenWidth screen width
     * @param requestedX distance from left edge
     * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view and vice versa
     */
    private void applyAnimationStyle(int screenWidth, int requestedX, boolean onTop) 
    {
        // This is the arrow's left edge, because half the arrow width is taken off the anchor
        // centre. On a 1080-wide screen, auto mode picks left for ≤ 270, centre for 271–809 and
        // right for ≥ 810.
        int arrowPos = requestedX - bottomArrow.getMeasuredWidth()/2;

        switch (animationStyle) {
            case ANIM_AUTO:
                if (arrowPos <= screenWidth/4) 
                {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                } 
                else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) 
                {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
                }
                else 
                {
                    window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                }
                
                break;
                
            case ANIM_GROW_FROM_LEFT:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
                break;
                
            case ANIM_GROW_FROM_RIGHT:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
                break;
                
            case ANIM_GROW_FROM_CENTER:
                window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
            break;  
        }
    }
    
    /**
     * Shows the given arrow and hides the other one
     * 
     * @param which id of the arrow to show
     * @param requestedX distance from left screen
     */
    private void positionArrow(int which, int requestedX) 
    {
        // arrow_up selects the top arrow; any other id selects the bottom one.
        View showArrow = (which == R.id.arrow_up) ? topArrow : bottomArrow;
        View hideArrow = (which == R.id.arrow_up) ? bottomArrow : topArrow;

        // Both arrows are offset using the bottom arrow's width.
        final int arrowWidth = bottomArrow.getMeasuredWidth();

        showArrow.setVisibility(View.VISIBLE);
        
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
        
        // This centres the arrow on requestedX. For example, centre 300 with a 40-wide arrow gives
        // a left margin of 280.
        param.leftMargin = requestedX - arrowWidth/2;
        // INVISIBLE rather than GONE, so the hidden arrow still takes up its space in the layout.
        hideArrow.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Show quickActionPopup popup window
     */
    public void show() 
    {
        // Must come first: it throws when no content view is set, and it applies the window size
        // and flags used below.
        configureWindow();
        
        boolean onTop = true;
        int xPos;
        int yPos;
        
        final int[] location = new int[2];
        
        anchor.getLocationOnScreen(location);
        
        final Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1] + anchor.getHeight());

        // The items go in before the measure, so the height used for the placement includes them.
        addItemViews();

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        
        final int rootWidth = rootView.getMeasuredWidth();
        final int rootHeight = rootView.getMeasuredHeight();

        final int screenWidth = windowManager.getDefaultDisplay().getWidth();
        
        // Centres the popup horizontally. For example, a 1080 screen and a 600-wide root give x =
        // 240.
        xPos = (screenWidth - rootWidth) / 2;
        yPos = anchorRect.top - rootHeight;
        
        // By default the popup displays above the anchor, but if
        // there is not enough room, then display it below
        if (rootHeight > anchorRect.top) 
        {
            yPos = anchorRect.bottom;
            onTop = false;
        }

        // Above the anchor the bottom arrow points down at it; below it, the top arrow points up.
        int dir = R.id.arrow_down;
        if (!onTop) {
        	dir = R.id.arrow_up;
        }
        
        positionArrow(dir, anchorRect.centerX());
        
        applyAnimationStyle(screenWidth, anchorRect.centerX(), onTop);

        // With NO_GRAVITY, xPos and yPos are offsets from the screen's top-left corner.
        window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
        
        if (animated) 
        {
        	trackView.startAnimation(zoomAnimation);
        }
    }
    
    /**
     * ANIM_AUTO picks the style from the arrow position; the other three modes fix it. The values
     * must stay distinct for the switch in applyAnimationStyle.
     */
    public static final int ANIM_AUTO = 4;
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
}
