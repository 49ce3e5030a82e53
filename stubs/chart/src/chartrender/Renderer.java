// Small stand-in for the chart library used by SimpleTrendActivity.
package chartrender;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import chartdata.DataSet;
import chartdata.TimeSeries;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Axis ranges, titles, colours and layout of a chart, and the drawing itself. Margins: top, left, bottom, right. */
public class Renderer {
	private RenderConfig config = new DefaultRenderConfig();
	private long minTime, maxTime;
	private double minValue, maxValue;
	private String units = "", xTitle = "";
	private int labels = 5;
	private boolean grid = true, zoomX, zoomY, panX, panY;
	private int bgColor = Color.WHITE, marginColor = Color.WHITE, axisColor = Color.BLACK, textColor = Color.BLACK;
	private Paint.Align align = Paint.Align.RIGHT;
	private float labelWidth = 18f, labelHeight = 18f;
	private int[] margins = { 30, 90, 60, 30 };
	private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

	public void setConfig(RenderConfig c) { config = c; }
	public void setMinTime(long t) { minTime = t; }
	public void setMaxTime(long t) { maxTime = t; }
	public void setMinValue(double v) { minValue = v; }
	public void setMaxValue(double v) { maxValue = v; }
	public void setUnits(String u) { units = u == null ? "" : u; }
	public void setXAxisTitle(String t) { xTitle = t == null ? "" : t; }
	/** Number of labels on each axis (at least 2). */
	public void setLabelSpacing(int n) { labels = Math.max(2, n); }
	public void setGridVisible(boolean v) { grid = v; }
	public void setZoomEnabled(boolean x, boolean y) { zoomX = x; zoomY = y; }
	public void setPanEnabled(boolean x, boolean y) { panX = x; panY = y; }
	public void setBackgroundColor(int c) { bgColor = c; }
	public void setMarginColor(int c) { marginColor = c; }
	/** Alignment of the value labels within the left margin. */
	public void setLabelAlign(Paint.Align a) { align = a; }
	public void setAxisColor(int c) { axisColor = c; }
	public void setTextColor(int c) { textColor = c; }
	public int[] getMargins() { return margins; }
	public void setMargins(int[] m) { margins = m; }
	public float getLabelWidth() { return labelWidth; }
	/** Text size of the labels in px. */
	public void setLabelHeight(float h) { labelHeight = h; }

	/** Draws the whole chart on a canvas of w x h px. */
	public void draw(Canvas c, int w, int h, DataSet data) {
		float top = margins[0], left = margins[1], bottom = h - margins[2], right = w - margins[3];
		c.drawColor(marginColor);
		p.setStyle(Paint.Style.FILL);
		p.setColor(bgColor);
		c.drawRect(left, top, right, bottom, p);
		double tSpan = Math.max(1, maxTime - minTime), vSpan = maxValue > minValue ? maxValue - minValue : 1;
		float pw = right - left, ph = bottom - top;
		SimpleDateFormat tf = new SimpleDateFormat(maxTime - minTime > 86400000L ? "d MMM" : "HH:mm");
		DecimalFormat vf = new DecimalFormat("0.##");
		p.setTextSize(labelHeight);
		p.setStrokeWidth(1f);
		for (int i = 0; i < labels; i++) {
			float f = i / (float) (labels - 1), x = left + f * pw, y = bottom - f * ph;
			p.setColor(grid ? Color.LTGRAY : axisColor);
			if (grid) {
				c.drawLine(x, top, x, bottom, p);
				c.drawLine(left, y, right, y, p);
			} else {
				c.drawLine(x, bottom, x, bottom + 6, p);
				c.drawLine(left - 6, y, left, y, p);
			}
			p.setColor(textColor);
			p.setTextAlign(Paint.Align.CENTER);
			c.drawText(tf.format(new Date(minTime + (long) (f * tSpan))), x, bottom + 8 + labelHeight, p);
			p.setTextAlign(align);
			float lx = align == Paint.Align.LEFT ? 4 : align == Paint.Align.CENTER ? left / 2 : left - 8;
			c.drawText(vf.format(minValue + f * vSpan), lx, y + labelHeight / 3, p);
		}
		p.setColor(textColor);
		p.setTextAlign(Paint.Align.LEFT);
		c.drawText(units, left + 8, Math.max(labelHeight, top - 8), p);
		p.setTextAlign(Paint.Align.CENTER);
		c.drawText(xTitle, left + pw / 2, Math.min(h - 4, bottom + 16 + 2 * labelHeight), p);
		p.setColor(axisColor);
		p.setStrokeWidth(2f);
		c.drawLine(left, top, left, bottom, p);
		c.drawLine(left, bottom, right, bottom, p);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(config.color);
		p.setStrokeWidth(config.lineWidth);
		c.save();
		c.clipRect(left, top, right, bottom);
		for (TimeSeries s : data.getSeries()) {
			Path path = new Path();
			float py = 0;
			for (int i = 0; i < s.size(); i++) {
				float x = left + (float) ((s.getTime(i) - minTime) / tSpan * pw);
				float y = bottom - (float) ((s.getValue(i) - minValue) / vSpan * ph);
				if (i == 0) path.moveTo(x, y);
				else {
					if (config.discrete) path.lineTo(x, py);
					path.lineTo(x, y);
				}
				py = y;
			}
			c.drawPath(path, p);
		}
		c.restore();
	}
}
