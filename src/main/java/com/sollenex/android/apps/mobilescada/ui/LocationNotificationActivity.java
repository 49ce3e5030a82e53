/*
 * Displays the location notice in a single TextView built in code rather than from a layout, with
 * the title and the message separated by a blank line.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.sollenex.android.apps.mobilescada.R;

/**
 * Opened from the location tracking notification: tells that the location is being sent.
 */
public class LocationNotificationActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		// These padding values are pixels, not dp.
		text.setPadding(32, 32, 32, 32);
		text.setText(getString(R.string.loc_notify_title) + "\n\n" + getString(R.string.loc_notify_message));
		setContentView(text);
	}
}
