/*
 * Builds the application's about dialog. A padded TextView holds the app name with its version
 * name, an about line, the device id from AppPreferences and SyncService's per-server version
 * text. That view is placed in an AlertDialog with a single OK button.
 */
package com.sollenex.android.apps.mobilescada.ui.controls;

import app.support.AppPreferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**
 * Builds the standard "about" dialog for application, includes application version
 * and last SyncService version information for each server
 * 
 */
public final class AboutDialog {
		
	public static AlertDialog buildAboutDialog(final Context context, final boolean inverseBgForced) throws PackageManager.NameNotFoundException {
		final Resources res = context.getResources();
		final PackageManager pm = context.getPackageManager();
		// Looks up this app's own package; if the package manager can't find it, the
		// NameNotFoundException propagates to the caller as the throws clause declares.
		final PackageInfo info = pm.getPackageInfo(context.getPackageName(),
				PackageManager.GET_META_DATA);
		
		final String title = res.getString(R.string.app_nametext) + " "
				+ info.versionName;
		final String message = title
				+ "\n\n"
				+ res.getString(R.string.about_text_line1)
				+ "DeviceId : "
				+ AppPreferences.getInstance(context).getDeviceId()
				+ "\n\n"
				+ "Last connected to server(s):\n"
				+ SyncService
						.getAllVersionInfoText();
				

		final TextView textView = new TextView(context);
		textView.setPadding(5, 5, 5, 5);
		textView.setText(message);
		
		if (inverseBgForced) {
			// The text colour is fixed to black only in forced-inverse mode; otherwise the theme's
			// default text colour is kept.
			textView.setTextColor(Color.BLACK);
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setInverseBackgroundForced(inverseBgForced);
		builder.setTitle(res.getString(R.string.about_title));
		builder.setIcon(R.mipmap.mobility_scada_logo_tiny);
		// A null listener still closes the dialog when OK is pressed, since AlertDialog buttons
		// dismiss it by default.
		builder.setPositiveButton(context.getString(android.R.string.ok), null);
		builder.setView(textView);
		return builder.create();	
	}
}
