/*
 * Drives the alarm screens through Robolectric against the test server. Rows are found by object
 * name, long-pressed to open the quick-action popup, and an item is picked by its label. The
 * services that action started are then run, and the stored alarm state and the latest event text
 * are checked. The actions change the server's data, so each test signs in again and acts on
 * different objects. The last test builds a popup by hand on a bare activity to check where
 * QuickActionPopup places itself and that showing it twice does not add its items again.
 */
package com.sollenex.android.apps.mobilescada.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sollenex.android.apps.mobilescada.R;
import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Alarms;
import com.sollenex.android.apps.mobilescada.ui.controls.ActionItem;
import com.sollenex.android.apps.mobilescada.ui.controls.DurationPickerDialog;
import com.sollenex.android.apps.mobilescada.ui.controls.NumberPicker;
import com.sollenex.android.apps.mobilescada.ui.controls.QuickActionPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.sollenex.android.apps.mobilescada.ScadaTestSupport;

import static com.sollenex.android.apps.mobilescada.ScadaTestSupport.*;
import static com.sollenex.android.apps.mobilescada.ui.AlarmJobsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Acknowledging, disabling and enabling alarms, against the stand-in server (which they change). */
@RunWith(RobolectricTestRunner.class)
public class AlarmActionJobsTest extends ScadaTestSupport {


	/** Long-presses the row, then picks the popup's item. */
	static void popup(ListView list, int row, String item) {
		// populateItems creates the row views without a layout pass, so getChildAt returns a real
		// row.
		shadowOf(list).populateItems();
		// Calls the long-click listener directly with the row's view, position and id, as a long
		// press would.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getAdapter().getItemId(row));
		// The popup is taken from the latest PopupWindow the application recorded, so it must be
		// the one the long press just showed.
		View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((View) find(content, item).getParent()).performClick();
		// Idling runs what the click posted, such as showing a dialog or starting a service,
		// before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list row whose object is the given one. */
	static int row(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getItem moves the adapter's cursor to that row, and its column 1 is compared with
			// the name.
			if (name.equals(((Cursor) list.getAdapter().getItem(i)).getString(1))) {
				return i;
			}
		}
		throw new AssertionError(name + " not listed");
	}

	/** The object browser at the group, reached from home. */
	static ListView browse(String group) throws Exception {
		ListView objects = fromHome(R.id.home_browser, BrowserActivity.class).findViewById(R.id.list);
		// Clicking the group's row opens the group in the same list, which is returned after the
		// services that load its objects have run.
		objects.performItemClick(null, row(objects, group), 0);
		runServices();
		return objects;
	}

	static TextView find(View view, String text) {
		// Depth-first search that returns the first TextView whose whole text equals the given
		// text, or null.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TextView found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static String state(String object) {
		try (Cursor c = app().getContentResolver().query(Alarms.buildLikeUri(object), new String[] { "alarm_state" },
				null, null, null)) {
			// Null when no alarm row matches, as after a disable without a duration removes it.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void acknowledgeFromTheListAndWithACommentFromTheDetails() throws Exception {
		signIn("MainSite", "operator", "scada");
		AlarmsActivity alarms = openAlarms();
		ListView list = alarms.findViewById(R.id.list);
		popup(list, row(list, "Site B.Tank.Level"), "Acknowledge");
		runServices();
		assertEquals("AcceptedUncleared", state("Site B.Tank.Level"));
		assertEquals("Alarm acknowledged: Tank level very high", latestEvent("Site B.Tank.Level"));

		tap(alarms, "Site A.Pump 1");
		AlarmDetailActivity detail = next(alarms, AlarmDetailActivity.class);
		runServices();
		shadowOf(detail).clickMenuItem(R.id.menu_acknowledge_with_comment);
		AlertDialog comment = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button is disabled while the comment is still empty.
		assertFalse(comment.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
		((EditText) shadowOf(comment).getView()).setText("reset on site");
		apply(comment);
		runServices();
		// A successful acknowledge from the details screen closes it.
		assertTrue(detail.isFinishing());
		assertEquals("AcceptedUncleared", state("Site A.Pump 1"));
		// The comment is added to the event text in parentheses.
		assertEquals("Alarm acknowledged: Pump 1 tripped (reset on site)", latestEvent("Site A.Pump 1"));
	}

	@Test
	public void disableForADurationEnableAndDisableNow() throws Exception {
		signIn("MainSite", "operator", "scada");
		AlarmsActivity alarms = openAlarms();
		ListView list = alarms.findViewById(R.id.list);
		popup(list, row(list, "Site A.Flow"), "Disable alarm");
		DurationPickerDialog picker = (DurationPickerDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.numberpicker_minute)).increment();   // 01:00, the server's default, to 01:01
		apply(picker);
		runServices();
		// A disabled alarm is no longer listed among the alarms.
		assertFalse(rows(alarms).contains("Site A.Flow"));
		// 01:01 in hours and minutes is 61 minutes, the duration the event reports.
		assertEquals("Alarms disabled for 61 min", latestEvent("Site A.Flow"));

		// Enabling is done from the object browser, where the disabled object is still listed.
		ListView objects = browse("Site A");
		popup(objects, row(objects, "Site A.Flow"), "Enable alarms");
		runServices();
		assertEquals("AcceptedUncleared", state("Site A.Flow"));

		// a server that disables without a duration (alarmOption 1)
		ObtainCredentialsActivity.saveServer(app(), app().getContentResolver(), "MainSite", host(), 1, 60, 1440, false, 900);
		objects = browse("Site A");
		popup(objects, row(objects, "Site A.Flow"), "Disable alarms");
		runServices();
		// Disabled without a duration, the alarm is no longer stored at all.
		assertNull(state("Site A.Flow"));
		assertEquals("Alarms disabled", latestEvent("Site A.Flow"));
	}

	@Test
	public void theRowPopupSitsAboveItsRowPointingDownAndListsEachItemOnce() {
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout page = new FrameLayout(screen);
		// The top padding places the row 300 pixels down the window, leaving room above it for the
		// popup.
		page.setPadding(0, 300, 0, 0);
		LinearLayout row = new LinearLayout(screen);   // a row down the screen, whose own top is 0
		TextView anchor = new TextView(screen);
		anchor.setText("Site A.Flow");
		row.addView(anchor);
		page.addView(row);
		screen.setContentView(page);
		// Idling finishes layout, so the anchor has a position on screen before the popup places
		// itself against it.
		shadowOf(Looper.getMainLooper()).idle();
		QuickActionPopup popup = new QuickActionPopup(anchor);
		for (String label : new String[] { "Acknowledge", "Disable alarm" }) {
			ActionItem item = new ActionItem();
			item.setLabel(label);
			popup.addItem(item);
		}
		popup.show();
		PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		shadowOf(Looper.getMainLooper()).idle();
		View content = window.getContentView();
		// The window's y offset, read from the root view's WindowManager parameters, is where the
		// popup was placed.
		int top = ((WindowManager.LayoutParams) content.getRootView().getLayoutParams()).y;
		assertTrue(top > 0 && top + content.getHeight() <= 300);   // above the row, not over it
		// The down arrow shows because the popup sits above its anchor and points at it.
		assertEquals(View.VISIBLE, content.findViewById(R.id.arrow_down).getVisibility());
		assertEquals(View.INVISIBLE, content.findViewById(R.id.arrow_up).getVisibility());

		// Showing the popup again after a dismiss must reuse the items already added rather than
		// add them a second time.
		window.dismiss();
		popup.show();
		assertEquals(3, ((ViewGroup) content.findViewById(R.id.tracks)).getChildCount());   // its spacer and the two items
	}
}
