/*
 * Shows the training plan as a list of numbered days, with the selected day expanded to show that
 * day's lesson title and thumbnail. Day records come from RecordDB and lesson entries are parsed
 * from plist assets, both on a background thread. The results reach the list through pHandler on
 * the UI thread. mCheckedItem is shared by the adapter, the click handler and onActivityResult: it
 * decides which row is expanded, which lesson TrainActivity opens, and which record a picked photo
 * or diary text is saved to. Broadcasts about changed or cleared records rerun the background
 * load.
 */
package com.mm999.meiriyifa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.Record;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.CustomDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import xmlwise.Plist;

public class TrainListActivity extends HeaderActivty {

	private TrainListAdapter mTrainAdapter;

	private ListView mTrainListView;

	/**
	 * Index of the expanded day row. It is set from mTrainedDay only on the first load, and after
	 * that only by taps.
	 */
	private int mCheckedItem = 0;

	/**
	 * Days already trained, not counting today. With three records where the last is dated today
	 * this is 2, so the first load selects row 2, the third day.
	 */
	private int mTrainedDay = 0;

	private boolean isFirstLoaded = true;

	/**
	 * Lesson maps held by the application. They are parsed from assets only while this shared list
	 * is empty.
	 */
	private ArrayList mTrainList;

	private ArrayList<Record> mRecordList;

	private LayoutInflater mInflater;

	private AgentApplication mApp;

