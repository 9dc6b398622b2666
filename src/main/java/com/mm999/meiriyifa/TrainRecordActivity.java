/*
 * Shows training results in three panels switched by radio buttons: a per-day record list, a plot
 * view, and a grid of all record pictures. Records and picture URIs are read from RecordDB on a
 * background thread. In a posted runnable they replace the lists the adapters read. The share
 * button captures the whole layout as an image and passes it to sendWeibo with a timestamped
 * message. Record broadcasts reload the lists and the plot.
 */
package com.mm999.meiriyifa;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.Record;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.RecordPlotView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class TrainRecordActivity extends HeaderActivty implements
		CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {

	private LayoutInflater mInflater;

	RadioGroup mRadioGroup;

	RecordPlotView mPlotView;

	ListView mListView;

	GridView mPicsGridView;

	private PictureGridAdapter mPictureAdapter;

	private RecordListAdapter mRecordAdapter;

	/**
	 * Picture URI strings, one per grid cell.
	 */
	private ArrayList<String> mPictuesList;

	/**
	 * The latest term's records, indexed by day. Days at or past its size have no record.
	 */
	private ArrayList<Record> mTrainRecordList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_record);
		super.initHeaderView();
		super.initShareButton();
		mInflater = LayoutInflater.from(this);
		mPictuesList = new ArrayList<String>();
		mTrainRecordList = new ArrayList<Record>();

		mRecordAdapter = new RecordListAdapter();
		mPictureAdapter = new PictureGridAdapter();

		// The activity handles this click itself. Other ids go on to the base onClick.
		findViewById(R.id.record_share_page).setOnClickListener(this);

		mListView = (ListView) findViewById(R.id.record_listview);
		mPlotView = (RecordPlotView) findViewById(R.id.record_plotview);
		mPicsGridView = (GridView) findViewById(R.id.record_picwall_gridview);
		mPicsGridView.setOnItemClickListener(this);
		mPicsGridView.setAdapter(mPictureAdapter);
		mListView.setAdapter(mRecordAdapter);
		loadRecordData();

		mRadioGroup = (RadioGroup) findViewById(R.id.record_radios);
		// Every child of the group is cast to RadioButton, so the group must hold only radio
		// buttons.
		for (int i = mRadioGroup.getChildCount() - 1; i > -1; i--) {
			((RadioButton) mRadioGroup.getChildAt(i))
					.setOnCheckedChangeListener(this);
		}
		// Checking the first button fires onCheckedChanged, which sets the starting visibility of
		// the three panels. For that to happen, the listeners must be attached before this call.
		mRadioGroup.check(R.id.record_radio_xiaoguo);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_RECORD_CHANGED");
		filter.addAction("ACTION_CLEAR_RECOR_SUCCESS");
		registerReceiver(mReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		RI.unregistReceiverSafety(this, mReceiver);
	}

	/**
	 * Both queries run off the UI thread. The lists are replaced whole inside the posted runnable,
	 * so the adapters only see them change on the UI thread.
	 */
	private void loadRecordData() {
		new Thread() {
			public void run() {
				final ArrayList<Record> recList = RecordDB
						.listLatestTermRecord();
				final ArrayList<String> picList = RecordDB
						.listAllRecordPictures();
				pHandler.post(new Runnable() {
					public void run() {
						mPictuesList = picList;
						mTrainRecordList = recList;
						mRecordAdapter.notifyDataSetChanged();
						mPictureAdapter.notifyDataSetChanged();
					}
				});
			}
		}.start();
	}

	public void onClick(View v) {

		if (v.getId() == R.id.record_share_page) {
			View view = findViewById(R.id.train_record_layout);
			// The layout's drawing cache is the bitmap that gets saved. An empty saved path is
			// reported through onError.
			view.setDrawingCacheEnabled(true);
			view.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
			String imgPath = RI.saveSharedImage(view.getDrawingCache());
			if (TextUtils.isEmpty(imgPath)) {
				onError(null);
			} else {
				// A month-day hour:minute timestamp is inserted into the share message.
				SimpleDateFormat sdf = new SimpleDateFormat("MM-dd HH:mm");
				String dtStr = sdf.format(System.currentTimeMillis());
				sendWeibo(getString(R.string.share_report_msg, dtStr), imgPath);
			}
		} else {
			super.onClick(v);
		}

	}

	/**
	 * Only the newly checked button acts, and the unchecked button's call is ignored. Each branch
	 * leaves exactly one of the three panels visible.
	 */
	public void onCheckedChanged(CompoundButton v, boolean isChecked) {
		if (isChecked) {
			View xgView = findViewById(R.id.record_xiaoguo);
			if (v.getId() == R.id.record_radio_xiaoguo) {
				xgView.setVisibility(View.VISIBLE);
				mPlotView.setVisibility(View.GONE);
				mPicsGridView.setVisibility(View.GONE);
			} else if (v.getId() == R.id.record_radio_baobiao) {
				xgView.setVisibility(View.GONE);
				mPlotView.setVisibility(View.VISIBLE);
				mPicsGridView.setVisibility(View.GONE);
			} else if (v.getId() == R.id.record_radio_pictures) {
				xgView.setVisibility(View.GONE);
				mPlotView.setVisibility(View.GONE);
				mPicsGridView.setVisibility(View.VISIBLE);
			}
		}
	}

	

	private class RecordListAdapter extends BaseAdapter implements
			View.OnClickListener {

		/**
		 * The row count is fixed when the adapter is built, from the plan count.
		 */
		private int countOfPlans = 0;

		/**
		 * 110 dp converted to pixels, used for both the width and height of the record thumbnail.
		 */
		private int imageSize = 0;

		private ContentResolver res = null;

		public RecordListAdapter() {
			res = getContentResolver();
			countOfPlans = RI.getPlanCount();
			imageSize = RI.dip2px(getBaseContext(), 110);
		}

		public int getCount() {
			return countOfPlans;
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
				holder = new ViewHolder();
				v = mInflater.inflate(R.layout.train_list_item, null);
				holder.titleView = v.findViewById(R.id.train_list_titleView);
				holder.icon = (ImageView) v.findViewById(R.id.train_list_icon);
				// The shared row layout's camera and write buttons are hidden, because this list
				// only displays records.
				v.findViewById(R.id.train_list_camera)
						.setVisibility(View.GONE);
				v.findViewById(R.id.train_list_write).setVisibility(View.GONE);
				holder.titleTV = (TextView) v.findViewById(R.id.train_list_title);
				holder.content = (ViewGroup) v.findViewById(R.id.train_list_content);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			holder.titleView.setOnClickListener(this);

			holder.titleView.setTag(position);

			holder.content.removeAllViews();

			holder.titleTV.setText(getString(titleId, position + 1));
			if (position != mCheckedItem) {
				holder.icon.setImageResource(R.drawable.timeline_off);
			} else {
				holder.icon.setImageResource(R.drawable.timeline_on);
				View vv = mInflater.inflate(R.layout.train_list_child, null);
				TextView summary = (TextView) vv
						.findViewById(R.id.train_list_child_summary);
				ImageView image = (ImageView) vv
						.findViewById(R.id.train_list_child_image);
				image.setBackgroundResource(R.drawable.train_list_childbg);
				image.getLayoutParams().width = imageSize;
				image.getLayoutParams().height = imageSize;
				// Summary and image are cleared before filling, so a selected day without a record
				// shows blank.
				summary.setText("");
				image.setImageDrawable(null);
				holder.content.addView(vv);
				image.setScaleType(ImageView.ScaleType.FIT_XY);
				if (position < mTrainRecordList.size()) {
					Record bean = mTrainRecordList.get(position);
					summary.setText(bean.content);
					// A missing or unreadable picture leaves the image empty, and the exception is
					// dropped.
					try {
						Uri uri = Uri.parse(bean.picture);
						Bitmap bm = RI.getBitmapFromUri(res, uri, 0, 0);
						image.setImageBitmap(bm);
					} catch (Exception e) {
					}
				}
			}

			return v;
		}

		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				int index = (Integer) tag;
				if (index != mCheckedItem) {
					mCheckedItem = index;
					mRecordAdapter.notifyDataSetChanged();
				}
			}
		}

		/**
		 * Selected row kept inside this adapter, separate from the one in TrainListActivity.
		 */
		private int mCheckedItem = 0;
		private int titleId = R.string.train_list_item_title;

		private class ViewHolder {
			View titleView;
			ImageView icon;
			TextView titleTV;
			ViewGroup content;
		}

	}

	private class PictureGridAdapter extends BaseAdapter {

		public int getCount() {
			return mPictuesList.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Subtracts three 5 dp borders from the grid width. Each cell is a quarter of the rest
			// wide and a third of it tall. For a 1000 px grid where 5 dp is 10 px: pWidth is 970,
			// and each cell is 242 by 323 px.
			int pWidth = parent.getWidth()
					- RI.dip2px(getBaseContext(), BORDER_SIZE) * 3;
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(pWidth / 4, pWidth / 3);
			if (convertView == null) {
				convertView = new ImageView(getBaseContext());
				convertView.setLayoutParams(params);
			}
			// Applied again to recycled cells, since the grid width may have changed.
			convertView.setLayoutParams(params);
			ContentResolver res = getContentResolver();
			Uri uri = Uri.parse(mPictuesList.get(position));
			try {
				// Passes 250 by 250 to getBitmapFromUri, where the record list passes 0 and 0.
				Bitmap bm = RI.getBitmapFromUri(res, uri, 250, 250);
				((ImageView) convertView).setBackgroundDrawable(new BitmapDrawable(
						bm));
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

	}

	private static final int BORDER_SIZE = 5;

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ACTION_RECORD_CHANGED".equals(action)
					|| "ACTION_CLEAR_RECOR_SUCCESS".equals(action)) {
				// The plot view keeps its own data, so it is reloaded separately from the
				// adapters.
				loadRecordData();
				mPlotView.reloadTrainArray();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The position is checked because mPictuesList can be replaced between layout and click.
		if (position < mPictuesList.size()) {
			Uri uri = Uri.parse(mPictuesList.get(position));
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Hands the picture URI to any app that can view images.
			intent.setDataAndType(uri, "image/*");
			startActivity(intent);
		}
	}

}
