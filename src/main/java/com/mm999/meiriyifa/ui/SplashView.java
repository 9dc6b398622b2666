/*
 * Splash image that slides itself off to the left and then hides. A delayed runnable starts the
 * slide 2.5 seconds after construction; a touch cancels that timer and lets the user drag the
 * image left, and on release it either finishes the slide or springs back and re-arms the timer.
 * Only slide-out animations register the listener, so onAnimationEnd, which sets the view GONE,
 * runs after the image has left the screen.
 */
package com.mm999.meiriyifa.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class SplashView extends ImageView implements Animation.AnimationListener{

	private float mDownX;
	private float mDownY;
	/**
	 * Current horizontal offset of the dragged image, zero or negative, used as the start of the
	 * next animation.
	 */
	private float mTransitX;
	private float mTransitY;
	
	/**
	 * Set once a slide-out starts; from then on touches are ignored and the timer is not re-armed.
	 */
	private boolean isSplashComplete = false;
	
	private TranslateAnimation mTransitAnim;
	
	
	public SplashView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSplashView();
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSplashView();
	}

	public SplashView(Context context) {
		super(context);
		initSplashView();
	}
	
	private void initSplashView(){
		
		postDelayed(mRunnable, 2500L);
		
	}
	
	
	private Runnable mRunnable = new Runnable() {

		@Override
		public void run() {
			isSplashComplete = true;
			
			// Duration is 1.5 ms per pixel of width; a 720px view slides out over 1080 ms.
			mTransitAnim = new TranslateAnimation(0, -getWidth(), 0, 0);
			mTransitAnim.setDuration((int) (getWidth() * 1.5));
			mTransitAnim.setAnimationListener(SplashView.this);
			startAnimation(mTransitAnim);
		}
	};
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isShown() || isSplashComplete) {
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Cancels the pending auto-slide so it cannot start mid-drag.
			removeCallbacks(mRunnable);
			mDownX = event.getX();
			mDownY = event.getY();
			mTransitX = 0;
			
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			// Past one third of the width the slide completes, with the remaining distance in
			// pixels as the duration in ms; e.g. width 720 and offset -300: 300 > 240, so 420 ms.
			if (Math.abs((int)mTransitX) > getWidth() / 3) {
				
				isSplashComplete = true;
				int targetX = -getWidth();
				
				mTransitAnim = new TranslateAnimation(mTransitX, targetX, 0, 0);
				mTransitAnim.setDuration(-targetX - Math.abs((int)mTransitX));
				mTransitAnim.setAnimationListener(this);
				startAnimation(mTransitAnim);
				
			}else{
				// Below the threshold the image springs back in |offset| ms with no listener, so
				// it stays visible, and the 2.5 s timer starts again.
				postDelayed(mRunnable, 2500L);
				
				mTransitAnim = new TranslateAnimation(mTransitX, 0, 0, 0);
				mTransitAnim.setDuration(Math.abs((int)mTransitX));
				startAnimation(mTransitAnim);
			}

			break;
		case MotionEvent.ACTION_MOVE:
			// Only leftward drags move the image; fill-after holds it at the new offset between
			// move events.
			if (!(event.getX() > mDownX)) {
				
				float targetX = event.getX() - mDownX;
				
				mTransitAnim = new TranslateAnimation(mTransitX, targetX, 0, 0);
				mTransitAnim.setFillAfter(true);
				startAnimation(mTransitAnim);
				
				mTransitX = targetX;
			}
			
			break;
		}
		
		return true;
	}

	@Override
	public void onAnimationStart(Animation animation) {}

	@Override
	public void onAnimationEnd(Animation animation) {
		setVisibility(GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}
}
