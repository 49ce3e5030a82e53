/*
 * Collects a username and password for one server and sends them, with host and server name, to
 * SyncService as a CHECK_CREDENTIALS request. onCreate takes the host, server entry, self-signed
 * flag and optional username from the intent. onCheckCredentials sends the request, onLoadStarted
 * shows a progress dialog, and onDataLoaded or onLoadError handle the outcome. On success the host
 * and username are kept in LoginPrefs. Then either only the account password is replaced (update
 * mode), or the server row is saved and the account is created through AuthenticationService. A
 * spinner then stays up for two seconds before the home screen opens.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.AlarmSetting;

import app.base.BaseSyncActivity;

import app.support.ContentIds;
import app.support.AppPreferences;
import app.support.AppUtils;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.auth.AuthenticationService;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract;
import com.sollenex.android.apps.mobilescada.service.SyncService;

/**  
 * Activity for obtaining server credentials from user.
 * Sends them to SyncService to be checked; on success the server
 * entry and account are stored.
 */
public class ObtainCredentialsActivity extends BaseSyncActivity {

	private EditText usernameInput;
	private EditText passwordInput;
	private Button submitButton;
	private ProgressDialog progressDialog;
	
	/**
	 * Host address from the launching intent; the CHECK_CREDENTIALS request and the saved server
	 * row both use it, and an empty value makes onCheckCredentials do nothing.
	 */
	private String hostAddress;
	/**
	 * Server entry passed in the intent; its name, type, alarm settings, location flag and session
	 * timeout are copied into the server row and the account.
	 */
	private AlarmSetting serverEntry = null;
	/**
	 * Self-signed-certificate flag from the intent, forwarded both to SyncService and to
	 * AuthenticationService.finishAuthentication.
	 */
	private boolean selfSignedCert = false;
	
	/**
	 * Set from the input fields when submit is clicked, so onDataLoaded saves the values that were
	 * checked, not whatever the fields hold when the reply arrives.
	 */
	private String username;
	private String password;
	
	/**
	 * True when the intent merely contains the UPDATE_CREDENTIALS key, whatever its value; it
	 * locks the username field and limits onDataLoaded to a password update.
	 */
	private boolean updateCredentials = false;
	
	public ObtainCredentialsActivity() {
		super(R.layout.login, true, true);
	}
	
	/**
	 * Inserts or updates the server row matched by host and name, then stores the session timeout.
	 * Both branches write the same six columns. The timeout goes only to AppPreferences, converted
	 * from seconds to milliseconds, so 30 becomes 30000.
	 */
	public static void saveServer(
	        Context context, 
			ContentResolver resolver, 
			String serverName,
			String host,
			int alarmDisableOpt, 
			int alarmOffDuration,
			int alarmOffMaxDuration,
			boolean locationServicesEnabled,
			int sessionTimeout) {
		long serverId = -1;
		ContentValues vals = new ContentValues();

		// A result of -1 means no row matches this host and name, so a new row is inserted;
		// otherwise the matching row is updated by its _id.
		serverId = ContentIds.findServerId(resolver, host, serverName);
		if (serverId != -1) {
			vals.put("server_name", serverName);
			vals.put("server_url", host);
			vals.put("alarmDisableOpt", alarmDisableOpt);
			vals.put("alarmDisableDuration", alarmOffDuration);
			vals.put("alarmDisableMaxDuration", alarmOffMaxDuration);
			vals.put("locationServices", locationServicesEnabled ? 1 : 0);

			resolver.update(ScadaContract.Servers.contentUri, vals, "_id=?", new String[] { String.valueOf(serverId) });
		} else {
			vals.put("server_name", serverName);
			vals.put("server_url", host);
			vals.put("alarmDisableOpt", alarmDisableOpt);
			vals.put("alarmDisableDuration", alarmOffDuration);
			vals.put("alarmDisableMaxDuration", alarmOffMaxDuration);
			vals.put("locationServices", locationServicesEnabled ? 1 : 0);

			resolver.insert(ScadaContract.Servers.contentUri, vals);			
		}
        
        // The long literal makes the multiplication happen in long arithmetic, so a large seconds
        // value cannot overflow int.
        AppPreferences.getInstance(context).setServerSessionTime(sessionTimeout * 1000L);
	}
	
