/*
 * Shows one practice lesson parsed from the plist XML in EXTRA_TRAIN_PLIST and counts down its
 * time. mStartTime is taken once in onCreate. The mTick runnable reposts itself on pHandler every
 * second until the remaining time reaches zero, and onDestroy removes it. The header button stores
 * the elapsed seconds with the lesson type in RecordDB, broadcasts ACTION_RECORD_CHANGED and
 * closes the screen.
 */
package com.mm999.meiriyifa;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mm999.meiriyifa.frame.RI;

import java.io.InputStream;
import java.util.Map;

import xmlwise.Plist;

/**
 * One day's practice: the lesson's title, picture and text, and a countdown of its time. "完成"
 * records the seconds practised since the screen opened.
 */
public class TrainActivity extends HeaderActivty {
	private int mType;
	private int mTotalSeconds;
	private long mStartTime;
	private TextView mRemainTV;
	private ProgressBar mProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		super.initHeaderView();
		setHeaderTitle(R.string.train_title);
		showRightButtonZone(true);
		header_right_button.setText(R.string.wancheng);

		mType = getIntent().getIntExtra("EXTRA_TRAIN_TYPE", 1);
		Map<String, Object> train;
		try {
			train = (Map<String, Object>) Plist.objectFromXml(getIntent().getStringExtra("EXTRA_TRAIN_PLIST"));
		} catch (Exception e) {
			e.printStackTrace();
			// Without a parsed lesson there is nothing to show, so the screen closes.
			finish();
			return;
		}
		((TextView) findViewById(R.id.train_title)).setText(String.valueOf(train.get("title")));
		((TextView) findViewById(R.id.train_content)).setText(String.valueOf(train.get("content")));
		try {
			InputStream in = getAssets().open(RI.buildString("plan_image/", train.get("thumb")));
			((ImageView) findViewById(R.id.train_images)).setImageDrawable(Drawable.createFromStream(in, null));
			in.close();
		} catch (Exception e) {
			// A missing or unreadable thumb only leaves the image empty; the rest of the lesson
			// still shows.
			e.printStackTrace();
		}
		// A time that is not an Integer counts as 0, so the countdown shows 00:00 and no tick is
		// reposted.
		mTotalSeconds = train.get("time") instanceof Integer ? (Integer) train.get("time") : 0;
		mRemainTV = (TextView) findViewById(R.id.train_remain_time);
		mProgress = (ProgressBar) findViewById(R.id.train_progress);
		mProgress.setMax(mTotalSeconds);
		// elapsedRealtime keeps counting across wall-clock changes, so those changes don't skew
		// the practised time.
		mStartTime = SystemClock.elapsedRealtime();
		mTick.run();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		pHandler.removeCallbacks(mTick);
	}

	private int getPractisedSeconds() {
		return (int) ((SystemClock.elapsedRealtime() - mStartTime) / 1000);
	}

	private Runnable mTick = new Runnable() {
		public void run() {
			// Example: 90 total seconds with 25 practised gives remain 65, shown as 01:05 with
			// progress 25.
			int remain = Math.max(0, mTotalSeconds - getPractisedSeconds());
			mRemainTV.setText(RI.buildString(RI.newNumber(remain / 60), ":", RI.newNumber(remain % 60)));
			mProgress.setProgress(mTotalSeconds - remain);
			if (remain > 0) {
				pHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v == header_right_button) {
			// The practised seconds are not capped at the lesson time, so time spent after zero is
			// recorded too.
			RecordDB.insertRecord(getPractisedSeconds(), mType);
			RI.sendMyBroadcast(this, "ACTION_RECORD_CHANGED");
			finish();
		} else {
			super.onClick(v);
		}
	}
}
