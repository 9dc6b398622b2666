/*
 * Shows a grid of one reminder time per weekday plus a final cell that turns automatic reminders
 * on or off. The weekday schedule is kept in a plist file, which is first copied from the bundled
 * asset and then loaded into SchemaBean items. Tapping a weekday cell opens a time chooser for
 * that item; updateTime then changes the item, redraws the grid, rewrites the whole plist and
 * broadcasts the change. The toggle cell flips a saved preference and broadcasts the same action.
 */
package com.mm999.meiriyifa;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.SchemaBean;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.frame.TimeChooser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import xmlwise.Plist;

public class SchemaActivity extends HeaderActivty{
	private GridView mSchemaGridView;
	private LayoutInflater mInflater;
	private ArrayList<SchemaBean> mSchemaList;
	private SchemaGridAdapter mGridAdapter;
	private boolean			mNeedNotify;
	private File	mPlistFile;

	/**
	 * The grid shows these labels in this order, and position i (0 to 6) uses mSchemaList item i,
	 * so the loaded list needs at least seven entries.
	 */
	private int[] weekdays=new int[]{
			R.string.monday,
			R.string.tuesday,
			R.string.wednesday,
			R.string.thursday,
			R.string.friday,
			R.string.saturday,
			R.string.sunday};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.schema);
		initHeaderView();
		initShareButton();
		setHeaderTitle(R.string.schema_title);
		
		// 声明
		mInflater=LayoutInflater.from(this);
		mSchemaList =new ArrayList<SchemaBean>();
		mGridAdapter=new SchemaGridAdapter();
		mNeedNotify =RI.loadOptionTrue(this, "need_notify");
		
		// 初始化	
		mSchemaGridView=(GridView) this.findViewById(R.id.schema_gridview);
		mSchemaGridView.setAdapter(mGridAdapter);
		
		// 读取数据
		mPlistFile=RI.getAlarmPlistFile(this);
		// Only on first run: the bundled default schedule is written out so that later edits go to
		// the writable copy.
		if(!mPlistFile.exists()){
			saveAlarmPlist(RI.readAssetStr(this, "alarm.plist"));
		}
		mSchemaList =RI.loadAlarmData(mPlistFile);
		
		// 通知
		mGridAdapter.notifyDataSetChanged();
	}

	
	/**
	 * 保存
	 * @param plist
	 */
	private void saveAlarmPlist(String plist){
		try {
			if(!mPlistFile.exists()){
				mPlistFile.createNewFile();
			}
			RI.copyString2File(plist, mPlistFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 弹出时间选择框
	 * @param order
	 */
	private int mNowListItem;
	/**
	 * Remembers which item is being edited; updateTime later applies its values to this same
	 * index.
	 */
	public void chooseTime(int order){
		mNowListItem =order;
		SchemaBean sb= mSchemaList.get(mNowListItem);
		final boolean alarmOn=sb.alarm==SchemaBean.ALARM_ON;
		// Times are stored as hour*100+minute, so 730 splits into hour 7 and minute 30.
		final int hour= sb.time/100;
		final int min= sb.time %100;
		final TimeChooser dialog=new TimeChooser(this, hour, min, alarmOn);
		dialog.show();
	}
	
	/**
	 * 更新时间，更新UI ,更新文件
	 * @param isAlarm
	 * @param hour
	 * @param min
	 */
	public void updateTime(int hour, int min, boolean isAlarm){
		SchemaBean sb= mSchemaList.get(mNowListItem);
		// Packs the time back into the same form: 18:05 gives 1805.
		sb.time=hour*100 + min;
		sb.alarm=isAlarm?SchemaBean.ALARM_ON:SchemaBean.ALARM_OFF;
		mGridAdapter.notifyDataSetChanged();
		
		// Writes the whole list, not only the changed item, so the file always holds every day's
		// schedule.
		ArrayList dictArray =new ArrayList();
		for(SchemaBean bean : mSchemaList){
			dictArray.add(bean.convertToMap());
		}
		saveAlarmPlist(Plist.toPlist(dictArray));
		
		RI.sendMyBroadcast(this, "ACTION_SCHEMA_CHANGED");
	}
	
	/**
	 * 一周七天加自动提醒开关的网格适配器
	 */
	private class SchemaGridAdapter extends BaseAdapter
	implements View.OnClickListener{

		@Override
		public int getCount() {
			// Seven weekday cells plus one extra cell for the reminder toggle.
			return weekdays.length+1;
		}

		@Override
		public Integer getItem(int position) {
			return position<weekdays.length?weekdays[position]:R.string.auto_alarm;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView=mInflater.inflate(R.layout.schema_item, null);
			}
			View schemaLayout =convertView.findViewById(R.id.schema_item_layout);
			TextView timeTV =(TextView) convertView.findViewById(R.id.schema_time);
			TextView noonTV =(TextView) convertView.findViewById(R.id.schema_noon);
			TextView weekdayTV =(TextView) convertView.findViewById(R.id.schema_weekday);
			schemaLayout.setOnClickListener(this);
			// The position tag is how onClick tells which cell was tapped, because a single
			// listener serves every cell.
			schemaLayout.setTag(position);
			
			weekdayTV.setText(getItem(position));
			
			// The last cell shows no time; its background shows whether the global reminder is on.
			if(position==getCount()-1){
				timeTV.setVisibility(View.GONE);
				noonTV.setVisibility(View.GONE);
				schemaLayout.setBackgroundResource(
						mNeedNotify?
						R.drawable.alarm_on:R.drawable.alarm_bg);
			}else{
				SchemaBean sb= mSchemaList.get(position);
				final int hour=sb.time/100;
				final int min= sb.time%100;
				timeTV.setText(RI.newNumber(hour));
				timeTV.append(":"+RI.newNumber(min));
				// The hour is shown from 0 to 23 as stored, with am used before 12.
				noonTV.setText(hour<12?"am":"pm");
				timeTV.setVisibility(View.VISIBLE);
				noonTV.setVisibility(View.VISIBLE);
				schemaLayout.setBackgroundResource(
						sb.isAlarmOn()?R.drawable.alarm_on:R.drawable.alarm_bg);
			}
			
			return convertView;
		}

		@Override
		public void onClick(View v) {
			Object tag= v.getTag();
			if(tag==null) return;
			if(tag instanceof Integer){
				int pos=(Integer) tag;
				if(pos<weekdays.length){
					chooseTime(pos);
				}else{
					// The toggle is saved to preferences at once and the grid is redrawn to update
					// that cell's background.
					mNeedNotify =!mNeedNotify;
					Context ctx= getBaseContext();
					RI.savePrefs(ctx, "need_notify", mNeedNotify);
					mGridAdapter.notifyDataSetChanged();
					RI.sendMyBroadcast(ctx, "ACTION_SCHEMA_CHANGED");
				}
			}
		}
	}
}
