/*
 * A vertical control with an up button, a text view and a down button that holds one int between
 * start and end and wraps past either end. increment and decrement both go through changeCurrent,
 * which redraws the text and then tells the listener the old and new values. setRange and
 * setCurrent redraw without notifying the listener. A long click on either button stores that
 * button in repeatButton and schedules repeater, which steps once every speed milliseconds for as
 * long as the button stays pressed. When a formatter is set, it decides how the value is shown.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;

import java.util.Locale;

/**
 * A stepper: an up button, the value and a down button. Stepping wraps around the range, and a
 * held button repeats at the speed given.
 */
public class NumberPicker extends LinearLayout {
	public interface OnChangeListener {
		void onChange(NumberPicker picker, int oldVal, int newVal);
	}

	public interface Formatter {
		String toString(int value);
	}

	/** Two digits, as for hours and minutes. */
	public static final Formatter FORMATTER = value -> String.format(Locale.US, "%02d", value);

	private final NumberPickerButton upButton;
	private final NumberPickerButton downButton;
	private final TextView text;
	private OnChangeListener listener;
	private Formatter formatter;
	private int start;
	private int end;
	private int current;
	/**
	 * In milliseconds; used both as the wait after the long press before the first repeat and as
	 * the gap between later repeats.
	 */
	private long speed = 300;
	private View repeatButton;

	private final Runnable repeater = new Runnable() {
		@Override
		public void run() {
			// Rescheduling stops as soon as the recorded button is no longer pressed, so the
			// repeat chain ends by itself when the finger lifts.
			if (repeatButton != null && repeatButton.isPressed()) {
				if (repeatButton == upButton) {
					increment();
				} else {
					decrement();
				}
				postDelayed(this, speed);
			}
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		upButton = addButton(context, R.id.numberpicker_up, android.R.drawable.arrow_up_float);
		text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		addView(text);
		downButton = addButton(context, R.id.numberpicker_down, android.R.drawable.arrow_down_float);
		updateView();
	}

	private NumberPickerButton addButton(Context context, int id, int image) {
		NumberPickerButton button = new NumberPickerButton(context, null);
		button.setId(id);
		button.setImageResource(image);
		button.setNumberPicker(this);
		// Returning false reports the long click as not consumed.
		button.setOnLongClickListener(v -> {
			repeatButton = v;
			// The first extra step comes one speed delay after the long press, not immediately.
			postDelayed(repeater, speed);
			return false;
		});
		addView(button);
		return button;
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
		updateView();
	}

	public void setRange(int start, int end) {
		this.start = start;
		this.end = end;
		// The value resets to start, and the listener is not called.
		current = start;
		updateView();
	}

	public void setSpeed(long speed) {
		this.speed = speed;
	}

	public void setCurrent(int current) {
		// Sets the shown value without calling the listener.
		this.current = current;
		updateView();
	}

	public void increment() {
		// Wraps at the top: with range 0 to 59 and current 59, the next value is 0.
		changeCurrent(current < end ? current + 1 : start);
	}

	public void decrement() {
		// Wraps at the bottom: with range 0 to 59 and current 0, the next value is 59.
		changeCurrent(current > start ? current - 1 : end);
	}

	private void changeCurrent(int value) {
		int old = current;
		current = value;
		updateView();
		if (listener != null) {
			listener.onChange(this, old, current);
		}
	}

	private void updateView() {
		// Without a formatter the plain decimal is shown; with FORMATTER, 7 shows as 07.
		text.setText(formatter != null ? formatter.toString(current) : String.valueOf(current));
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		upButton.setEnabled(enabled);
		downButton.setEnabled(enabled);
		text.setEnabled(enabled);
	}
}
