/*
 * Home screen whose buttons open each section by view id, and which starts app-wide location
 * tracking when any stored server has location services on. The check runs on each resume: with
 * permission it creates the shared tracker once, and without it asks for the permission unless the
 * user refused before. The permission result records any refusal in AppPreferences and retries, so
 * the request is not repeated after a denial.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.PinGuardActivity;
import app.support.AppPreferences;
import app.support.LocationTracker;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.ui.controls.AboutDialog;

/**
 * The app's home: opens each top-level screen, and reports the device location when a server
 * asks for it.
 */
public class HomeActivity extends PinGuardActivity {

	/** One tracker for the whole app, started once the permission is there. */
	private static LocationTracker locationTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		setSupportActionBar((Toolbar) findViewById(R.id.home_toolbar));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A finishing activity does not start tracking.
		if (!isFinishing()) {
			startLocationTracking();
		}
	}

	private void startLocationTracking() {
		// Tracking is wanted when at least one server row has locationServices set to 1; a null
		// cursor counts as none.
		Cursor cursor = getContentResolver().query(ScadaContract.Servers.contentUri, new String[] { "_id" },
				"locationServices=1", null, null);
		boolean wanted = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		// The static tracker outlives recreations of this activity, so it is built at most once
		// per process.
		if (!wanted || locationTracker != null) {
			return;
		}
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED) {
			// The application context keeps the static tracker from holding on to this activity.
			locationTracker = new LocationTracker(getApplicationContext());
		} else if (!AppPreferences.getInstance(this).isLocationPermissionDenied()) {
			// Request code 2 is the one matched in onRequestPermissionsResult.
			ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 2);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 2) {
			// An empty result, as when the request is interrupted, counts as a denial.
			boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
			AppPreferences.getInstance(this).setLocationPermissionDenied(!granted);
			// Retrying creates the tracker after a grant; after a denial the stored flag stops a
			// new request.
			startLocationTracking();
		}
	}

	public void onHomeItemClick(View view) {
		int id = view.getId();
		if (id == R.id.home_alarms) {
			startActivity(new Intent(Intent.ACTION_VIEW, ScadaContract.Alarms.contentUri, this, AlarmsActivity.class));
		} else if (id == R.id.home_events) {
			startActivity(new Intent(Intent.ACTION_VIEW, ScadaContract.Events.contentUri, this, EventsActivity.class));
		} else if (id == R.id.home_browser) {
			startActivity(new Intent(Intent.ACTION_VIEW, ScadaContract.Objects.contentUri, this, BrowserActivity.class));
		} else if (id == R.id.home_mimics) {
			// Mimics open on the groups uri, the same one BasicMimicListActivity queries in
			// onReady.
			startActivity(new Intent(Intent.ACTION_VIEW, ScadaContract.Mimics.groupsContentUri, this,
					BasicMimicListActivity.class));
		} else if (id == R.id.home_queries) {
			startActivity(new Intent(this, QueryListActivity.class));
		} else if (id == R.id.home_favourites) {
			startActivity(new Intent(this, FavouritesActivity.class));
		} else if (id == R.id.home_systems) {
			startActivity(new Intent(this, SystemListActivity.class));
		} else if (id == R.id.home_preferences) {
			startActivity(new Intent(this, PreferencesGeneralActivity.class));
		} else if (id == R.id.home_pin) {
			startActivity(new Intent(this, PinCheckActivity.class)
					.putExtra("com.sollenex.mobilescada.apps.android.extras.RESET_PIN", true));
		} else if (id == R.id.home_about) {
			try {
				AboutDialog.buildAboutDialog(this, false).show();
			} catch (PackageManager.NameNotFoundException e) {
				// the app's own package is always found
			}
		}
	}
}
