/*
 * Image button that steps its NumberPicker according to its view id: the up id increments, the
 * down id decrements and any other id does nothing. A step happens on touch or trackball release
 * and on DPAD-center or Enter key release, and every event still reaches the base class.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

import com.sollenex.android.apps.mobilescada.R;

/*
 * Widget for NumberPicker buttons
 */
public class NumberPickerButton extends AppCompatImageButton {
	/**
	 * Must be set through setNumberPicker before the button receives input; a step with no picker
	 * fails with NullPointerException.
	 */
	private NumberPicker picker;

	public NumberPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private void stepPicker() {
		if (R.id.numberpicker_up == getId()) {
			picker.increment();
		} else if (R.id.numberpicker_down == getId()) {
			picker.decrement();
		}
	}
	
	private void handleTouchRelease(MotionEvent event) {
		// Only a release steps; a cancelled press (a scrolling parent took the gesture) does not.
		switch (event.getAction()) {
			case MotionEvent.ACTION_UP:
				stepPicker();
				break;
		}
	}
	
	/*
	 * Called when a key is released.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			stepPicker();
			break;
		default:
			break;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		handleTouchRelease(event);
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		handleTouchRelease(event);
		return super.onTrackballEvent(event);
	}
	
	public void setNumberPicker(NumberPicker picker) {
		this.picker = picker;
	}	
}
