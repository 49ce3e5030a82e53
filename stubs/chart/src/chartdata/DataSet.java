// Small stand-in for the chart library used by SimpleTrendActivity.
package chartdata;

import java.util.ArrayList;
import java.util.List;

/** A container of series drawn by one chart. */
public class DataSet {
	private final List<TimeSeries> series = new ArrayList<>();

	public void addSeries(TimeSeries s) {
		series.add(s);
	}

	public List<TimeSeries> getSeries() {
		return series;
	}
}
