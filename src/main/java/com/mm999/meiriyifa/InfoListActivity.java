/*
 * Shows subcategories in an expandable list with pinned group headers. The groups come from intent
 * extras or, if none arrive, from a search driven by broadcasts. mTitleList and mDataList are
 * parallel: entry i of mTitleList is the header of group i, and entry i of mDataList holds that
 * group's SubCategory list. With no data, it registers for the filter broadcasts, shows a loading
 * dialog and sends ACTION_FILETER_BEGIN. Each ACTION_FILETER_TOPCATE reply appends groups, and
 * ACTION_FILETER_COMPLETE closes the dialog. The header button switches rows between a title-only
 * layout and a thumbnail-and-description layout, and tapping a row opens WebViewActivity for its
 * SubCategory.
 */
package com.mm999.meiriyifa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.SubCategory;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.PinnedExpandableListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InfoListActivity extends HeaderActivty {
	
	ArrayList<String> mTitleList;
    /**
     * Each element is a List of SubCategory; getChild and getChildrenCount cast it that way.
     */
    ArrayList mDataList;
	CateListAdapter mCatesAdapter;
	LayoutInflater mInflater;
	PinnedExpandableListView mListView;
	
	/**
	 * 0 shows simple title rows and 1 shows graphic rows; onClick flips between the two.
	 */
	int mCurrentMode = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infolist);
		super.initHeaderView();
		showRightButton2(R.drawable.cate_style_select);
		
		Intent i = getIntent();
		String topTitle = i.getStringExtra("EXTRA_TOPCATE_TITLE");
		mTitleList = i.getStringArrayListExtra("EXTRA_SUBCATE_TITLES");
		mDataList = i.getParcelableArrayListExtra("EXTRA_SUBCATE_LIST");
		
		if(!TextUtils.isEmpty(topTitle))
			setHeaderTitle(topTitle);
		// If either extra is missing, both lists are replaced by empty ones, so they stay in step
		// and the search branch below runs.
		if(mTitleList==null | mDataList==null){
			mTitleList = new ArrayList<String>();
			mDataList = new ArrayList(); 
		}
		
		mInflater = LayoutInflater.from(this);
		mListView = (PinnedExpandableListView) findViewById(R.id.info_list_listview);
		mCatesAdapter = new CateListAdapter();
		mListView.setAdapter(mCatesAdapter);
		mListView.setPinnedHeaderView();
		// Opens every group at start; notifyDataSetChanged in the adapter repeats this after each
		// change.
		for(int gPos = mCatesAdapter.getGroupCount()-1; gPos>-1; gPos--){
			mListView.expandGroup(gPos);
		}
		
		//如果数据为空，则开启会话搜索
		if(mTitleList==null||mTitleList.isEmpty()){
			// The receiver is registered only on this path, while onDestroy always goes through
			// RI.unregistReceiverSafety.
			IntentFilter itt = new IntentFilter();
			itt.addAction("ACTION_FILETER_TOPCATE");
			itt.addAction("ACTION_FILETER_COMPLETE");
			registerReceiver(mReceiver, itt);
			//匹配任务
			showCancelableLoadingDialog();
			// Sent only after registerReceiver, so the reply broadcasts already have a receiver to
			// reach.
			RI.sendMyBroadcast(this,"ACTION_FILETER_BEGIN");
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		RI.unregistReceiverSafety(this, mReceiver);
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A batch is ignored when either list is missing or empty; otherwise both lists grow
			// by the batch and the groups are expanded again.
			if("ACTION_FILETER_TOPCATE".equals(action)){
				ArrayList<String> titles = intent.getStringArrayListExtra("EXTRA_SUBCATE_TITLES");
				ArrayList sbList = intent.getParcelableArrayListExtra("EXTRA_SUBCATE_LIST");
				if(sbList==null||sbList.isEmpty()||titles==null||titles.isEmpty())
					return;
				mDataList.addAll(sbList);
				mTitleList.addAll(titles);
				mCatesAdapter.notifyDataSetChanged();
			} else if("ACTION_FILETER_COMPLETE".equals(action)){
				// The loading dialog always closes here, and the alert appears only if no group
				// arrived from any batch.
				if(mTitleList==null||mTitleList.isEmpty()) RI.alert(context, "未搜索到你需要的内容");
				hideLoadingDialog();
			}
		}
	};

	@Override
	public void onClick(View v) {
		if(v==header_right_button2){
			// Math.abs(mode - 1) maps 0 to 1 and 1 to 0; the refresh rebinds every row in the new
			// layout.
			mCurrentMode = Math.abs(mCurrentMode-1);
			mCatesAdapter.notifyDataSetChanged();
			showRightButton2(mCurrentMode==0 ? R.drawable.cate_style_select : R.drawable.cate_style_normal);
		} else
			super.onClick(v);
	}
	
	private class CateListAdapter extends BaseExpandableListAdapter implements
			PinnedExpandableListView.PinnedExpandableListViewAdapter, View.OnClickListener {
		
		@Override
		public void notifyDataSetChanged() {
			// Expands all groups again, so groups appended by the receiver appear open.
			super.notifyDataSetChanged();
			for(int gPos = getGroupCount()-1; gPos>-1; gPos--){
				mListView.expandGroup(gPos);
			}
		}

		@Override
		public int getGroupCount() {
			return mDataList==null? 0 : mDataList.size();
		}

		@Override
		public String getGroup(int gPos) {
			// Returns an empty string when there are no titles; otherwise gPos must be a valid
			// index into mTitleList.
			return (mTitleList!=null && !mTitleList.isEmpty()) ? mTitleList.get(gPos) : "";
		}

		@Override
		public long getGroupId(int gPos) {
			return gPos;
		}

		@Override
		public SubCategory getChild(int gPos, int cPos) {
			// Out-of-range positions give null, and getChildView then leaves both row layouts
			// hidden.
			if(gPos<mDataList.size()){
				List item = (List) mDataList.get(gPos);
				if(cPos<item.size())
					return (SubCategory) item.get(cPos);
			}
			return null;
		}

		@Override
		public int getChildrenCount(int gPos) {
			RI.log("dataList:",mDataList.size());
			if (mDataList != null && (gPos >= 0 && gPos < mDataList.size())) {
				List item = (List) mDataList.get(gPos);
				RI.log("size:",(item==null?0:item.size()));
				// A null group list counts as zero children.
				return item==null ? 0 : item.size();
			}
			return 0;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.infolist_group, null);
			}
			
			((TextView)convertView.findViewById(android.R.id.title)).setText(getGroup(groupPosition));
			// The shared onClick ignores views with no tag, and group views get none here, so a
			// header tap opens nothing.
			convertView.setOnClickListener(this);
			return convertView;
		}

		@Override
		public View getChildView(int gPos, int cPos, boolean isLastChild,
				View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = mInflater.inflate(
						R.layout.infolist_child, null);
				holder.simpleView = convertView.findViewById(R.id.info_child_simpleview);
				holder.graphicView = convertView.findViewById(R.id.info_child_graphicview);
				holder.titleTV = (TextView) convertView.findViewById(R.id.info_child_titleTV);
				holder.descTV = (TextView) convertView.findViewById(R.id.info_child_descTV);
				holder.thumbView = (ImageView) convertView.findViewById(R.id.info_child_thumb);
				
				// The clicks are taken on the two inner layouts, each tagged below with its
				// SubCategory, rather than on the row itself.
				holder.simpleView.setOnClickListener(this);
				holder.graphicView.setOnClickListener(this);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Both layouts are hidden first because a recycled row may still show the other mode's
			// layout.
			holder.simpleView.setVisibility(View.GONE);
			holder.graphicView.setVisibility(View.GONE);
			SubCategory item = getChild(gPos, cPos);
			if(item !=null ){
				holder.simpleView.setTag(item);
				holder.graphicView.setTag(item);
				if(mCurrentMode == 0){
					holder.simpleView.setVisibility(View.VISIBLE);
					holder.titleTV.setText(item.title);
				} else {
					// Alternates stacking order: for example cPos 2 puts the thumbnail in front
					// and cPos 3 puts the description in front.
					if(cPos%2 ==0)
						holder.thumbView.bringToFront();
					else 
						holder.descTV.bringToFront();
					
					holder.descTV.setText(item.desc);
					holder.graphicView.setVisibility(View.VISIBLE);
					
					// The icon is read from assets under cates_image/ on every bind, on the UI
					// thread.
					String path = RI.buildString("cates_image/", item.icon);
					Drawable thumb;
					try {
						// If the asset fails to load, the thumbnail is left empty.
						InputStream in = getAssets().open(path);
						thumb = Drawable.createFromStream(in, null);
						in.close();
						holder.thumbView.setImageDrawable(thumb);
					} catch (Exception e) {
						e.printStackTrace();
						holder.thumbView.setImageDrawable(null);
					}
				}
			}
			return convertView;
		}


		@Override
		public void onClick(View v) {
			// Only views bound to an item carry a tag, so only those launch the detail page.
			if(v.getTag()!=null){
				Intent intent = new Intent(getBaseContext(), WebViewActivity.class);
				intent.putExtra("EXTRA_SUBCATE", (SubCategory)v.getTag());
				startActivity(intent);
			}
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; taps reach the inner layouts through their own click
			// listeners.
			return false;
		}

		@Override
		public int getPinnedHeaderState(int groupPosition, int childPosition) {
			// Returns 2 for a group's last child, 0 for the header of a collapsed group
			// (childPosition -1), and 1 otherwise. For example, with 3 children, childPosition 2
			// gives 2. For a group with no children, childCount - 1 is -1, so the header case also
			// returns 2.
			int childCount = getChildrenCount(groupPosition);
			if (childPosition == childCount - 1) {
				return 2;
			} else if (childPosition == -1
					&& !isGroupExpanded(groupPosition)) {
				return 0;
			} else {
				return 1;
			}
		}

		private boolean isGroupExpanded(int gPosition) {
			return mListView.isGroupExpanded(gPosition);
		}

		@Override
		public void configurePinnedHeader(View header, int gpos, int cpos,
				int alpha) {
			// The pinned header uses the same title id as group views; alpha is not used.
			TextView tv = (TextView) header.findViewById(android.R.id.title);
			tv.setText(getGroup(gpos));
		}
		
		private class ViewHolder {
			View simpleView,graphicView;
			TextView titleTV, descTV;
			ImageView thumbView;
		}
	}
}
