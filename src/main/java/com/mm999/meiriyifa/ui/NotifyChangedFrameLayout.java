/*
 * Forwards each size change to an optional listener, reusing NotifyChangedScrollView's listener
 * interface and passing itself as the view.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that tells its listener when its size changes.
 */
public class NotifyChangedFrameLayout extends FrameLayout {
	private NotifyChangedScrollView.onSizeChangedListener mListener;

	public NotifyChangedFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(NotifyChangedScrollView.onSizeChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The super call comes first, so getWidth and getHeight already hold the new size when the
		// listener runs.
		super.onSizeChanged(w, h, oldw, oldh);
		if (mListener != null) {
			mListener.onSizeChanged(this, w, h, oldw, oldh);
		}
	}
}
