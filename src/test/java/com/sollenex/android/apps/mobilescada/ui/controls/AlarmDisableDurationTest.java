/*
 * Builds DurationPickerDialog on a bare Activity and steps its day, hour and minute pickers to
 * check the limits it keeps. A chosen duration reaches the test only through the callback given in
 * show, which writes it to picked after the positive button is pressed and the main looper has
 * idled. The title spells out the current duration, and the positive button turns off once the
 * total in minutes passes the maximum, where a maximum of 0 sets no limit.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.sollenex.android.apps.mobilescada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The limits of the alarm disable duration picker. */
@RunWith(RobolectricTestRunner.class)
public class AlarmDisableDurationTest {

	/**
	 * No duration is -1, so a test can tell whether the callback ran; JUnit makes a new instance
	 * for each test, so it starts at -1 each time.
	 */
	long picked = -1;

	DurationPickerDialog show(long minutes, long max) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The callback ignores its first two arguments and keeps only the minutes; the dialog is
		// shown at once so the tests can reach its views and buttons.
		DurationPickerDialog dialog = new DurationPickerDialog(activity, (scada, object, m) -> picked = m, null,
				minutes, max, "MainSite", "Site A.Flow");
		dialog.show();
		return dialog;
	}

	static NumberPicker picker(DurationPickerDialog dialog, int id) {
		return dialog.findViewById(id);
	}

	static boolean okEnabled(DurationPickerDialog dialog) {
		return dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
	}

	@Test
	public void theDurationStaysWithinTheServersMaximum() {
		// 60 minutes within a 90-minute maximum opens as 1 hour 0 minutes, which is allowed.
		DurationPickerDialog dialog = show(60, 90);
		assertEquals(View.GONE, picker(dialog, R.id.numberpicker_day).getVisibility());   // up to a day: no days
		assertTrue(okEnabled(dialog));
		picker(dialog, R.id.numberpicker_hour).increment();   // 2 h
		// 120 minutes is over 90, so OK is off while the title still shows the value.
		assertFalse(okEnabled(dialog));
		assertEquals("2 hours, 0 minutes", shadowOf(dialog).getTitle().toString());
		picker(dialog, R.id.numberpicker_hour).decrement();   // 1 h
		assertTrue(okEnabled(dialog));
		picker(dialog, R.id.numberpicker_minute).decrement();   // wraps: 1 h 59 min
		// 119 minutes is over 90 as well.
		assertFalse(okEnabled(dialog));
		picker(dialog, R.id.numberpicker_minute).increment();   // 1 h 0 min
		picker(dialog, R.id.numberpicker_minute).increment();   // 1 h 1 min
		// 61 minutes is within 90, so the press goes through, and the callback runs once the
		// looper idles.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(61, picked);

		dialog = show(1565, 10080);   // 1 day 2 h 5 min, within a week: days shown
		assertEquals(View.VISIBLE, picker(dialog, R.id.numberpicker_day).getVisibility());
		// Moving day 1 to 2 keeps the hours and minutes, so the total is 2 × 1440 + 125 = 3005
		// minutes, within the 10080 maximum.
		picker(dialog, R.id.numberpicker_day).increment();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2 * 1440 + 125, picked);

		dialog = show(0, 0);   // no maximum
		picker(dialog, R.id.numberpicker_day).decrement();   // wraps to 99 days
		assertEquals(View.VISIBLE, picker(dialog, R.id.numberpicker_day).getVisibility());
		// 99 days, 142,560 minutes, is still allowed when there is no maximum.
		assertTrue(okEnabled(dialog));
	}

	@Test
	public void aPressOnAStepButtonStepsOnlyWhenReleasedNotWhenCancelled() {
		// Stepping is done by touch here: the first press is cancelled and must not count, the
		// second is released and counts once.
		DurationPickerDialog dialog = show(60, 90);
		View up = picker(dialog, R.id.numberpicker_minute).findViewById(R.id.numberpicker_up);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_DOWN,
				MotionEvent.ACTION_UP }) {
			// Each event has time 0 and point (1, 1) of the up button; only the action changes, so
			// any difference in stepping comes from the action alone.
			up.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		}
		assertEquals("1 hour, 1 minute", shadowOf(dialog).getTitle().toString());   // one step, for the released press
	}
}
