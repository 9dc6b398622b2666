/*
 * Home screen with a grid of top categories and a keyword search through an edit box or a tag
 * cloud. Every path leads to InfoListActivity. Categories come from AgentApplication.getCateList()
 * and are re-read on ACTION_LOAD_CATELIST_COMPLETE. A search runs in two steps. Picking keywords
 * stores them in mKeywordsStr and opens InfoListActivity with no data. That activity then sends
 * ACTION_FILETER_BEGIN, which this receiver answers on a background thread with one
 * ACTION_FILETER_TOPCATE per category and a final ACTION_FILETER_COMPLETE. With no keywords, the
 * favourites from RecordDB are sent as a single group instead. The header button swaps the grid
 * and the search panel with fade animations.
 */
package com.mm999.meiriyifa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.TopCategory;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.frame.SimpleAnimListener;
import com.mm999.meiriyifa.ui.NotifyChangedFrameLayout;
import com.mm999.meiriyifa.ui.NotifyChangedScrollView;
import com.mm999.meiriyifa.ui.TagsCloudView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class InfosActivity extends HeaderActivty implements AdapterView.OnItemClickListener, TagsCloudView.onTagClickedListener, TextView.OnEditorActionListener{
	
	private EditText mKeywords;
	private TagsCloudView mTagsCloudView;
	private GridView mInfoGridView;
	private ArrayList<TopCategory> mDataList;
	private InfoGridAdapter mAdapter;
	/**
	 * Set before InfoListActivity starts and read only when its BEGIN broadcast arrives; null or
	 * empty selects the favourites path.
	 */
	private String mKeywordsStr;
	
	private LayoutInflater mInflater;
	private Animation fade_in, fade_out;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_infos);
		super.initHeaderView();
		showRightButton2(R.drawable.btn_seach);
		setHeaderTitle(R.string.catelist_title);
		
		mInflater = LayoutInflater.from(this);
		mDataList = ((AgentApplication)getApplication()).getCateList();
		fade_in = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		fade_out = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fade_in.setDuration(400);
		fade_out.setDuration(300);
		
		((NotifyChangedFrameLayout)findViewById(R.id.infos_framelayout)).setOnSizeChangedListener(new NotifyChangedScrollView.onSizeChangedListener(){
			@Override
			public void onSizeChanged(View v, int w, int h, int oldw,
					int oldh) {
				if(w>0&&h>0){
					mAdapter = new InfoGridAdapter();
					mInfoGridView.setAdapter(mAdapter);
				}
			}
		});
		
		mKeywords = (EditText) findViewById(R.id.infos_keywords);
		mKeywords.setOnEditorActionListener(this);
		mTagsCloudView = (TagsCloudView)findViewById(R.id.infos_tagcloud);
		mTagsCloudView.setOnTagClickedListener(this);
		mInfoGridView = (GridView)findViewById(R.id.infos_gridview);
		findViewById(R.id.infos_liked).setOnClickListener(this);
		
		mInfoGridView.setOnItemClickListener(this);
		try {
			String xmlStr = RI.readAssetStr(this, "keywords.plist");
			// keywords.plist is cast to a list of strings; only XmlParseException is caught, and
			// the cloud then gets no tags.
			ArrayList<String> tags = (ArrayList) Plist.objectFromXml(xmlStr);
			mTagsCloudView.setTags(tags);
		} catch (XmlParseException e) {
			e.printStackTrace(); 
		}
		
		IntentFilter itt = new IntentFilter();
		itt.addAction("ACTION_FILETER_BEGIN");
		itt.addAction("ACTION_LOAD_CATELIST_COMPLETE");
		// Stays registered until onDestroy, so it answers BEGIN broadcasts sent while
		// InfoListActivity is on top.
		registerReceiver(mReceiver, itt);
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
			if("ACTION_FILETER_BEGIN".equals(action)){
				filterCategoryAndBroadcast(mKeywordsStr);
			} else if("ACTION_LOAD_CATELIST_COMPLETE".equals(action)){
				// Re-reads the list from the application so the grid shows the newly loaded
				// categories.
				mDataList = ((AgentApplication)getApplication()).getCateList();
				// Before the first layout there is no adapter yet; it reads mDataList once made.
				if (mAdapter != null) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}
	};
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Acts only on an Enter key-down that comes with a KeyEvent; editor actions with a null
		// event return false. Empty text still consumes the key but opens nothing.
		if(event!=null&&event.getKeyCode()==KeyEvent.KEYCODE_ENTER&&event.getAction()==KeyEvent.ACTION_DOWN){
			if(!TextUtils.isEmpty(v.getText().toString())){
				mKeywordsStr = v.getText().toString();
				// No extras are sent, so InfoListActivity takes its search branch and asks for
				// results.
				Intent i = new Intent(this, InfoListActivity.class);
				startActivity(i);
			}
			return true;
		} else
			return false;
	}
	
	@Override
	public void onTagClicked(String tag) {
		if(!TextUtils.isEmpty(tag)){
			mKeywordsStr = tag;
			Intent i = new Intent(this,InfoListActivity.class);
			startActivity(i);
		}
	}
	
	private void filterCategoryAndBroadcast(final String keywords){
		if(TextUtils.isEmpty(keywords)){
			loadLikedKnowledges();
		} else {
			// Filtering runs off the UI thread. Each category is wrapped in a new TopCategory
			// before filterByKeywords, and one broadcast goes out per category even if it matches
			// nothing; InfoListActivity drops the empty ones.
			new Thread(){
				public void run() {
					for(TopCategory item : mDataList){
						item = new TopCategory(item);
						item.filterByKeywords(keywords);
						Intent intent = new Intent("ACTION_FILETER_TOPCATE");
						intent.putExtra("EXTRA_SUBCATE_TITLES", item.topLevels);
						intent.putExtra("EXTRA_SUBCATE_LIST", item.subLevels);
						RI.sendMyBroadcast(getBaseContext(), intent);
					}
					// Sent after the loop, so it arrives after every per-category result.
					RI.sendMyBroadcast(getBaseContext(), "ACTION_FILETER_COMPLETE");
				};
			}.start();
		}
	}
	
	private void loadLikedKnowledges(){
		new Thread(){
			@Override
			public void run() {
				// One list holding the favourites and one matching title, so the receiver sees
				// exactly one group.
				ArrayList subs = new ArrayList();
				subs.add(RecordDB.listFavContents());
				ArrayList<String> titles = new ArrayList();
				titles.add("收藏的知识");
				Intent intent = new Intent("ACTION_FILETER_TOPCATE");
				intent.putExtra("EXTRA_SUBCATE_TITLES", titles);
				intent.putExtra("EXTRA_SUBCATE_LIST", subs);
				RI.sendMyBroadcast(getBaseContext(), intent);
				RI.sendMyBroadcast(getBaseContext(), "ACTION_FILETER_COMPLETE");
			};
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		if(v==header_right_button2){
			View sv = findViewById(R.id.infos_search_view);
			// While the grid is visible, the grid fades out and the keyword box fades in.
			// Otherwise the grid fades in and the search panel fades out. fade_out's listener is
			// replaced each time, so it hides whichever view is leaving.
			if(mInfoGridView.isShown()){
				sv.setVisibility(View.VISIBLE);
				mTagsCloudView.startAnimation(AnimationUtils.loadAnimation(this, R.anim.cloud_tags_appear));
				fade_out.setAnimationListener(new FadeOutAnimListener(mInfoGridView));
				mInfoGridView.startAnimation(fade_out);
				mKeywords.startAnimation(fade_in);
			} else {
				fade_out.setAnimationListener(new FadeOutAnimListener(sv));
				mInfoGridView.setVisibility(View.VISIBLE);
				mInfoGridView.startAnimation(fade_in);
				sv.startAnimation(fade_out);
			}
		} else if(v.getId()==R.id.infos_liked){
			// Clearing the keywords makes the next BEGIN load favourites; only a title extra is
			// passed, so InfoListActivity searches.
			mKeywordsStr = null;
			Intent intent = new Intent(this, InfoListActivity.class);
			intent.putExtra("EXTRA_TOPCATE_TITLE", getString(R.string.catelist_fav_title));
			startActivity(intent);
		} else 
			super.onClick(v);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Passes the category's own lists, so InfoListActivity shows them directly without a
		// search.
		Intent intent = new Intent(this, InfoListActivity.class);
		intent.putExtra("EXTRA_TOPCATE_TITLE", mDataList.get(position).title);
		intent.putParcelableArrayListExtra("EXTRA_SUBCATE_LIST", mDataList.get(position).subLevels);
		intent.putStringArrayListExtra("EXTRA_SUBCATE_TITLES", mDataList.get(position).topLevels);
		startActivity(intent);
	}
	
	private class FadeOutAnimListener extends SimpleAnimListener {
		public FadeOutAnimListener(View v) {
			super(v);
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			// Sets GONE once the fade ends, so the faded view does not reappear when the animation
			// finishes.
			if(mAnimView!=null)
				mAnimView.setVisibility(View.GONE);
		}
	}
	
	private class InfoGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			// Unused by clicks: onItemClick indexes mDataList by position directly.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int pos, View view, ViewGroup parent) {
			
			if (view == null) {
				view = mInflater.inflate(R.layout.infos_grid_item, null);
				View itemView = view.findViewById(R.id.infos_grid_item_image);
				ViewGroup.LayoutParams params = itemView.getLayoutParams();
				// Sizing happens only when a view is first inflated. For example, a 1080 px grid
				// with 25 dp at density 2 (50 px) gives (1080 - 50) * 3 / 8 = 386 px after integer
				// division.
				params.height = (parent.getWidth() - RI.dip2px(getBaseContext(), 25))*3/8;
			}
			
			ImageView iv = (ImageView) view.findViewById(R.id.infos_grid_item_image);
			TextView tv = (TextView) view.findViewById(R.id.infos_grid_item_title);
			iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			tv.setText(mDataList.get(pos).shortTitle);
			String picPath = mDataList.get(pos).icon;
			try {
				InputStream in = getAssets().open(RI.buildString("cates_image/",picPath));
				// The icon is decoded from assets on every bind; on IOException the background is
				// left as it was.
				iv.setBackgroundDrawable(Drawable.createFromStream(in, null));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return view;
		}
	}
}
