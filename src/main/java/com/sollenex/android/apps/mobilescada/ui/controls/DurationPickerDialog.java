/*
 * AlertDialog wrapping a DurationPicker that edits a duration in whole minutes. The constructor
 * splits the starting minutes into days, hours and minutes and registers itself as the picker's
 * listener. Every change then rewrites the title and, once the dialog is shown, enables or
 * disables OK against an optional maximum. OK reports the total minutes with the caller's tag and
 * name; Cancel calls the cancel listener.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.sollenex.android.apps.mobilescada.R;

/**
 * A simple dialog containing a {@link DurationPicker}
 * 
 */
public class DurationPickerDialog extends AlertDialog implements DialogInterface.OnClickListener, DurationPicker.DurationChangedListener {
	public static interface CancelListener {
		public void onCancel();
	}
	
	public static interface DurationSetListener {
		public void onDurationSet(final String tag, final String name, final long duration);
	}
	
	private final Context context;
	private final String name, tag;
	private final DurationPicker picker;
	private final long maxMinutes;
	private DurationSetListener listener;
	private CancelListener cancelListener;
	/**
	 * Set only in show. Before that, AlertDialog has no button for getButton to return, so
	 * updateOkButton does nothing.
	 */
	private boolean shown;
		
	public DurationPickerDialog(final Context context, final DurationSetListener durationSetListener,
			final CancelListener cancelListener, final long minutes, final long maxMinutes,
			final String tag, final String name) {
		super(context);
		
		this.context = context;
		this.picker = new DurationPicker(context);
		this.picker.setOnDurationChangedListener(this);
		this.shown = false;
		this.tag = tag;
		this.name = name;
		this.maxMinutes = maxMinutes;
		
		// Example: 3064 minutes gives m = 3064 % 60 = 4, h = (3060 / 60) % 24 = 51 % 24 = 3 and d
		// = (3064 − 3) / 1440 = 2, that is 2 days 3 hours 4 minutes.
		final int m = (int) (minutes % 60);
		final int h = (int) (((minutes - m) / 60) % 24);
		final int d = (int) ((minutes - h) / (24*60));
		
		// The listener is already registered, so these calls already set the title from the
		// starting duration.
		this.picker.setCurrentDay(d);
		this.picker.setCurrentHour(h);
		this.picker.setCurrentMinute(m);
		this.picker.setMaximumDuration(maxMinutes);

		setView(this.picker);
		this.listener = durationSetListener;
		this.cancelListener = cancelListener;
		final Resources res = context.getResources();
		setButton(BUTTON_POSITIVE, res.getString(android.R.string.ok), this);
		setButton(BUTTON_NEGATIVE, res.getString(android.R.string.cancel), this);
		setTitle(res.getString(R.string.durationpicker_title));		
	}
	
	private void updateOkButton() {
		// A maxMinutes of zero or less means no limit. Example: with a limit of 90, 1 h 31 min
		// totals 91 and disables OK, while 1 h 30 min re-enables it.
		if (this.shown && this.maxMinutes > 0) {
			final long day = this.picker.getCurrentDay();
			final long hour = this.picker.getCurrentHour();
			final long minute = this.picker.getCurrentMinute();
			
			final long minutes = minute + (hour * 60) + (day * 60 * 24);
			
			if (minutes > this.maxMinutes) {
				getButton(BUTTON_POSITIVE).setEnabled(false);
			}
			else {
				getButton(BUTTON_POSITIVE).setEnabled(true);
			}
		}
	}
	
	private void updateTitle(final int days, final int hours, final int minutes) {
		final Resources res = context.getResources();
		String title;
		// With any days, all three parts are listed even when hours or minutes are zero. With no
		// days but some hours, days are left out. Otherwise only the minutes part appears, even
		// for zero.
		if (days > 0) {
			title = res.getQuantityString(R.plurals.durationpicker_days_selected, days,
					Integer.valueOf(days)) + ", "
					+ res.getQuantityString(R.plurals.durationpicker_hours_selected,
							hours, Integer.valueOf(hours)) + ", "
					+ res.getQuantityString(R.plurals.durationpicker_minutes_selected,
							minutes, Integer.valueOf(minutes));
		} else if (hours > 0) {
			title = res.getQuantityString(R.plurals.durationpicker_hours_selected,
					hours, Integer.valueOf(hours)) + ", "
					+ res.getQuantityString(R.plurals.durationpicker_minutes_selected,
							minutes, Integer.valueOf(minutes));
		} else {
			title = res.getQuantityString(R.plurals.durationpicker_minutes_selected,
					minutes, Integer.valueOf(minutes));
		}
		
		setTitle(title);
	}
	
	/*
	 * @see com.sollenex.android.apps.mobilescada.ui.controls.DurationPicker$DurationChangedListener#onDurationChanged
	 */
	@Override
	public void onDurationChanged(DurationPicker picker, int day, int hour, int minute) {
		updateTitle(day, hour, minute);
		updateOkButton();
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
	    if (BUTTON_POSITIVE == which) {
	    	if (null != listener) {
	    		final long day = this.picker.getCurrentDay();
				final long hour = this.picker.getCurrentHour();
				final long minute = this.picker.getCurrentMinute();
				
				// Same total as in updateOkButton, e.g. 2 days 3 hours 4 minutes gives 4 + 180 +
				// 2880 = 3064.
				final long minutes = minute + (hour * 60) + (day * 60 * 24);
		    	this.picker.clearFocus();
		    	listener.onDurationSet(tag, name, minutes);
	    	}
	    }	    
	    else if (BUTTON_NEGATIVE == which) {
	    	if (null != cancelListener) { 
	    		this.picker.clearFocus();
	    		cancelListener.onCancel();
	    	}
	    }
	}
	
	@Override
	public void show() {
		super.show();
		shown = true;
		updateOkButton();
	}
}
