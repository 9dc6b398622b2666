/*
 * Draws a header view over the top of the list for the group of the first visible row. The header
 * is not a child: onMeasure measures it, configureHeaderView lays it out after every layout and
 * scroll, and dispatchDraw paints it after the rows so it covers them. The adapter must implement
 * PinnedExpandableListViewAdapter, which decides the header's state and fills it in.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.mm999.meiriyifa.R;

/**
 * An ExpandableListView that keeps the current group's header (layout infolist_group) pinned at
 * its top, pushed up by the next group's header.
 */
public class PinnedExpandableListView extends ExpandableListView implements AbsListView.OnScrollListener {
	private View mHeaderView;
	private boolean mHeaderVisible;

	public PinnedExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setPinnedHeaderView() {
		// Until this is called, mHeaderView is null and nothing is pinned.
		mHeaderView = LayoutInflater.from(getContext()).inflate(R.layout.infolist_group, this, false);
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		if (mHeaderView != null) {
			measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		configureHeaderView(getFirstVisiblePosition());
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mHeaderVisible) {
			drawChild(canvas, mHeaderView, getDrawingTime());
		}
	}

	private void configureHeaderView(int position) {
		mHeaderVisible = false;
		long packed = getExpandableListPosition(position);
		int group = getPackedPositionGroup(packed);
		int child = getPackedPositionChild(packed);
		// A negative group means the position maps to no group, as with list headers or footers.
		if (mHeaderView == null || getExpandableListAdapter() == null || group < 0 || getChildCount() == 0) {
			return;
		}
		PinnedExpandableListViewAdapter adapter = (PinnedExpandableListViewAdapter) getExpandableListAdapter();
		int state = adapter.getPinnedHeaderState(group, child);
		if (state == 0) {
			return;
		}
		int height = mHeaderView.getMeasuredHeight();
		int top = 0;
		if (state == 2) {
			// Slides the header up as the next group's row rises. Example: height 40 with the
			// first row's bottom at 25 gives top -15, while a bottom at 60 keeps top at 0.
			top = Math.min(0, getChildAt(0).getBottom() - height);
		}
		// The alpha passed is always full.
		adapter.configurePinnedHeader(mHeaderView, group, child, 255);
		mHeaderView.layout(0, top, mHeaderView.getMeasuredWidth(), top + height);
		mHeaderVisible = true;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		configureHeaderView(firstVisibleItem);
		// Redraws so dispatchDraw paints the header at its new place.
		invalidate();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** States: 0 hidden, 1 shown, 2 pushed up by the next group. */
	public interface PinnedExpandableListViewAdapter {
		int getPinnedHeaderState(int groupPosition, int childPosition);

		void configurePinnedHeader(View header, int groupPosition, int childPosition, int alpha);
	}
}
