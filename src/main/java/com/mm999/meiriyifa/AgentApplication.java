/*
 * Holds app-wide state: a static application Context, a plan count derived from assets, and a
 * category list filled from plist assets. onCreate stores the static context first, then computes
 * the plan count and starts the category loader thread. Last, it opens the database through DoDB
 * and ignores any failure. The loader fills the category list off the main thread in file-name
 * order. It sends ACTION_LOAD_CATELIST_COMPLETE when it ends, even after an exception, so the list
 * is complete only once that broadcast arrives.
 */
package com.mm999.meiriyifa;

import android.app.Application;
import android.content.Context;

import com.mm999.meiriyifa.bean.TopCategory;
import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import xmlwise.Plist;

public class AgentApplication extends Application {
	private static Context mApplicationContext;	// 全局Context
	
	private static int mPlanCount = 0;
	private static int mPlanTypeCount = 1;
	
	private ArrayList<TopCategory> mCateList;
	private ArrayList mTrainList = new ArrayList();
	
	private DoDB db;
	
	public AgentApplication() {
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Must be set before loadCatesData starts, because its thread reads getContext().
		mApplicationContext = this;
		
		mPlanCount = getPlanCount(this);
		mCateList = new ArrayList<TopCategory>();
		
		loadCatesData();
		
		// 初始化数据库
		try {
			db = DoDB.getInstance(this);
			DoDB.getDB().getVersion();
		
		} catch (Exception ex) {}
	}
	
	public static Context getContext() {
		return mApplicationContext;
	}
	
	public static int getPlanCount() {
		return mPlanCount;
	}
	
	public static int getPlanTypeCount() {
		return mPlanTypeCount;
	}
	
	public ArrayList<TopCategory> getCateList() {
		return mCateList;
	}
	
	public ArrayList getTrainList() {
		return mTrainList;
	}
	
	private static int getPlanCount(Context c) {
		int n = 0;
		try {
			// Each entry in plan_data counts as 20 plans, so 3 entries give 60; any exception
			// leaves the count at 0.
			n = c.getAssets().list("plan_data").length;
			n *= 20;
		} catch (Exception e) {
		}
		
		return n;
	}
	
	private void loadCatesData() {
		
		new Thread() {
			public void run() {
				try {
					String[] list = getAssets().list("cates_data");
					Arrays.sort(list);
					for (String file : list) {
						String filePath = RI.buildString("cates_data/", file);
						String plist = RI.readAssetStr(getContext(), filePath);
						
						@SuppressWarnings("unchecked")
						Map<String, Object> dict = (Map<String, Object>)Plist.fromXml(plist);
						
						TopCategory topCate = TopCategory.initWithMap(dict);
						
						mCateList.add(topCate);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				RI.sendMyBroadcast(getContext(), "ACTION_LOAD_CATELIST_COMPLETE");
			}
		}.start();
	}
}
