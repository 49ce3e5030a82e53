// Small stand-in for the chart library used by SimpleTrendActivity.
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import chartdata.DataSet;
import chartrender.Renderer;

/** A View that draws a time chart of a DataSet with a Renderer. */
public class ChartView extends View {
	private final DataSet data;
	private final Renderer renderer;

	ChartView(Context context, DataSet data, Renderer renderer) {
		super(context);
		this.data = data;
		this.renderer = renderer;
	}

	/** Redraws after the series or the renderer changed. */
	public void refresh() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		renderer.draw(canvas, getWidth(), getHeight(), data);
	}
}
