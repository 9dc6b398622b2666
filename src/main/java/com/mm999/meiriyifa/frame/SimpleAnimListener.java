/*
 * Implements all three AnimationListener callbacks as no-ops so subclasses override only what they
 * need, and keeps the constructor's view in mAnimView for them to act on.
 */
package com.mm999.meiriyifa.frame;

import android.view.View;
import android.view.animation.Animation;

/**
 * An AnimationListener that does nothing, keeping the animated view for subclasses.
 */
public class SimpleAnimListener implements Animation.AnimationListener {
	protected View mAnimView;

	public SimpleAnimListener(View v) {
		mAnimView = v;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
