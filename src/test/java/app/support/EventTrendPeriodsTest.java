/*
 * Walks every index of the event and trend period label arrays, sets each index on AppPreferences
 * and reads back the number of minutes it stands for. This checks that each period table matches
 * its labels entry for entry.
 */
package app.support;

import com.sollenex.android.apps.mobilescada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertArrayEquals;

/** The period tables behind the event and trend period choices, row for row with their labels. */
@RunWith(RobolectricTestRunner.class)
public class EventTrendPeriodsTest {

	@Test
	public void eachPeriodChoiceGivesTheMinutesOfItsLabel() throws Exception {
		// The singleton is cleared by reflection so that getInstance builds a fresh AppPreferences
		// on this test's application instead of reusing one left by an earlier test.
		Field instance = AppPreferences.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		AppPreferences settings = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
		String[] eventLabels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.event_period);
		String[] trendLabels = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.app_trend_periods);
		// The result arrays are sized by the label counts, so the assertions also check that each
		// table has exactly as many entries as there are labels.
		long[] events = new long[eventLabels.length], trends = new long[trendLabels.length];
		for (int i = 0; i < events.length; i++) {
			settings.setEventPeriodIndex(i);
			events[i] = settings.getEventPeriodMinutes();
		}
		for (int i = 0; i < trends.length; i++) {
			settings.setTrendPeriodIndex(i);
			trends[i] = settings.getTrendPeriodMinutes();
		}
		// 5, 10, 15, 30 minutes, 1, 3, 6, 12 hours, 1 day, 1 week
		assertArrayEquals(new long[] { 5, 10, 15, 30, 60, 180, 360, 720, 1440, 10080 }, events);
		// 1, 3, 6, 12 hours, 1 day, 1 week, 30 days, 3 months (93 days)
		assertArrayEquals(new long[] { 60, 180, 360, 720, 1440, 10080, 43200, 133920 }, trends);
	}
}
