/*
 * Forwards each size change of this HorizontalScrollView to an optional listener, and declares the
 * listener interface that NotifyChangedFrameLayout shares.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that tells its listener when its size changes.
 */
public class NotifyChangedScrollView extends HorizontalScrollView {
	private onSizeChangedListener mListener;

	public NotifyChangedScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(onSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// With no listener set the change is simply ignored. The callback gets the new and the old
		// width and height.
		if (mListener != null) {
			mListener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}

	public interface onSizeChangedListener {
		void onSizeChanged(View v, int w, int h, int oldw, int oldh);
	}
}
