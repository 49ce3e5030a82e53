// Small stand-in for the chart library used by SimpleTrendActivity.
package chartdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** One named, mutable series of (time, value) points. */
public class TimeSeries {
	private final String name;
	private final List<Long> times = new ArrayList<>();
	private final List<Double> values = new ArrayList<>();

	public TimeSeries(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized void clear() {
		times.clear();
		values.clear();
	}

	public synchronized void addPoint(Date time, double value) {
		times.add(time.getTime());
		values.add(value);
	}

	public synchronized int size() {
		return values.size();
	}

	public synchronized long getTime(int i) {
		return times.get(i);
	}

	public synchronized double getValue(int i) {
		return values.get(i);
	}
}
