// Small stand-in for the chart library used by SimpleTrendActivity.
package chart;

import android.content.Context;
import chartdata.DataSet;
import chartrender.Renderer;

/** Creates chart views. */
public final class ChartBuilder {
	private ChartBuilder() {
	}

	/** Returns a time chart; format (may be null) is not used. */
	public static ChartView create(Context context, DataSet data, Renderer renderer, String format) {
		return new ChartView(context, data, renderer);
	}
}