	private Map<String, Object> mPlanInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_list);
		super.initHeaderView();
		super.initShareButton();
		setHeaderTitle(R.string.train_title);
		mApp = (AgentApplication) getApplication();
		mInflater = getLayoutInflater();
		mTrainList = mApp.getTrainList();
		mRecordList = new ArrayList<Record>();
		mPlanInfo = RI.getPlanInfo(this);
		// Without plan info the activity finishes at once, and no list, adapter or receiver is
		// created.
		if (mPlanInfo == null) {
			finish();
		} else {
			mTrainListView = (ListView) findViewById(R.id.train_list_listview);
			mTrainAdapter = new TrainListAdapter();
			mTrainListView.setAdapter(mTrainAdapter);
			reloadTrainedRecordBackgroud();
			IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_RECORD_CHANGED");
			filter.addAction("ACTION_PROFILE_CHANGED");
			filter.addAction("ACTION_CLEAR_RECOR_SUCCESS");
			registerReceiver(mReceiver, filter);
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RI.unregistReceiverSafety(this, mReceiver);
	}

	/**
	 * Called from the loading thread. The append and the refresh are posted so they happen on the
	 * thread that owns the list view. A null list only refreshes the rows, as happens when records
	 * change after lessons are loaded.
	 */
	private void postNotifyDatasetChanged(final ArrayList trains) {
		pHandler.post(new Runnable() {

			@Override
			public void run() {
				if (trains != null) {
					mTrainList.addAll(trains);
				}
				mTrainAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Runs off the UI thread. It counts the latest term's records to find the current day. It then
	 * either parses the lesson assets or, if lessons are already loaded, only requests a refresh.
	 */
	private void reloadTrainedRecord() {

		mRecordList = RecordDB.listLatestTermRecord();
		if (mRecordList.size() > 0) {
			mTrainedDay = mRecordList.size();
			Record rec = mRecordList.get(mTrainedDay - 1);
			// A match means the last record was made today, so that day is not counted as
			// finished.
			boolean isToday = rec.date == RecordDB.getFormatToday();
			mTrainedDay = isToday ? mTrainedDay - 1 : mTrainedDay;
		}
		// Later reloads keep the row the user chose.
		if (isFirstLoaded) {
			mCheckedItem = mTrainedDay;
		}
		isFirstLoaded = false;

		if (mTrainList.isEmpty()) {
			try {
				String[] data = getAssets().list("plan_data");
				// Sorting the names fixes lesson order, because each file's entries are appended
				// after the previous file's.
				Arrays.sort(data);
				for (String name : data) {
					// plan_info.plist is skipped so it is not appended as lessons.
					if (name.equals("plan_info.plist")) {
						continue;
					}
					String path = RI.buildString("plan_data/", name);
					String xmlStr = RI.readAssetStr(this, path);
					final ArrayList trains = (ArrayList) Plist
							.objectFromXml(xmlStr);
					// Each file is posted on its own, so rows gain their details file by file.
					postNotifyDatasetChanged(trains);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {
			postNotifyDatasetChanged(null);
		}
	}

	private void reloadTrainedRecordBackgroud() {
		new Thread() {
			public void run() {
				reloadTrainedRecord();
			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Stores the picked photo on the selected day's record. If no record exists for that
		// index, the exception is only logged.
		if (requestCode == REQUEST_CODE_PHOTO && resultCode == RESULT_OK) {
			try {
				Context ctx = getBaseContext();
				Uri imgUri = checkImagePickerData(data);
				Record rec = mRecordList.get(mCheckedItem);
				RecordDB.updatePicture(ctx, imgUri.toString(), rec.recId);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class TrainListAdapter extends BaseAdapter implements
			View.OnClickListener {

		/**
		 * Format string that takes the 1-based day number.
		 */
		private int titleId = R.string.train_list_item_title;

		/**
		 * The row count comes from the plan, not from mTrainList, so rows can appear before their
		 * lessons are parsed.
		 */
		public int getCount() {
			return RI.getPlanCount();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View v, ViewGroup parent) {
			ViewHolder holder;
			if (v == null) {
				v = mInflater.inflate(R.layout.train_list_item, null);
				holder = new ViewHolder();
				holder.titleView = v.findViewById(R.id.train_list_titleView);
				holder.icon = (ImageView) v.findViewById(R.id.train_list_icon);
				holder.camera = (Button) v.findViewById(R.id.train_list_camera);
				holder.write = (Button) v.findViewById(R.id.train_list_write);
				holder.titleTV = (TextView) v.findViewById(R.id.train_list_title);
				holder.content = (ViewGroup) v.findViewById(R.id.train_list_content);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			// Listeners and position tags are set on every bind, because a recycled row still
			// carries its previous position.
			holder.titleView.setOnClickListener(this);
			holder.camera.setOnClickListener(this);
			holder.write.setOnClickListener(this);

			holder.titleView.setTag(position);
			holder.camera.setTag(position);
			holder.write.setTag(position);

			// Removes the detail child left from an earlier binding of a recycled row.
			holder.content.removeAllViews();

			holder.titleTV.setText(getString(titleId, position + 1));
			if (position != mCheckedItem) {
				holder.icon.setImageResource(R.drawable.timeline_off);
				holder.camera.setBackgroundResource(cameraOffBg);
				holder.write.setBackgroundResource(writeOffBg);
			} else {
				holder.icon.setImageResource(R.drawable.timeline_on);
				holder.camera.setBackgroundResource(cameraOnBg);
				holder.write.setBackgroundResource(writeOnBg);
				// Only rows whose lesson has already been parsed get the detail child.
				if (position < mTrainList.size()) {
					Map<String, Object> aDict = getTrainMap(position);
					View vv = mInflater.inflate(R.layout.train_list_child, null);
					TextView summary = (TextView) vv.findViewById(R.id.train_list_child_summary);
					ImageView image = (ImageView) vv.findViewById(R.id.train_list_child_image);
					View event = vv.findViewById(R.id.train_list_child_event);
					summary.setText(aDict.get("title").toString());
					String thumb = aDict.get("thumb").toString();
					try {
						InputStream in = getAssets().open(assetPath + thumb);
						image.setImageDrawable(Drawable.createFromStream(in, null));
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					event.setOnClickListener(this);
					event.setTag(position);
					summary.setOnClickListener(this);
					summary.setTag(position);
					holder.content.addView(vv);
				}
			}

			return v;
		}

		/**
		 * Lesson detail views open TrainActivity. Any other view in an unselected row selects that
		 * row. Camera or write in the selected row act on that day's record.
		 */
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				int index = (Integer) tag;
				if (v.getId() == R.id.train_list_child_event
						|| v.getId() == R.id.train_list_child_summary) {
					// The selected lesson map is serialized back to plist XML and sent together
					// with the plan id.
					String plist = Plist.toPlist(getTrainMap(mCheckedItem));
					Intent intent = new Intent(getBaseContext(),
							TrainActivity.class);
					intent.putExtra("EXTRA_TRAIN_PLIST", plist);
					intent.putExtra("EXTRA_TRAIN_TYPE",
							(Integer) mPlanInfo.get("id"));
					startActivity(intent);
				} else if (index != mCheckedItem) {
					mCheckedItem = index;
					mTrainAdapter.notifyDataSetChanged();
				} else {
					// Camera and diary need a record for the selected day
					if ((v.getId() == R.id.train_list_camera || v.getId() == R.id.train_list_write)
							&& mCheckedItem >= mRecordList.size()) {
						RI.alert(getBaseContext(), "练习了才会有成果哦");
					} else {
						if (v.getId() == R.id.train_list_write) {
							LayoutInflater li = TrainListActivity.this
									.getLayoutInflater();
							final Record rec = mRecordList.get(mCheckedItem);
							View vv = li.inflate(R.layout.write_diary, null);
							final EditText et = (EditText) vv
									.findViewById(R.id.write_diary_text);
							et.setText(rec.content);
							CustomDialog dialog = new CustomDialog(
									TrainListActivity.this);
							dialog.setTitle("记录练习心得");
							dialog.setCancelable(true);
							dialog.setNegativeButton(R.string.cancel, null);
							dialog.setPositiveButton(R.string.ok,
									new View.OnClickListener() {
										public void onClick(View v) {
											Context ctx = getBaseContext();
											String text = et.getText()
													.toString();
											if (RecordDB.updateContent(ctx,
													text, rec.recId)) {
												// The cached record text changes only when the
												// database update reports success, so reopening the
												// dialog shows the saved text.
												rec.content = text;
											}
										}
									});
							dialog.setCustomView(vv).show();
						} else if (v.getId() == R.id.train_list_camera) {
							// The chosen picture comes back through onActivityResult.
							showPickerImageDialog();
						}
					}
				}
			}
		}

		private Map getTrainMap(int index) {
			return (Map) mTrainList.get(index);
		}

		private int cameraOnBg = R.drawable.button_camera_on_bg;
		private int cameraOffBg = R.drawable.button_camera_off_bg;
		private int writeOnBg = R.drawable.button_write_on_bg;
		private int writeOffBg = R.drawable.button_write_off_bg;

		private class ViewHolder {
			View titleView;
			ImageView icon;
			Button camera;
			Button write;
			TextView titleTV;
			ViewGroup content;
		}

		private String assetPath = "plan_image/";
	}

	/**
	 * Changed or cleared records rerun the background load. The user's selected row is kept.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_RECORD_CHANGED".equals(action)
					|| "ACTION_CLEAR_RECOR_SUCCESS".equals(action)) {
				reloadTrainedRecordBackgroud();
			}
		}
	};
}
