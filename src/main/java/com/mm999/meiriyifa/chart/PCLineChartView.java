/*
 * Draws one or more line series over a shared row of x labels, with the inherited legend on top.
 * Callers set xLabels and call setComponents, then either set minValue, maxValue and interval or
 * turn on autoscaleYAxis together with numYIntervals. onDraw draws the axes, the grid lines with
 * their labels, evenly spaced x labels, and each series as dots joined by lines. Last come value
 * labels, placed per x position and stacked so labels at the same x avoid one another. The label
 * pass reads points.get(xIndex) for every x label, so each series needs at least xLabels.size()
 * points.
 */
package com.mm999.meiriyifa.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.mm999.meiriyifa.frame.RI;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PCLineChartView extends PCCategoryView {
	private static final int MARGIN = 60;
	/**
	 * Value step between grid lines. Autoscaling overwrites it on each draw.
	 */
	public int interval;
	private ArrayList<PCLineChartComponent> components;
	public float minValue, maxValue;
	public ArrayList xLabels = new ArrayList();
	public ArrayList category = new ArrayList();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public boolean autoscaleYAxis = false;
	public int numYIntervals;
	private float marginBottom, marginTop, marginRight, marginLeft,
			xLabelHeight, xLabelFontSize, yLabelFontSize;

	public PCLineChartView(Context context) {
		super(context);
		initLineChartView();
	}

	public PCLineChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLineChartView();
	}

	public PCLineChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initLineChartView();
	}

	private void initLineChartView() {
		interval = 20;
		minValue = 0f;
		maxValue = 100f;
		numYIntervals = 5;
		marginTop = RI.dip2px(getContext(), 24);
		marginBottom = RI.dip2px(getContext(), 6);
		xLabelHeight = RI.dip2px(getContext(), 12);
		marginLeft = marginRight = RI.dip2px(getContext(), 10);
		xLabelFontSize = ChartUtil.getFontSize(getContext(), 10);
		yLabelFontSize = ChartUtil.getFontSize(getContext(), 11);
		components = new ArrayList<PCLineChartComponent>();
	}

	public void setComponents(ArrayList components) {
		this.components = components;
		invalidate();
	}

	public int getPointsMargin() {
		return RI.dip2px(getContext(), MARGIN);
	}

	private float getLineChartMaxValue() {
		float max = 0;
		for (PCLineChartComponent comp : components) {
			List<Float> bars = comp.points;
			for (float value : bars) {
				max = Math.max(value, max);
			}
		}
		return max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Context ctx = getContext();
		Rect bounds = new Rect();

		mPaint.setTextSize(yLabelFontSize);
		// The left margin grows to fit the integer maxValue label plus 6dp, and it is never
		// shrunk.
		String mvText = String.valueOf((int) maxValue);
		mPaint.getTextBounds(mvText, 0, mvText.length(), bounds);
		marginLeft = Math
				.max(marginLeft, bounds.width() + RI.dip2px(ctx, 6));

		float gridWidth = RI.dip2px(ctx, 1);
		float height = getHeight();
		float width = getWidth();
		float horizonMargin = marginLeft + marginRight;
		float verticMargin = marginTop + marginBottom;
		float cvsHeight = height - verticMargin - xLabelHeight;

		double scaleMin;
		double scaleMax;

		if (autoscaleYAxis) {
			// Autoscale y-axis minimum and maximum
			scaleMin = 0.0;
			// Rounds maxValue/5 up to a tidy step. With max 100, the range is 20, scale is 10, the
			// increment is 2 → 2 → 20, and scaleMax is 100. With max 40, the increment is 8, which
			// is above 5, so it becomes 10 and scaleMax is 50.
			double scaleRange = maxValue / 5;
			int power = (int) Math.floor(Math.log10(scaleRange));
			double scale = Math.pow(10.0, power);
			int round_to_this = 10;
			double increment = maxValue / (5.0 * scale);
			increment = increment <= 5 ? Math.ceil(increment) : round_to_this;
			increment *= scale;

			scaleMax = 5.0 * increment;
			// The interval is at least 1; with scaleMax 100 and 5 intervals it is 20.
			interval = Math.max(1, ((int) scaleMax) / numYIntervals);
		} else {
			scaleMin = minValue;
			scaleMax = maxValue;
		}

		mPaint.setStrokeWidth(gridWidth);
		mPaint.setColor(Color.argb(153, 102, 102, 102));
		float stopX = width - marginRight;
		float stopY = height - marginBottom - xLabelHeight;
		canvas.drawLine(marginLeft, stopY, stopX, stopY, mPaint);
		canvas.drawLine(marginLeft, marginTop, marginLeft, stopY, mPaint);

		mPaint.setTextSize(yLabelFontSize);
		int paddingRight = RI.dip2px(ctx, 3);
		int gridColor = Color.argb(25, 102, 102, 102);
		int textColor = Color.argb(225, 102, 102, 102);
		// The band count uses int division: a range of 100 with an interval of 20 gives 5 bands
		// and 4 inner lines.
		int numOfGrid = (int) (scaleMax - scaleMin) / interval;
		float avgHeight = cvsHeight / numOfGrid;
		for (int idx = 1; idx < numOfGrid; idx++) {
			mPaint.setColor(gridColor);
			float xx = width - marginRight;
			float yy = marginTop + cvsHeight - idx * avgHeight;
			canvas.drawLine(marginLeft, yy, xx, yy, mPaint);

			mPaint.setColor(textColor);
			// Labels divide maxValue evenly across the bands and are truncated to int.
			float gValue = maxValue * idx / numOfGrid;
			String text = String.valueOf((int) gValue);
			mPaint.getTextBounds(text, 0, text.length(), bounds);
			float ttx = marginLeft - bounds.width() - paddingRight;
			canvas.drawText(text, ttx, yy, mPaint);
		}

		// draw horizontal labels
		mPaint.setColor(Color.BLACK);
		mPaint.setTextSize(xLabelFontSize);
		int lCount = xLabels.size();
		int lPadding = (int) marginRight * 2;
		// Points are spread from horizonMargin to width minus 2·marginRight. At width 400 with
		// margins of 20 and 5 labels, that gives 80px spacing from x=40 to 360.
		float pointWidth = ((width - horizonMargin - lPadding)/(lCount-1));
		for (int i = 0; i < lCount; i++) {
			String x_label = xLabels.get(i).toString();
			mPaint.getTextBounds(x_label, 0, x_label.length(), bounds);
			int baseline = bounds.height() - bounds.bottom;
			float tx = i * pointWidth + horizonMargin - bounds.width() / 2;
			float ty = marginTop + cvsHeight + baseline
					+ (6 * gridWidth);
			canvas.drawText(x_label, tx, ty, mPaint);
		}

		float radius = RI.dip2px(ctx, 4);
		mPaint.setStrokeWidth(RI.dip2px(ctx, 3));
		for (PCLineChartComponent comp : components) {
			int count = comp.points.size();
			float lastX = 0 , lastY = 0;
			// A color of 0 counts as unset, and the default gray is written back into the
			// component.
			if (comp.color == 0)
				comp.color = PCBarChart.PCColorDefault;

			mPaint.setColor(comp.color);
			for (int xIndex = 0; xIndex < count; xIndex++) {
				float value = comp.points.get(xIndex);
				float x = horizonMargin + xIndex * pointWidth;
				// Value 0 maps to the plot baseline and maxValue maps to marginTop.
				float y = marginTop + cvsHeight * (1 - value / maxValue);

				// lastX and lastY start at 0, so the first point gets only a dot and each later
				// point is joined to the one before it.
				if(lastX != 0 && lastY != 0){
					canvas.drawLine(lastX, lastY, x, y, mPaint);
				}
				canvas.drawCircle(x, y, radius, mPaint);
				lastX = x;
				lastY = y;
			}
		}

		float valueFontSize = ChartUtil.getFontSize(getContext(),
				10);
		int xIndex = 0,c=xLabels.size();
		// draw data labels
		for (; xIndex < c; xIndex++) {
			// y_level tracks the lowest y already taken by a label or dot at this x. It starts at
			// the plot top and is updated series by series in list order.
			float y_level = marginTop;
			for (int j = 0, d = components.size();j<d;j++) {
				ArrayList<Float> points = components.get(j).points;
				float value = points.get(xIndex);
				float x = horizonMargin + xIndex * pointWidth;
				float y = marginTop + cvsHeight * (1 - value / maxValue);
				float y1 = y - radius - valueFontSize;
				float y2 = y + radius ;

				if (components.get(j).shouldLabelValues) {
					mPaint.setTextSize(valueFontSize);
					String perLabel = components.get(j).formatValue(
							value);
					mPaint.getTextBounds(perLabel, 0, perLabel.length(), bounds);
					int baseline = bounds.height() - bounds.bottom;
					
					// The label goes above the point when y1 lies below y_level. Otherwise it goes
					// below if y2 passes both tests here. Failing both, it goes to the left of the
					// point.
					if (y1 > y_level) {
						// display labels above the point
						canvas.drawText(perLabel, x - 25, baseline + y1,
								mPaint);
						y_level = y1 + 20;
					} else if (y2 < (y_level + 20)
							&& y2 < (height - verticMargin)) {
						// display labels below the point
						canvas.drawText(perLabel, x - 25, baseline + y2,
								mPaint);
						y_level = y2 + 20;
					} else {
						canvas.drawText(perLabel, x - 50, y - 10 + baseline, mPaint);
						y_level = y1 + 20;
					}
				}

				// Even unlabeled points push y_level down to the bottom of their dot.
				if (y + radius > y_level) {
					y_level = y + (int) radius;
				}
			}
		}
	}

	/**
	 * A series whose points are indexed by x label position. formatValue prints at most one
	 * decimal followed by a percent sign.
	 */
	public static class PCLineChartComponent extends PCComponent {
		public ArrayList<Float> points;
		public boolean shouldLabelValues;

		public String formatValue(float value) {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);
			return nf.format(value) + "%";
		}
	}
}