	/**
	 * Removes the success dialog, marks data as refreshed, opens the home screen with the
	 * activities above it cleared, and closes this screen.
	 */
	private void dismissAndFinish() {
		removeDialog(0);
		AppUtils.markRefreshed();
		AppUtils.openHomeClearTop(this);
		finish();
	}
	
	/**
	 * Posted by onDataLoaded with a 2000 ms delay, so the loading dialog is visible before the
	 * screen closes.
	 */
	Runnable finishRunnable = () -> dismissAndFinish();
	
	/**
	 * Turns Enter in the password field into a submit click. Only ACTION_UP is consumed and
	 * clicks; ACTION_DOWN returns false and goes to the field's normal handling, so each Enter
	 * press submits once.
	 */
	private boolean handleEnterKey(View v, int keyCode, KeyEvent event) {
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
			if(KeyEvent.ACTION_UP == event.getAction()) {
				submitButton.setPressed(true);
				submitButton.performClick();
				return true;
			}
		}
		return false;
	}
	
	private void saveServerEntry() {
		ObtainCredentialsActivity.saveServer(
				this,
				getContentResolver(),
				serverEntry.getName(),
				hostAddress,
				serverEntry.getAlarmOption(),
				serverEntry.getAlarmDuration(),
				serverEntry.getAlarmMaxDuration(), 
				serverEntry.isLocationServicesEnabled(), serverEntry.getSessionTimeout());
	}
	
	@Override
	protected void onSetupViews() {
		usernameInput = (EditText)findViewById(R.id.username_edit);
		passwordInput = (EditText)findViewById(R.id.password_edit);
		submitButton = (Button)findViewById(R.id.signin_button);
	}
	
	@Override
	protected void onLoadError(Bundle data) {		
		// progressDialog is created in onLoadStarted; after the screen is recreated during a
		// load, the result arrives without it.
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		// The error code in EXTRA_TEXT is turned into a user message by AppUtils.getErrorMessage;
		// the screen stays open for another try.
		Toast.makeText(ObtainCredentialsActivity.this,
				AppUtils.getErrorMessage(ObtainCredentialsActivity.this, data.getString(Intent.EXTRA_TEXT)),
				Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onDataLoaded(Bundle data) {
		if(this.progressDialog != null && this.progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Only the host and username are remembered in LoginPrefs, and onCreate reads the username
		// back as the default for the next sign-in; the password is not written here.
		SharedPreferences prefs = getSharedPreferences("LoginPrefs", MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("scadamobile_host", hostAddress);
		edit.putString("scadamobile_user", username);
		edit.commit();
		
		// In update mode the server row and account are not saved again; only
		// AuthenticationService.setAccountPassword is called, with the new password.
		if(updateCredentials) {
			AuthenticationService.setAccountPassword(this, serverEntry.getName(), password);
		}
		else {
			saveServerEntry();

			// The authenticator response is handed on to finishAuthentication when the intent
			// carries one; it stays null when the screen was opened without it.
			Parcelable response = null;

			if (getIntent() != null && getIntent().getExtras() != null) {
				response =
				   getIntent().getExtras().getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			}
			
			AuthenticationService.finishAuthentication(this, hostAddress, serverEntry.getName(),
					serverEntry.getType(), username, password, selfSignedCert,
					serverEntry.getAlarmOption(), serverEntry.getAlarmDuration(), serverEntry.getAlarmMaxDuration(),
                    serverEntry.isLocationServicesEnabled(), response);
	
			AppUtils.forceRefresh();
		}
		
		// Dialog 0 is the non-cancelable loading spinner built in onCreateDialog; finishRunnable
		// removes it after two seconds.
		showDialog(0);
		new Handler().postDelayed(finishRunnable, 2000);
	}
	
	@Override
	protected void onLoadStarted() {
		this.progressDialog = ProgressDialog.show(this, "",
				getString(R.string.checking_credentials), true, false);
	}
	
	/**
	 * Submit handler: reads both fields and sends them to SyncService only when host, server name,
	 * username and password are all non-empty; otherwise it returns without any message.
	 */
	public void onCheckCredentials(View view) {
		username = usernameInput.getText().toString();
		password = passwordInput.getText().toString();
		
		if(TextUtils.isEmpty(hostAddress) || TextUtils.isEmpty(serverEntry.getName())
				|| TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) 
			return;
		
		Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.CHECK_CREDENTIALS", null, this, SyncService.class);
		attachStatusReceiver(intent);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", hostAddress);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", serverEntry.getName());
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.USERNAME", username);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PASSWORD", password);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", selfSignedCert);

		startService(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getIntent().getAction() != null && 
			getIntent().getAction().equals("com.sollenex.mobilescada.auth.LOGIN")) {
			Toast.makeText(ObtainCredentialsActivity.this, "Login Received",
					Toast.LENGTH_LONG).show();
		}
		
		// Username precedence, lowest to highest: the value saved in LoginPrefs, then the one kept
		// in the saved instance state, then a non-empty USERNAME extra.
		String uname = getSharedPreferences("LoginPrefs", MODE_PRIVATE).getString("scadamobile_user", "");
		if(savedInstanceState != null) {
			uname = savedInstanceState.getString("mUsername");
		}
		username = uname;
		
		Bundle extras = getIntent().getExtras();
		// Without extras there is no host or server entry, so the screen shows a message and
		// finishes; the rest of onCreate still runs before it closes.
		if(extras != null) {
			hostAddress = extras.getString("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
			serverEntry = (AlarmSetting)extras.getParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_ENTRY");
			selfSignedCert = extras.getBoolean("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
			String authUserName = extras.getString("com.sollenex.android.apps.mobilescada.extra.USERNAME"); 
			if(!TextUtils.isEmpty(authUserName))
				username = authUserName;

			// The prompt names the server type and name only when both host and entry arrived;
			// otherwise the layout's own prompt text stays.
			if(hostAddress != null && serverEntry != null) {
				((TextView)findViewById(R.id.signin_prompt)).setText(String.format(
						getResources().getString(R.string.signin_to_format),
						serverEntry.getType(), serverEntry.getName()));
			}
			
			updateCredentials = extras.containsKey("com.sollenex.android.apps.mobilescada.extra.UPDATE_CREDENTIALS");
		}
		else {
			Toast.makeText(ObtainCredentialsActivity.this, "Extras missing", Toast.LENGTH_LONG).show();
			
			finish();
		}
		
		if(!TextUtils.isEmpty(username)) {
			usernameInput.setText(username);
		}
		
		// In update mode the username cannot be edited, and focus moves straight to the password
		// field.
		if(updateCredentials) {
			usernameInput.setEnabled(false);
			
			passwordInput.requestFocus();
		}
		
		passwordInput.setOnKeyListener( (v, keyCode, event) -> handleEnterKey(v, keyCode, event));
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle extras) {
	    switch(id) {
	    // Shown after a successful check; it cannot be cancelled, so the user waits out the delay
	    // set in onDataLoaded.
	    case 0:
	        ProgressDialog loadingProgressDialog = new ProgressDialog(this);
	        loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        loadingProgressDialog.setMessage(getString(R.string.loading));

	        loadingProgressDialog.setTitle("");

	        loadingProgressDialog.setIndeterminate(true);
	        loadingProgressDialog.setCancelable(false);

	        return loadingProgressDialog;
	    default:
	    	return null;
	    }
	}

	@Override
	protected void onResume() {
		resumeWithoutPin();
	}
}
