/*
 * Draws a pie of PCPieComponent slices with a legend column to its right. Each legend row is a
 * colored square and the slice value, read as seconds and formatted by ChartUtil, followed by its
 * percentage. onDraw sums all values, then sweeps each slice by its share of 360 degrees starting
 * at angle 0. Each slice's start and sweep are stored on its component. When radius is 0 it is
 * derived from the view size at the first draw and then kept.
 */
package com.mm999.meiriyifa.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.mm999.meiriyifa.frame.RI;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PCPieChart extends PCCategoryView {
	public int radius;
	public boolean showArrow;
	public boolean sameColorLabel;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<PCPieComponent> components;
	private float percentageFont;

	public PCPieChart(Context context) {
		super(context);
		initPieChartView();
	}

	public PCPieChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPieChartView();
	}

	public PCPieChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPieChartView();
	}

	private void initPieChartView() {
		showArrow = false;
		sameColorLabel = false;
		mPaint.setDither(true);
		mPaint.setAntiAlias(true);
		components = new ArrayList<PCPieComponent>();
		percentageFont = ChartUtil.getFontSize(getContext(), 11);
	}

	public void setComponents(ArrayList<PCPieComponent> components) {
		this.components = components;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		Rect bounds = new Rect();
		Context ctx = getContext();
		int margin = RI.dip2px(ctx, 10);
		int width = getWidth();
		int height = getHeight();
		// Once set, radius is reused on every later draw. A 300x200 view with a 20px margin gives
		// (200-40)/4 = 40.
		if (radius == 0)
			radius = (Math.min(width, height) - margin * 2) / 4;

		int diameter = radius * 2;
		// The pie's left edge sits at a sixth of the free width (int division), leaving room for
		// the legend; vertically it is centered.
		float x = (width - diameter) / 6;
		float y = (height - diameter) / 2;
		float originX = x + radius;
		float originY = y + radius;

		if (components.size() > 0) {
			// sum of all component values
			float total = 0;
			for (PCPieComponent component : components) {
				total += component.value;
			}

			mPaint.setColor(Color.WHITE);
			// A white disc with a gray shadow sits under the slices, and the shadow is cleared so
			// slices and text draw without it.
			mPaint.setShadowLayer(4, 1, 1, Color.GRAY);
			canvas.drawCircle(originX, originY, radius, mPaint);
			mPaint.setShadowLayer(0, 0, 0, 0);

			float startAngle = 0f;
			RectF oval = new RectF(x, y, diameter + x, diameter + y);
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(1);

			int count = components.size();
			int textMargin = RI.dip2px(ctx, 8);
			int eachHeight = RI.dip2px(ctx, 15);
			mPaint.setTextSize(percentageFont);
			for (int idx = 0; idx < count; idx++) {
				PCPieComponent comp = components.get(idx);
				mPaint.setColor(comp.color);

				// Values of 30 and 90 give a total of 120 and sweeps of 90 and 270 degrees.
				float sweepAngle = comp.value / total * 360f;

				canvas.drawArc(oval, startAngle, sweepAngle, true, mPaint);
				comp.startDeg = startAngle;
				comp.sweepDeg = sweepAngle;
				startAngle += sweepAngle;

				// draw value and percentage label to the right
				float f = 0f;
				if (total != 0)
					f = comp.value / total * 100f;

				// A value of 90 with a 25% share reads 1.5分(25%).
				String text = ChartUtil.convertSecToMin((int) comp.value);
				text = RI.buildString(text, "(", nf.format(f), "%)");
				mPaint.getTextBounds(text, 0, text.length(), bounds);
				float cx = diameter + x + textMargin;
				float tx = cx + eachHeight;
				// Each legend row takes eachHeight+textMargin, and the block of rows is centered
				// vertically.
				float topY = (height - (eachHeight + textMargin) * count) / 2;
				float cy = (eachHeight + textMargin) * idx + topY;
				canvas.drawRect(cx, cy, tx, cy + eachHeight, mPaint);

				mPaint.setColor(Color.BLACK);
				int baseline = bounds.height() - bounds.bottom;
				// Centers the text's baseline within the square's height.
				float ty = baseline + cy + (eachHeight - bounds.height()) / 2;
				canvas.drawText(text, textMargin / 2 + tx, ty, mPaint);
			}
		}
	}

	public static class PCPieComponent extends PCComponent {
		public float startDeg;
		public float sweepDeg;

		public PCPieComponent(String title, float value) {
			this.title = title;
			this.value = value;
			this.color = PCBarChart.PCColorDefault;
		}

		public PCPieComponent(float value) {
			this.title = "未知";
			this.value = value;
			this.color = PCBarChart.PCColorDefault;
		}

		@Override
		public String toString() {
			StringBuilder text = new StringBuilder();
			text.append("title:").append(title).append("\n");
			text.append("value:").append(value).append("\n");
			return text.toString();
		}
	}
}
