/*
 * Pushes one JSON query table through TableSyncer.sync into the content provider and reads back
 * the stored column metadata. It then loads the stored rows into a CustomTableView and draws the
 * view on a Robolectric canvas that records every text drawn. The header's type numbers decide how
 * each column is stored and shown: type 1 columns become formatted date-times, type 0 stays text,
 * and types 2 and 3 are numbers, so 12.50 is drawn as 12.5.
 */
package app.model;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.View;

import com.sollenex.android.apps.mobilescada.provider.ScadaContract.Queries;
import com.sollenex.android.apps.mobilescada.ui.controls.CustomTableView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.util.ArrayList;
import java.util.List;

import app.support.AppUtils;
import app.support.ContentIds;

import static org.junit.Assert.assertEquals;

/** A query table's column types, from the server's header to the stored rows and the cells drawn. */
@RunWith(RobolectricTestRunner.class)
public class QueryTableTypesTest {

	@Test
	public void timesNumbersAndTextAreStoredAndShownByColumnType() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// In the second row both number cells are empty strings, which the final assertion shows
		// are not stored or drawn.
		new TableSyncer(null).sync(new ServerConfig("localhost:1", "MainSite", "queries", "Mixed", "true"),
				"{\"version\":1,\"header\":[{\"name\":\"Time\",\"type\":1},{\"name\":\"Point name\",\"type\":0},"
						+ "{\"name\":\"Value\",\"type\":2},{\"name\":\"Count\",\"type\":3}],\"data\":["
						+ "[\"2026-01-02T03:04:05Z\",\"Flow\",\"12.50\",\"7\"],[\"2026-01-02T03:05:00Z\",\"Status\",\"\",\"\"]]}",
				resolver);

		Cursor meta = resolver.query(Queries.contentUri, new String[] { "_id", "col_names", "col_types" },
				"table_name=?", new String[] { "Mixed" }, null);
		meta.moveToFirst();
		long id = meta.getLong(0);
		// Column names are stored comma-joined, with spaces percent-encoded so that a name cannot
		// break the list; Point name becomes Point%20name.
		assertEquals("Time,Point%20name,Value,Count", meta.getString(1));
		// The types are stored as a comma-joined list in header order.
		assertEquals("1,0,2,3", meta.getString(2));
		meta.close();

		CustomTableView table = new CustomTableView(RuntimeEnvironment.getApplication(), null);
		Cursor rows = resolver.query(Queries.buildDataUri(id), null, null, null, null);
		// The names and types are passed in directly, with the same values as the stored metadata,
		// rather than parsed back from the cursor above.
		table.setData(new String[] { "Time", "Point name", "Value", "Count" }, new int[] { 1, 0, 2, 3 }, rows, false);
		rows.close();
		// A fixed exact measure and layout give the table a size before drawing, so its cells have
		// room to be drawn.
		table.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		table.layout(0, 0, 2000, 600);
		Canvas canvas = new Canvas();
		table.draw(canvas);
		// The legacy shadow canvas records each drawText call in order, which is how the drawn
		// cell texts are read back.
		ShadowLegacyCanvas drawn = Shadow.extract(canvas);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
			texts.add(drawn.getDrawnTextEvent(i).text);
		}
		// The expected date-times are built with the app's own parse and format helpers, so they
		// follow the test environment's locale and time zone instead of being fixed text.
		String first = AppUtils.formatDateTime(ContentIds.parseTimestampMillis("2026-01-02T03:04:05Z"), RuntimeEnvironment.getApplication());
		String second = AppUtils.formatDateTime(ContentIds.parseTimestampMillis("2026-01-02T03:05:00Z"), RuntimeEnvironment.getApplication());
		// column by column, then the header; the empty numbers of the second row are not stored
		assertEquals(List.of(first, second, "Flow", "Status", "12.5", "7", "Time", "Point name", "Value", "Count"), texts);
	}
}
