/*
 * First screen of adding an account: the user enters a host, and GET_SERVER_LIST through
 * SyncService returns the systems on it. The systems are kept in servers and their names are shown
 * in the same order, so a tapped position indexes both. The chosen system, the host, the
 * self-signed flag and the AccountManager response from the launching intent go on to
 * ObtainCredentialsActivity.
 */
package com.sollenex.android.apps.mobilescada.ui;

import app.base.BaseSyncActivity;
import app.model.AlarmSetting;
import app.model.AlarmSettingList;
import app.support.AppUtils;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.service.SyncService;

import java.util.ArrayList;

/**
 * Asks a host for its SCADA systems and hands the one picked to ObtainCredentialsActivity.
 */
public class FindServerActivity extends BaseSyncActivity {

	private EditText hostInput;
	private CheckBox selfSignedInput;
	private ListView serverList;
	/**
	 * Replaced by each loaded list; positions in serverList index into it.
	 */
	private ArrayList<AlarmSetting> servers = new ArrayList<>();

	public FindServerActivity() {
		super(R.layout.find_server, false, true);
	}

	@Override
	protected void onSetupViews() {
		hostInput = (EditText) findViewById(R.id.host_edit);
		selfSignedInput = (CheckBox) findViewById(R.id.self_signed_check);
		serverList = (ListView) findViewById(R.id.server_list);
		// The lambda reads the field at tap time, so it always sees the latest list.
		serverList.setOnItemClickListener((parent, view, position, id) -> openCredentials(servers.get(position)));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A caller passing a host pre-fills the form; the self-signed box is then checked unless
		// that extra says otherwise.
		if (intent.hasExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS")) {
			hostInput.setText(intent.getStringExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS"));
			selfSignedInput.setChecked(intent.getBooleanExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", true));
		}
	}

	public void onFindServers(View view) {
		String host = hostInput.getText().toString().trim();
		// A blank host, empty after trimming, sends nothing.
		if (TextUtils.isEmpty(host)) {
			return;
		}
		Intent intent = new Intent("com.sollenex.android.apps.mobilescada.intent.GET_SERVER_LIST", null, this, SyncService.class);
		attachStatusReceiver(intent);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", host);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", selfSignedInput.isChecked());
		startService(intent);
	}

	@Override
	protected void onLoadError(Bundle data) {
		Toast.makeText(this, AppUtils.getErrorMessage(this, data.getString(Intent.EXTRA_TEXT)), Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDataLoaded(Bundle data) {
		// The systems come wrapped in an AlarmSettingList, and each AlarmSetting supplies a
		// system's name.
		AlarmSettingList list = data.getParcelable("com.sollenex.android.apps.mobilescada.extra.SERVER_LIST");
		servers = list.getSettings();
		ArrayList<String> names = new ArrayList<>();
		for (AlarmSetting server : servers) {
			names.add(server.getName());
		}
		serverList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
	}

	private void openCredentials(AlarmSetting server) {
		Intent intent = new Intent(this, ObtainCredentialsActivity.class);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.HOST_ADDRESS", hostInput.getText().toString().trim());
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra.SERVER_ENTRY", server);
		intent.putExtra("com.sollenex.android.apps.mobilescada.extra_SELF_SIGNED_CERT", selfSignedInput.isChecked());
		// Passes on the response that addAccount put in this screen's intent; the cast selects the
		// Parcelable overload of putExtra.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE,
				(Parcelable) getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		resumeWithoutPin();
	}
}
