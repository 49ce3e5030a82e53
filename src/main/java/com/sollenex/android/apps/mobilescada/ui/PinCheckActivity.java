/*
 * Runs a PIN flow against one server, whose host and self-signed flag come from the stored auth
 * state or the intent. The step field drives both onRefresh, which sends the SyncService request
 * for the current step, and onDataLoaded, which reads the reply and picks the next step. Step 0
 * checks PIN support, 1 validates the current PIN, 2 and 3 take and confirm a new PIN and send the
 * change, and 4 queries version info per stored server name. OkClick handles keypad entries
 * according to the step. Activity results: 1 means no PIN support, 2 success, 3 failure.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.model.TextFlag;
import app.model.ServerVersionInfo;

import app.base.BaseSyncActivity;

import app.support.AppPreferences;
import app.support.AppUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.util.Stack;

/**
 * Pin access options and change.
 */
public class PinCheckActivity extends BaseSyncActivity {
	
	/**
	 * Holds the host address in text and the self-signed-certificate flag in enabled. It comes
	 * from AppUtils.getAuthState or, when that is null, from the intent extras, and every request
	 * uses it.
	 */
	private TextFlag connection;
	/**
	 * Server names still to query in step 4; each step-4 request pops one, and the flow ends when
	 * a reply arrives with the stack empty.
	 */
	private Stack<String> serverNames;
	
	private EditText pinInput;
	private TextView promptView;
	private TextView errorView;
	
	/**
	 * Current PIN as entered in step 1; it is sent with both the validate and the change request.
	 */
	private String pin = "";
	/**
	 * New PIN taken in step 2, which the entry in step 3 must repeat.
	 */
	private String pinChange = "";
	
	/**
	 * Flow position: 0 support check, 1 current PIN, 2 new PIN entry, 3 confirmation and change, 4
	 * version queries. Step 2 sends nothing from onRefresh and ignores replies.
	 */
	private int step = 0; // current step
	/**
	 * Set when the intent has the RESET_PIN key; after a correct PIN the flow then moves to
	 * choosing a new one instead of going to step 4.
	 */
	private boolean resetPin;
	
	public PinCheckActivity() {
		super(R.layout.enter_pin, true, true);
	}
	
	private void startSync() {
		requestRefresh();
	}
	
	private void onPositiveClick(DialogInterface dialog, int which) {
		startSync();
	}
	
	private void onNegativeClick(DialogInterface dialog, int which) {
		closeActivity();
	}
	
	private void closeActivity() {
		finish();
	}
	
	/**
	 * Sends one DEL key-down event to the field, which removes the character before the cursor as
	 * a hardware backspace would.
	 */
	public void BackspaceClick(View btn) {
		KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		pinInput.dispatchKeyEvent(keyEvent);
	}
	
	/**
	 * Keypad digit handler: appends the button label only while the entry is shorter than 8
	 * characters, which makes 8 the maximum length.
	 */
	public void NumberClick(View btn) {
		Button button = (Button)btn;
		
		String currentStr = pinInput.getText().toString();
		if( currentStr.length() < 8)
			pinInput.append(button.getText());
	}
	
	/**
	 * Rejects entries under 4 characters; otherwise it acts by step. Step 1 keeps the PIN and
	 * requests validation. Step 2 keeps the new PIN and asks for it again. Step 3 shows an error
	 * if the repeat differs, returns to step 2 if the new PIN equals the current one, and
	 * otherwise requests the change. In steps 0 and 4 only the error is hidden.
	 */
	public void OkClick(View btn) {
		String enteredPin = pinInput.getText().toString();
		if (enteredPin.length() < 4) {
			errorView.setVisibility(View.VISIBLE);
			errorView.setText(getResources().getString(R.string.pin_must_be_minimum_4_characters));
		} else {
			errorView.setVisibility(View.INVISIBLE);
			switch(step) {
				case 1:  { pin = enteredPin; startSync(); break; }
				case 2:  { 
							pinChange = enteredPin;
							step = 3;
							pinInput.setText("");
							promptView.setText(getResources().getString(R.string.verify_pin_to_change));
							break;
						}
				case 3:  {
							if (enteredPin.compareToIgnoreCase(pinChange) != 0) {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(getResources().getString(R.string.pins_do_not_match));
							} else if (enteredPin.compareToIgnoreCase(pin) == 0) {
								errorView.setVisibility(View.VISIBLE);
								errorView.setText(getResources().getString(R.string.pin_older_than_5_old_pins));
								step = 2;
								pinInput.setText("");
								promptView.setText(getResources().getString(R.string.enter_pin));
							} else {
								step = 3;
								startSync();
							} 
							break;
						 }
			}
		}
	}

