package com.sollenex.android.apps.mobilescada.ui;

import android.accounts.AccountManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.sollenex.android.apps.mobilescada.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on servers, accounts and the PIN, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

	@BeforeClass
	public static void start() throws Exception {
		startServer();
	}

	@AfterClass
	public static void stop() {
		stopServer();
	}

	@Test
	public void addServerListsTheHostsSystemsAndSignsIn() throws Exception {
		FindServerActivity find = Robolectric.buildActivity(FindServerActivity.class).setup().get();
		((EditText) find.findViewById(R.id.host_edit)).setText(host());
		find.onFindServers(null);
		runServices();
		ListView list = find.findViewById(R.id.server_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("MainSite", list.getAdapter().getItem(0));
		list.performItemClick(null, 0, 0);

		ObtainCredentialsActivity login = next(find, ObtainCredentialsActivity.class);
		((EditText) login.findViewById(R.id.username_edit)).setText("operator");
		((EditText) login.findViewById(R.id.password_edit)).setText("scada");
		login.onCheckCredentials(null);
		runServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		assertEquals("MainSite", AccountManager.get(app())
				.getAccountsByType("com.sollenex.android.apps.mobilescada.account")[0].name);
		assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}
}
