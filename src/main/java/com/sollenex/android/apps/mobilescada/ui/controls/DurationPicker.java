/*
 * Compound view that inflates a layout with day, hour and minute NumberPickers plus a days label,
 * and keeps the selected duration in three int fields. Each picker's change callback writes its
 * field and notifies the single DurationChangedListener. The setters write the field, push it into
 * the matching picker and notify as well. A maximum duration in minutes decides whether the day
 * picker and label are shown, and SavedState carries the three values across configuration
 * changes.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;

public class DurationPicker extends FrameLayout {
	/**
	 * Receives the full current duration after any single component changes, not only the changed
	 * part.
	 */
	public static interface DurationChangedListener {
		public void onDurationChanged(DurationPicker picker, int day, int hour, int minute);
	}
	
    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private final TextView label;
    
    private DurationChangedListener changeListener;
   
    private int day = 0;
    private int hour = 0;
    private int minute = 0;
    /**
     * Maximum duration in minutes; zero or less means no limit, which keeps the day picker
     * visible.
     */
    private long maxDuration = 0L;
    
    public DurationPicker(Context context) {
        this(context, null);
    }

    public DurationPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DurationPicker(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        final 
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.durationpicker, this, true);
        
        label = (TextView)findViewById(R.id.durationpicker_label);
        
        dayPicker = (NumberPicker) findViewById(R.id.numberpicker_day);
        // Days run 0–99, hours 0–23 and minutes 0–59, so the largest selectable duration is 99
        // days 23:59.
        dayPicker.setRange(0, 99);
        dayPicker.setSpeed(100); 
        dayPicker.setFormatter(NumberPicker.FORMATTER);
        dayPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
            @Override
            public void onChange(NumberPicker picker, int oldVal, int newVal) {
                day = newVal;
                notifyListener();
            }
        });

        hourPicker = (NumberPicker) findViewById(R.id.numberpicker_hour);
        hourPicker.setRange(0, 23);
        hourPicker.setSpeed(100);
        hourPicker.setFormatter(NumberPicker.FORMATTER);
        hourPicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
            @Override
            public void onChange(NumberPicker picker, int oldVal, int newVal) {
                hour = newVal;
                notifyListener();
            }
        });

        minutePicker = (NumberPicker) findViewById(R.id.numberpicker_minute);
        minutePicker.setRange(0, 59);
        minutePicker.setSpeed(100);
        minutePicker.setFormatter(NumberPicker.FORMATTER);
        minutePicker.setOnChangeListener(new NumberPicker.OnChangeListener() {
            @Override
            public void onChange(NumberPicker picker, int oldVal, int newVal) {
            	minute = newVal;
                notifyListener();
            }
        });
        
        updateLabelVisibility();

        // set the rest
        setOnDurationChangedListener(null);
        // The listener was cleared just before, so these initial setters push zero into each
        // picker without notifying anyone.
        setCurrentDay(0);
        setCurrentHour(0);
        setCurrentMinute(0);

        // Re-applies a disabled state that came from XML attributes so the three child pickers are
        // disabled too, since View.setEnabled on a parent does not reach its children.
        if (!isEnabled()) {
            setEnabled(false);
        }
    }
    
    private void updateLabelVisibility() {
    	// Example: a limit of 600 minutes hides the day picker and label, and 2880 shows them.
    	// Exactly 1440 also hides them, because the test is strictly greater.
    	if (this.maxDuration > 0) {
    		if (this.maxDuration > (60 * 24)) {
    			this.label.setVisibility(View.VISIBLE);
    			this.dayPicker.setVisibility(View.VISIBLE);
    		}
    		else {
    			this.label.setVisibility(View.GONE);
    			this.dayPicker.setVisibility(View.GONE);
    		}
    	}
    	else {
    		this.label.setVisibility(View.VISIBLE);
			this.dayPicker.setVisibility(View.VISIBLE);
    	}
    }
    
    /*
     * Invokes the {@link DurationChangedListener} passed to {@link setOnDurationChangedListener} (if any)
     * using the current configuration values
     */
    private void notifyListener() {
    	if (null != changeListener) {
    		changeListener.onDurationChanged(this, getCurrentDay(), getCurrentHour(), getCurrentMinute());
    	}
    }
    
    /**
     * Each refresh notifies even when the value did not change, so every setter call reaches the
     * listener.
     */
    private void refreshDayPicker() {
    	dayPicker.setCurrent(day);
    	notifyListener();
    }
    
    private void refreshHourPicker() {
    	hourPicker.setCurrent(hour);
    	notifyListener();
    }
    
    private void refreshMinutePicker() {
    	minutePicker.setCurrent(minute);
    	notifyListener();
    }

    /*
     * @see android.view.View#getBaseline()
     */
    @Override
    public int getBaseline() {
        // Aligns to the hour picker, which stays visible whatever maxDuration is, unlike the day
        // picker.
        return hourPicker.getBaseline();
    }
       
    public Integer getCurrentDay()
    {
        return Integer.valueOf(day);
    }
    
    public Integer getCurrentHour()
    {
        return Integer.valueOf(hour);
    }
    
    public Integer getCurrentMinute()
    {
        return Integer.valueOf(minute);
    }
    
    /*
     * Restores the UI hierarchy
     */
    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState. Restoring calls the three
        // setters, so a registered listener is notified three times.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        setCurrentDay(savedState.getDay());
        setCurrentHour(savedState.getHour());
        setCurrentMinute(savedState.getMinute());
    }

    /**
     * Saves the UI hierarchy state
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        return new SavedState(superState, day, hour, minute);
    }
      
    /**
     * No range check happens here, and a null argument fails with NullPointerException on
     * unboxing.
     */
    public void setCurrentDay(Integer currentDay) {
    	this.day = currentDay.intValue();
    	refreshDayPicker();
    }
    
    public void setCurrentHour(Integer currentHour) {
    	this.hour = currentHour.intValue();
    	refreshHourPicker();
    }
    
    public void setCurrentMinute(Integer currentMinute) {
    	this.minute = currentMinute.intValue();
    	refreshMinutePicker();
    }
    
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        minutePicker.setEnabled(enabled);  
        hourPicker.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
    }
        
    /**
     * Changes only visibility, and only when the new limit differs; the stored day, hour and
     * minute are left as they are.
     */
    public void setMaximumDuration(Long maximumDuration) {
    	if (maximumDuration.longValue() != this.maxDuration) {
    		this.maxDuration = maximumDuration.longValue();
    		updateLabelVisibility();
    	}
    }
    
    /**
     * Sets the callback that indicates the current duration was changed.  Set to null for no callback.
     */
    public void setOnDurationChangedListener(DurationChangedListener onDurationChangedListener) {
    	changeListener = onDurationChangedListener;
    }
    
    /**
     * Class for managing state storing/restoring.
     */
    private static class SavedState extends View.BaseSavedState {
    	
        /**
         * Written and read in the order day, hour, minute; writeToParcel and the Parcel
         * constructor must keep that same order.
         */
        private final int day;
        private final int hour;
        private final int minute;

        /**
         * Constructor called from {@link DurationPicker#onSaveInstanceState()}
         */
        private SavedState(Parcelable superState, int day, int hour, int minute) {
            super(superState);
            this.day = day;
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Constructor called from {@link #CREATOR}
         */
        private SavedState(Parcel in) {
            // The super state is read first because writeToParcel writes it first.
            super(in);
            this.day = in.readInt();
            this.hour = in.readInt();
            this.minute = in.readInt();
        }

        public int getDay() {
			return day;
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}

		@Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.day);
            dest.writeInt(this.hour);
            dest.writeInt(this.minute);
        }

        /**
         * Android's unparceling looks up this public static CREATOR field by name to rebuild the
         * state.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }

        };
    }
}
