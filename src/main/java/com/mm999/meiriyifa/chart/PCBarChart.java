/*
 * Draws grouped vertical bars. Each group is a title plus a list of PCBarComponent values, and the
 * groups sit side by side in equal slots above a shared x axis. addTitleAndBars and
 * clearAllComponents change the stored list and call invalidate, so onDraw rebuilds the whole
 * layout from that list on every draw. onDraw first draws the inherited legend. It then scales
 * every bar against the largest value across all groups, prints each bar's integer value above it
 * and each group's title below, and last draws faint horizontal grid lines with y-axis labels.
 */
package com.mm999.meiriyifa.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.mm999.meiriyifa.frame.RI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PCBarChart extends PCCategoryView {
	/**
	 * The plot height is split into this many equal bands, and onDraw draws only the inner
	 * NumGrid-1 lines.
	 */
	public static final int NumGrid = 5;
	public static final String KeyBars = "bars";
	public static final String KeyTitle = "title";

	int marginLeft;
	int marginRight;
	int marginTop;
	int marginBottom;
	float xLabelHeight;
	float minBarWidth;
	float xLabelFontSize;
	float yLabelFontSize;
	public boolean showArrow;
	public boolean sameColorLabel;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public static final int PCColorBlue = Color.rgb(0x00, 0x99, 0xcc);
	public static final int PCColorGreen = Color.rgb(0x99, 0xcc, 0x33);
	public static final int PCColorOrange = Color.rgb(0xff, 0x99, 0x33);
	public static final int PCColorRed = Color.rgb(0xff, 0x33, 0x33);
    public static final int PCColorYellow = Color.rgb(0xe9, 0xe9, 0x0a);
	public static final int PCColorDefault = Color.rgb(0x80, 0x80, 0x80);

	/**
	 * Each entry maps KeyTitle to a String and KeyBars to a List of PCBarComponent; onDraw casts
	 * both values without checking them.
	 */
	private ArrayList<Map> components = new ArrayList<Map>();

	public PCBarChart(Context context) {
		super(context);
		initBarChart();
	}

	public PCBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBarChart();
	}

	public PCBarChart(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initBarChart();
	}

	private void initBarChart() {
		showArrow = true;
		sameColorLabel = false;
		paint.setAntiAlias(true);
		marginTop = RI.dip2px(getContext(), 24);
		marginBottom = RI.dip2px(getContext(), 6);
		minBarWidth = RI.dip2px(getContext(), 18);
		xLabelHeight = RI.dip2px(getContext(), 12);
		marginLeft = marginRight = RI.dip2px(getContext(), 10);
		xLabelFontSize = ChartUtil.getFontSize(getContext(), 10);
		yLabelFontSize = ChartUtil.getFontSize(getContext(), 11);
	}

	public void addTitleAndBars(String title, List bars) {
		HashMap<String, Object> dict = new HashMap<String, Object>();
		dict.put(KeyTitle, title);
		dict.put(KeyBars, bars);
		if (components == null)
			components = new ArrayList<Map>();
		components.add(dict);
		invalidate();
	}

	public void clearAllComponents() {
		if (components != null)
			components.clear();
		invalidate();
	}

	/**
	 * Starting at 1 keeps the divisor at least 1, so values of 0.5 and 0.2 still scale against 1.
	 */
	private float getBarChartMaxValue() {
		float max = 1;
		for (Map map : components) {
			List<PCBarComponent> bars = (List) map.get(KeyBars);
			for (PCBarComponent bar : bars) {
				max = Math.max(bar.value, max);
			}
		}
		return max;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int count = components.size();
		if (count <= 0)
			return;

		Rect bounds = new Rect();
		Context ctx = getContext();

		float maxValue = getBarChartMaxValue();
		paint.setTextSize(yLabelFontSize);
		String mvText = String.valueOf((int) maxValue);
		paint.getTextBounds(mvText, 0, mvText.length(), bounds);
		// The left margin widens to fit the integer max label plus 6dp. Because the field is
		// reassigned through Math.max, it only ever grows across redraws.
		marginLeft = Math
				.max(marginLeft, bounds.width() + RI.dip2px(ctx, 6));

		int gridWidth = RI.dip2px(ctx, 1);
		int width = getWidth();
		int height = getHeight();
		int horizonMargin = marginLeft + marginRight;
		int verticMargin = marginTop + marginBottom;
        float valueLabelFont = ChartUtil.getFontSize(ctx, 10);
		float cvsHeight = height - verticMargin - xLabelHeight;
		paint.setStrokeWidth(gridWidth);
		paint.setColor(Color.argb(153, 102, 102, 102));
		int stopX = width - marginRight;
		int stopY = height - marginBottom - (int) xLabelHeight;
		canvas.drawLine(marginLeft, stopY, stopX, stopY, paint);
		canvas.drawLine(marginLeft, marginTop, marginLeft, stopY, paint);

        float compMargin = RI.dip2px(ctx, 10);
        float y = height - marginBottom - xLabelHeight - gridWidth;
        // The left term uses int division, and a 10dp gap comes off each slot. For example, a
        // 300px plot width with 3 groups and a 20px gap gives 100-20 = 80px slots.
        float compWidth = (width - horizonMargin) / count - compMargin;
		for (int i = 0; i < count; i++) {
			Map barDict = components.get(i);
			List<PCBarComponent> barsArray = (List) barDict.get(KeyBars);

			// Slot i starts after i+1 gaps and i earlier slots, then shifts past the axis line.
			float compX = (i + 1) * compMargin + i * compWidth;
			compX = marginLeft + compX + gridWidth;            
			// Bars are thick vertical lines whose stroke width equals the bar width, centered on
			// x. An 80px slot holding 2 bars gives min(minBarWidth, 40).
			float barWidth = Math.min(minBarWidth, compWidth / barsArray.size());
			float allBarWidth = barWidth * barsArray.size();
			paint.setStrokeWidth(barWidth);
			paint.setTextSize(valueLabelFont);
			
			for (int idx=0, bac = barsArray.size(); idx < bac; idx++) {
				PCBarComponent component = barsArray.get(idx);
				float x = compX + barWidth * idx;
                
                // Height is the value's share of maxValue applied to the plot height minus one
                // label height, which leaves room for the value text above the tallest bar. A
                // value of 50 with a max of 100 fills half.
                float perc = (cvsHeight - xLabelHeight) * (component.value / maxValue);
				// A zero value still gets a 1dp stub so the bar stays visible.
				if (perc == 0)
					perc = gridWidth;
				
				paint.setColor(component.color);
				canvas.drawLine(x, y, x, y - perc, paint);
				paint.setColor(Color.BLACK);
				String text = String.valueOf((int) component.value);
				paint.getTextBounds(text, 0, text.length(), bounds);
				int left = (int) x - bounds.width() / 2;
				// The value text is placed above the bar top by its own height plus 2dp, then
				// shifted down by the baseline offset for drawText.
				int top = (int) (y - perc - bounds.height() - gridWidth * 2);
				int baseline = bounds.height() - bounds.bottom;
				canvas.drawText(text, left,top + baseline, paint);
			}

			paint.setColor(Color.BLACK);
			paint.setTextSize(xLabelFontSize);
			String barName = (String) barDict.get(KeyTitle);
			paint.getTextBounds(barName, 0, barName.length(), bounds);
			int baseline = bounds.height() - bounds.bottom;
			float top = y + gridWidth * 6;
			// The title is centered over the bars' total width, measured from compX minus the gap.
			float left = compX - compMargin + (allBarWidth - bounds.width()) / 2;
			canvas.drawText(barName, left, baseline + top, paint);
		}

		paint.setStrokeWidth(1);
		paint.setTextSize(yLabelFontSize);
		// Grid line i sits i/NumGrid of cvsHeight above the baseline.
		float yr = cvsHeight / NumGrid;
		int paddingRight = RI.dip2px(ctx, 3);
		int gridColor = Color.argb(25, 102, 102, 102);
		int textColor = Color.argb(225, 102, 102, 102);
		for (int i = 1; i < NumGrid; i++) {
			paint.setColor(gridColor);
			int yy = (int) (y - i * yr);
			int stopXX = getWidth() - marginRight;
			canvas.drawLine(marginLeft, yy, stopXX, yy, paint);

			paint.setColor(textColor);
			float gValue = i * maxValue / NumGrid;
			if ((int) gValue != 0) {
				String text = String.valueOf((int) gValue);
				paint.getTextBounds(text, 0, text.length(), bounds);
				int ttx = marginLeft - bounds.width() - paddingRight;
				canvas.drawText(text, ttx, yy, paint);
			}
		}
	}

	/**
	 * A single bar. Its color starts as the default gray, and callers can change it through the
	 * public field.
	 */
	public static class PCBarComponent extends PCComponent {
		public PCBarComponent(String title, float value) {
			this.title = title;
			this.value = value;
			this.color = PCColorDefault;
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
