/*
 * Draws mCount dots centred across the view, colouring the one at mCurrent white and the rest
 * gray. FlowView calls setPages whenever its page changes.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per FlowView page, the shown page's dot filled white.
 */
public class FlowIndicator extends View {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mCount;
	private int mCurrent;

	public FlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPages(int count, int current) {
		mCount = count;
		mCurrent = current;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float step = radius * 4;
		// The radius is a quarter of the height, and the spacing equals the height. Example: 200
		// wide, 20 high, 3 dots gives radius 5, step 20 and x 80, so the centres are at 80, 100
		// and 120.
		float x = (getWidth() - step * (mCount - 1)) / 2;
		for (int i = 0; i < mCount; i++) {
			mPaint.setColor(i == mCurrent ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x + i * step, getHeight() / 2f, radius, mPaint);
		}
	}
}
