/*
 * Word cloud view that lays out tags at random positions and sizes and reports taps on them.
 * setTags shuffles the list and starts a background thread that runs initTags, which places each
 * tag within the measured size and records a TagBean per placed tag. When placement ends it sets
 * isTagsInitEnded and calls postInvalidate; onDraw then draws every bean and onTouchEvent
 * hit-tests the same beans. Tags that do not fit vertically are left out.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.mm999.meiriyifa.frame.RI;

import java.util.ArrayList;
import java.util.Collections;

public class TagsCloudView extends View implements View.OnClickListener{

	private onTagClickedListener mListener;
	
	private ArrayList<String> mTags = new ArrayList<String>();
	private ArrayList<TagBean> mTagButtons = new ArrayList<TagBean>();
	
	/**
	 * One past the 1-based count of tags handled by the last pass; zero until a pass completes,
	 * after which initTags returns at its guard.
	 */
	private int scrollLastUsed = 0;
	private int downX = 0;
	private int downY = 0;
	
	/**
	 * Flags shared between the UI thread and placement threads; isTagsInitEnded gates drawing.
	 */
	private boolean isTagsIniting = false;
	private boolean isTagsInitEnded = false;
	
	/**
	 * SP (integer)
	 */
	private int mUnit = TypedValue.COMPLEX_UNIT_SP;
	private DisplayMetrics dm = null;
	
	
	public TagsCloudView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public TagsCloudView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TagsCloudView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Nothing is drawn without tags. Drawing waits until initTags has finished; until then it
		// starts a background layout pass.
		if (mTags == null || mTags.isEmpty()) {
			return;
		}
		
		if (!isTagsInitEnded) {
			initTagsInBackground();
		}else{
			if (dm == null) {
				dm = getResources().getDisplayMetrics();
			}
			
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			
			for (TagBean tb : mTagButtons) {
				if (tb == null) {
					continue;
				}
				// Font sizes are stored in sp and converted to pixels with the display metrics
				// here.
				paint.setTextSize(TypedValue.applyDimension(mUnit, tb.fontSize, dm));

				// The baseline offset is measured once per tag and cached; -1 marks it unmeasured.
				if (tb.baseline == -1) {
					Rect bounds = new Rect();
					paint.getTextBounds(tb.tag, 0, tb.tag.length(), bounds);
					tb.baseline = (bounds.height() - bounds.bottom);
				}
				
				int textY = tb.rect.top + tb.baseline;
				canvas.drawText(tb.tag, tb.rect.left, textY, paint);
			}
			
		}
		
		
		
	}
	
	private void initTagsInBackground(){
		
		new Thread(){
			@Override
			public void run() {
				if (!isTagsIniting) {
					
					isTagsIniting = true;
					
					initTags();
					
					isTagsIniting = false;
				}
			}
		}.start();
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		if (mListener == null || !isShown()) {
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			
			downX = (int) event.getX();
			downY = (int) event.getY();
			break;
		case MotionEvent.ACTION_UP:
			
			int upX = (int) event.getX();
			int upY = (int) event.getY();
			
			for (TagBean tb : mTagButtons) {
				
				boolean isPressed = tb.rect.contains(upX, upY);
				
				// A tap counts only if down and up both land in the same tag's rectangle; the
				// first match in placement order wins.
				if (isPressed && tb.rect.contains(downX, downY)) {
					
					mListener.onTagClicked(tb.tag);
					return true;
				}
			}
			
			break;
			
			
		}
		
		// Returns true without a hit too, so the view keeps receiving the gesture after
		// ACTION_DOWN.
		return true;
	}
	
	public void setOnTagClickedListener(onTagClickedListener listener){
		mListener = listener;
	}


	public void setTags(ArrayList<String> tags){
		if (tags == null || tags.isEmpty()) {
			return;
		}
		
		// Shuffles the caller's list in place and keeps that same list, so placement order is
		// random.
		Collections.shuffle(tags);
		
		mTags = tags;
		
		initTagsInBackground();
	}
	
	/**
	 * Runs on a background thread and reads the measured size. Passes run one at a time; once a
	 * pass completes, scrollLastUsed is positive, so later calls return without placing tags again.
	 */
	public synchronized void initTags(){
		
		// A 20px margin comes off each dimension; a view under 40px in either direction gets no
		// tags.
		int measuredWidth = getMeasuredWidth() - 20;
		int measuredHeight = getMeasuredHeight() - 20;
		
		if (measuredWidth < 20 || measuredHeight < 20 || mTags.size() < 1 || scrollLastUsed > 0) {
			return;
		}
		
		mTagButtons.clear();
		
		Rect bounds = new Rect();
		Paint paint = new Paint();

		// Row step used when a tag collides at the right limit; e.g. a usable height of 460 with
		// 10 tags gives 46 + 1 = 47px.
		int avg_margin_y = measuredHeight / mTags.size() + 1;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int unit = TypedValue.COMPLEX_UNIT_SP;

		int maxY = 0;
		int tag_count = 1;
		for (String theTitle : mTags) {
			
			// On a first pass scrollLastUsed is zero, so no tags are skipped.
			if (tag_count <= scrollLastUsed) {
				tag_count++;
				continue;
			}
			
			// Each tag starts at a random x in the left quarter and y of 10, with a random size
			// from 15 to 40 sp.
			int x = RI.randomValueBetween(5, measuredWidth / 4);
			int y = 10;
			int fontSize = RI.randomValueBetween(15, 40);
			
			paint.setTextSize(TypedValue.applyDimension(unit, fontSize, dm));
			paint.getTextBounds(theTitle, 0, theTitle.length(), bounds);
			
			// Shrinks the font 1sp at a time until the text fits between x and the right margin.
			while(bounds.width() > measuredWidth - x - 10){
				paint.setTextSize(TypedValue.applyDimension(unit, --fontSize, dm));
				paint.getTextBounds(theTitle, 0, theTitle.length(), bounds);
			}
			
			Rect compareRect = new Rect(x, y, bounds.width() + x + 10, bounds.height() + y + 10);
			// While the padded box overlaps a placed tag, a tag that reaches the right limit gets
			// a new random x, moved left in 6px steps until it fits, and drops one row; otherwise
			// it shifts 15px right.
			while (rectIntersects(compareRect)) {
				
				if (bounds.width() >= measuredWidth - x - 10) {
					//x changed
					for (x = RI.randomValueBetween(10, measuredWidth / 4); bounds.width() > measuredWidth - x - 10; x -= 6) {
					}
					//y changed
					y += avg_margin_y;
					
				}else{
					//only x changed
					x += 15;
				}
				
				compareRect = new Rect(x, y, bounds.width() + x + 10, bounds.height() + y + 10);
			}
		
			// The first tag that would run past the bottom ends the pass, so it and every later
			// tag are dropped.
			if (bounds.height() + y > measuredHeight) {
				break;
			}
			
			// The stored hit and draw box is inset 5px at top and left and leaves out the 10px
			// padding used for collision tests.
			Rect rect = new Rect(x+5, y+5, bounds.width() + x, bounds.height() + y);
			makeButton(theTitle, fontSize, rect, tag_count);
			
			if (bounds.height() + y > maxY) {
				maxY = bounds.height() + y;
			}
			

			tag_count++;
		}
		
		// Recording the count makes later calls return at the guard above; postInvalidate is used
		// because this runs off the UI thread.
		scrollLastUsed = tag_count;
		isTagsInitEnded = true;
		
		postInvalidate();
	}
	
	
	private TagBean makeButton(String theTitle, int fontSize, Rect rect, int index){
		TagBean tb = new TagBean();
		tb.index = index;
		tb.rect = rect;
		tb.tag = theTitle;
		tb.fontSize = fontSize;
		
		mTagButtons.add(tb);
		
		return tb;
	}
	
	private boolean rectIntersects(Rect theRect){
		int t = 0;
		Rect testRect;
		for (TagBean tb : mTagButtons) {
			t++;
			
			// Skips beans whose position is below scrollLastUsed - 10; during a first pass
			// scrollLastUsed is still zero, so every bean is checked.
			if (t < scrollLastUsed - 10 ) {
				continue;
			}
			// Rect.intersect overwrites its receiver with the overlap, so it runs on a copy to
			// keep the stored rect unchanged.
			testRect = new Rect(tb.rect);
			if (testRect.intersect(theRect)) {
				return true;
			}
		}
		
		return false;
	}
	

	@Override
	public void onClick(View v) {
		
	}
	
	/**
	 * Callback that receives the text of the tapped tag.
	 */
	public interface onTagClickedListener{
		public void onTagClicked(String theTag);
	}
	
	private class TagBean{
		public String tag;
		public int index;
		public int fontSize;
		public Rect rect;
		public int baseline = -1;
	}

}
