/*
 * Inflates one child per adapter item and keeps only mCurrentPage visible, with the rest GONE. A
 * horizontal drag past the touch slop is taken from the children and, on release, moves one page.
 * showPage clamps the page and updates the attached FlowIndicator.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.FrameLayout;

/**
 * Shows one page per adapter item, one at a time; a swipe left shows the next page, a swipe
 * right the previous one.
 */
public class FlowView extends FrameLayout {
	private Adapter mAdapter;
	private FlowIndicator mIndicator;
	private int mCurrentPage;
	private float mDownX;
	private final int mTouchSlop;

	public FlowView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(Adapter adapter) {
		mAdapter = adapter;
		reloadFlowAdapter();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		showPage(mCurrentPage);
	}

	/** Reads the pages again from the adapter; nothing happens before an adapter is set. */
	public void reloadFlowAdapter() {
		if (mAdapter == null) {
			return;
		}
		removeAllViews();
		for (int i = 0; i < mAdapter.getCount(); i++) {
			addView(mAdapter.getView(i, null, this));
		}
		showPage(mCurrentPage);
	}

	/** Binds every page again, e.g. after a picture changed. */
	public void reloadAllAdapterView() {
		// Passes the existing children as convertView so the adapter rebinds them in place without
		// adding views.
		for (int i = 0; mAdapter != null && i < getChildCount(); i++) {
			mAdapter.getView(i, getChildAt(i), this);
		}
	}

	private void showPage(int page) {
		// Clamps into range: with no children the result is 0, and a swipe past the last page
		// stays on the last page.
		mCurrentPage = Math.max(0, Math.min(page, getChildCount() - 1));
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(i == mCurrentPage ? VISIBLE : GONE);
		}
		if (mIndicator != null) {
			mIndicator.setPages(getChildCount(), mCurrentPage);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		}
		// Taps on children still reach them; only a move beyond the slop is taken over.
		return ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
		} else if (ev.getAction() == MotionEvent.ACTION_UP) {
			float dx = ev.getX() - mDownX;
			if (Math.abs(dx) > mTouchSlop) {
				// A negative dx means the finger moved left, which shows the next page.
				showPage(mCurrentPage + (dx < 0 ? 1 : -1));
			}
		}
		// Returning true keeps the ACTION_UP coming to this view once the gesture has started
		// here.
		return true;
	}
}