	@Override
	protected void onSetupViews() {
		pinInput = (EditText)findViewById(R.id.pin_txt);
		promptView = (TextView)findViewById(R.id.pin_prompt2);
		errorView = (TextView)findViewById(R.id.pin_result);
		
		pinInput.setTransformationMethod(PasswordTransformationMethod.getInstance());	
	}
	

	/**
	 * A failure in step 0 opens dialog 1, which offers a retry of the support check; in later
	 * steps the error is shown as a toast and the step stays the same.
	 */
	@Override
	protected void onLoadError(Bundle data) {
		removeDialog(0);
		
		if(step == 0) { // error getting PIN param
			showDialog(1);
		} else {
			Toast.makeText(this,
					AppUtils.getErrorMessage(this, data.getString(Intent.EXTRA_TEXT)),
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onDataLoaded(Bundle data) {
		removeDialog(0);
		switch(step) {
		case 0: // getting PINs_SUPPORTED param
			if(data.getBoolean("com.sollenex.android.apps.mobilescada.extra.SERVER_SUPPORTS_PIN", false)) {
				AppPreferences.getInstance(this).setServerSupportsPin();
				promptView.setText(getResources().getString(R.string.enter_new_pin));
				step = 1;
			} else {
				setResult(1); // pins not supported by server
				finish();
			}
			break;
		case 1:
			// Code 1 means correct, and 2 and 3 each show their own message; any other value,
			// including a missing one read as 0, is treated as invalid.
			int pinResult = data.getInt("com.sollenex.android.apps.mobilescada.extra.PIN_RESULT", 0);
			if (pinResult == 1) { // correct
				if (resetPin) {
					promptView.setText(getResources().getString(R.string.enter_pin));
					pinInput.setText("");
					errorView.setVisibility(View.INVISIBLE);
					step = 2; // change pin
				} else {
					promptView.setText(getResources().getString(R.string.pin_bind_after_auth));
					step = 4;
					requestRefresh();
				}
			} else if (pinResult == 3) {
				// Result 3 is set, but the screen stays on step 1 for another entry, and any later
				// setResult replaces it.
				setResult(3);
				Toast.makeText(this,
					getResources().getString(R.string.pin_entered_incorrectly_5_times),
					Toast.LENGTH_LONG).show();
				
				step = 1;
				pinInput.setText("");
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getResources().getString(R.string.enter_pin_again));
			} else if (pinResult == 2) {
				promptView.setText(getResources().getString(R.string.pin_reset_before_change));
				pinInput.setText("");
				errorView.setVisibility(View.INVISIBLE);
				step = 2; // change pin
			} else { // incorrect 
				pinInput.setText("");
				errorView.setVisibility(View.VISIBLE);
				errorView.setText(getResources().getString(R.string.pin_is_invalid));
			}				
			break;
		case 2:
			break;
		case 3:
			boolean pinChangeResult = data.getBoolean("com.sollenex.android.apps.mobilescada.extra.PIN_CHANGE_RESULT", false);
			if (pinChangeResult) { 
				errorView.setText(getResources().getString(R.string.pin_change));
				
				// Refills the name stack only when it is missing or used up, so that step 4
				// queries every stored server.
				if (serverNames == null || serverNames.empty()) {
					serverNames = AppUtils.getAuthStack(this); 
				}
				step = 4;
				requestRefresh();
			} else {
				setResult(3);
				Toast.makeText(this,
					getResources().getString(R.string.pin_add_or_change_fail),
					Toast.LENGTH_LONG).show();
				finish();
			}
			break;
		case 4: // query version info of each server
			ServerVersionInfo versionInfo = null;
			if (data.getParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_VERSION_INFO")!= null) {
				versionInfo = (ServerVersionInfo)data.getParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_VERSION_INFO");
				Log.i("MobileApp", "Version Info: ".concat("Connected to server: " + versionInfo.toString()));
			}
			// The stack is checked after each reply. With three names, three requests go out and
			// the third reply finishes with result 2. A stack that is empty on entry to step 4
			// still sends one request, without SCADA_NAME.
			if (serverNames.empty()) {
				setResult(2); // success
				finish();
			} else {
				requestRefresh();
			}
			break;
		}
	}
	
	/**
	 * Builds the SyncService request for the current step. Every request carries the host address,
	 * all steps except 4 also carry the self-signed flag, and step 2 sends nothing.
	 */
	@Override
	protected void onRefresh() {
		Intent intent = new Intent(PinCheckActivity.this, SyncService.class);
		switch(step) {
		case 0: // get PINS_SUPPORTED param
			intent.setAction("com.sollenex.android.apps.mobilescada.intent.SERVER_SUPPORTS_PIN");
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", connection.text);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", connection.enabled);
			attachStatusReceiver(intent);
			
			startService(intent);
			break;
		case 1:
			intent.setAction("com.sollenex.android.apps.mobilescada.intent.VALIDATE_DEVICE_PIN");
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PIN", pin);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", connection.text);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", connection.enabled);
			attachStatusReceiver(intent);
			
			startService(intent);
			break;
		case 2:
			break;
		case 3:
			intent.setAction("com.sollenex.android.apps.mobilescada.intent.CHANGE_DEVICE_PIN");
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PIN", pin);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.PIN_CHANGE", pinChange);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", connection.text);
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", connection.enabled);
			attachStatusReceiver(intent);
			
			startService(intent);
			break;
		case 4: // query version info of each server
			intent.setAction("com.sollenex.android.apps.mobilescada.intent.GET_SERVER_VERSION_INFO");
			// Pops the next server name; the version reply in onDataLoaded decides whether another
			// pop follows.
			if (!serverNames.empty()) {
				intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SCADA_NAME", serverNames.pop());
			}
			intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", connection.text);
			attachStatusReceiver(intent);
			startService(intent);
			break;
		}
	}
	
	@Override
	protected void onLoadStarted() {
		showDialog(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		// The stored auth state takes precedence; intent extras fill the connection only when that
		// state is null.
		connection = AppUtils.getAuthState(this);
		serverNames = AppUtils.getAuthStack(this);
		
		Bundle data = getIntent().getExtras();
		if(connection == null) {
			connection = new TextFlag();
			if(data != null) {
				connection.text = data.getString("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS");
				connection.enabled = data.getBoolean("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT");
			}
		}
		// Only the presence of the RESET_PIN key matters, not its value.
		resetPin = (data!= null && data.containsKey("com.sollenex.mobilescada.apps.android.extras.RESET_PIN"));
		
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle extras) {
	    switch(id) {
	    case 0:
	        ProgressDialog loadingProgressDialog = new ProgressDialog(this);
	        loadingProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        loadingProgressDialog.setMessage(getString(R.string.notification_authorizing));
	
	        loadingProgressDialog.setTitle("");
	
	        loadingProgressDialog.setIndeterminate(true);
	        loadingProgressDialog.setCancelable(false);
	        
	        return loadingProgressDialog;
	    case 1: // PIN support check failed
	    	// Yes starts a sync while the step is still 0, retrying the support check; Cancel
	    	// closes the screen.
	    	android.app.AlertDialog.Builder adb = new AlertDialog.Builder(this)
	    		.setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(getResources().getString(R.string.not_available))
                .setMessage(getResources().getString(R.string.pin_not_available_dialog_string))
                .setPositiveButton(R.string.yes, (di , i) -> onPositiveClick(di, i))
                .setNegativeButton(android.R.string.cancel, (di , i) -> onNegativeClick(di, i));
	    	
	    	return adb.create();
	    default:
	    	return null;
	    }
	}

	@Override
	protected void onResume() {
		resumeWithoutPin();

		// While resetting, every resume replaces the prompt with the reset message.
		if (resetPin) {
			promptView.setText(getResources().getString(R.string.reset_pin_before_change));
		}
	}
}
