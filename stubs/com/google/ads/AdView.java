/*
 * Stand-in for the ad network's banner view: the ad service can't be had here, so it is a plain
 * view that shows no ad and takes no height.
 */
package com.google.ads;

import android.app.Activity;
import android.view.View;

public class AdView extends View {
	public AdView(Activity activity, AdSize size, String publisherId) {
		super(activity);
	}

	/**
	 * Does nothing here, where the library's loadAd fetches an ad and shows it.
	 */
	public void loadAd(AdRequest request) {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
	}
}
