/*
 * Follows the launch intent of a new install through every activity it starts, with no server or
 * account stored, and checks that the last screen reached is FindServerActivity.
 */
package com.sollenex.android.apps.mobilescada;

import android.app.Activity;
import android.content.Context;

import com.sollenex.android.apps.mobilescada.ui.FindServerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void newInstallStartsOnFindServer() {
		Context app = RuntimeEnvironment.getApplication();
		Activity screen = StartApp.followStarts(
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		assertEquals(FindServerActivity.class, screen.getClass());
	}
}
