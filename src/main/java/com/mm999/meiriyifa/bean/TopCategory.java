/*
 * Builds a category from a parsed map as two parallel lists: topLevels holds the group titles, and
 * subLevels holds, at the same index, that group's list of SubCategory entries. The copy
 * constructor gives a copy whose lists can be filtered by keyword without changing the source, and
 * filtering drops groups left empty along with their titles.
 */
package com.mm999.meiriyifa.bean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopCategory {
	public String icon, title, shortTitle, desc;
	public ArrayList topLevels;
	public ArrayList subLevels;
	
	public TopCategory() {
		topLevels = new ArrayList();
		subLevels = new ArrayList();
	}
	
	/**
	 * Copies the outer lists and each inner group list, but the SubCategory objects themselves are
	 * shared with the source.
	 */
	public TopCategory(TopCategory tc) {
		this.icon = tc.icon;
		this.desc = tc.desc;
		this.title = tc.title;
		this.shortTitle = tc.shortTitle;
		this.topLevels = new ArrayList();
		this.topLevels.addAll(tc.topLevels);
		this.subLevels = new ArrayList();
		if (!tc.subLevels.isEmpty()) {
			for (Object o : tc.subLevels) {
				ArrayList ary = (ArrayList)o;
				ArrayList newAry = new ArrayList(ary);
				this.subLevels.add(newAry);
			}
		}
	}
	
	/**
	 * Keeps only entries whose title or desc contains the keyword. For example, with groups
	 * [[A,B],[C]] and only A matching, the result is [[A]] and the second group's title is removed
	 * too. A null title or desc on any entry makes contains fail.
	 */
	public void filterByKeywords(String keyword) {
		@SuppressWarnings("rawtypes")
		ArrayList delSubs = new ArrayList();
		ArrayList delTops = new ArrayList();
		// Walks groups from the end; removals are deferred to the removeAll calls so the index i
		// stays paired with topLevels while the loop runs.
		for (int i = subLevels.size()-1; i>-1; i--) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			ArrayList<SubCategory> subs = (ArrayList)subLevels.get(i);
			ArrayList delArray = new ArrayList();
			for (SubCategory subCate : subs) {
				if (!subCate.title.contains(keyword) && !subCate.desc.contains(keyword)) {
					delArray.add(subCate);
				}
			}
			subs.removeAll(delArray);
			if (subs.size() < 1) {
				delSubs.add(subs);
				delTops.add(topLevels.get(i));
			}
		}
		subLevels.removeAll(delSubs);
		topLevels.removeAll(delTops);
	}
	
	@SuppressWarnings("unchecked")
	public static TopCategory initWithMap(Map<String, Object> dict) {
		TopCategory cate = new TopCategory();
		// A null map yields a category with null strings and empty lists.
		if (dict != null) {
			cate.icon = dict.get("icon").toString();
			cate.title = dict.get("title").toString();
			cate.shortTitle = dict.get("shortTitle").toString();
			cate.desc = dict.get("desc").toString();
			ArrayList topArray = (ArrayList)dict.get("top_levels");
			for (Object child : topArray) {
				HashMap<String, Object> dict2 = (HashMap<String, Object>)child;
				// Adding the title and its sub-list in the same iteration keeps the two lists
				// index-aligned.
				cate.topLevels.add(dict2.get("title"));
				ArrayList subLevelsArray = new ArrayList();
				ArrayList subArray = (ArrayList)dict2.get("sub_levels");
				for (Object subDict : subArray) {
					HashMap<String, String> map = (HashMap<String, String>)subDict;
					SubCategory subCate = SubCategory.initWithMap(map);
					subLevelsArray.add(subCate);
				}
				cate.subLevels.add(subLevelsArray);
			}
		}
		return cate;
	}
}
