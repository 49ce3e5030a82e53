// Small stand-in for the chart library used by SimpleTrendActivity.
package chartrender;

/** Drawing options for the series; a discrete series is drawn as steps. */
public class RenderConfig {
	int color = 0xFF1565C0;
	float lineWidth = 3f;
	boolean discrete;

	public void setDiscrete(boolean discrete) {
		this.discrete = discrete;
	}
}
