/*
 * Base view for the charts that draws a legend row along the top. For each PCCategory in
 * compArray, left to right, it draws a small colored square followed by the title in black. The
 * subclasses call super.onDraw first, so the legend lies beneath their own drawing.
 * setCategoryArray replaces the list and requests a redraw.
 */
package com.mm999.meiriyifa.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.mm999.meiriyifa.frame.RI;

import java.util.ArrayList;

public class PCCategoryView extends View {
	/**
	 * onDraw iterates this list directly, so it must be set before the view is drawn.
	 */
	public ArrayList<PCCategory> compArray;

	private float marginLeft;
	private float marginTop;
	private float titleFontSize;
	private Paint paint = new Paint();

	public PCCategoryView(Context context) {
		super(context);
		initCategoryView();
	}

	public PCCategoryView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initCategoryView();
	}

	public PCCategoryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initCategoryView();
	}

	private void initCategoryView() {
		paint.setAntiAlias(true);
		setBackgroundColor(Color.TRANSPARENT);
		marginTop = RI.dip2px(getContext(), 5);
		marginLeft = RI.dip2px(getContext(), 20);
		titleFontSize = ChartUtil.getFontSize(getContext(), 10);
		paint.setTextSize(titleFontSize);
	}

	public void setCategoryArray(ArrayList<PCCategory> compArray) {
		this.compArray = compArray;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Context ctx = getContext();
		Rect bounds = new Rect();

		float usedWidth = marginLeft;
		float txtMargin = RI.dip2px(ctx, 3);
		float typeHeight = RI.dip2px(ctx, 10);
		for (PCCategory comp : compArray) {
			paint.getTextBounds(comp.title, 0, comp.title.length(), bounds);
			paint.setColor(comp.color);
			canvas.drawRect(usedWidth, marginTop, usedWidth + typeHeight,
					marginTop + typeHeight, paint);
			usedWidth += typeHeight + txtMargin;

			paint.setColor(Color.BLACK);
			// Vertically centers the title on the square: the text's baseline offset plus half the
			// height the square has left over.
			float tty = marginTop + (bounds.height() - bounds.bottom)
					+ (typeHeight - bounds.height()) / 2;
			canvas.drawText(comp.title, usedWidth, tty, paint);
			// Moves past the title plus a marginLeft gap, ready for the next entry.
			usedWidth += bounds.width() + marginLeft;
		}
	}
}
