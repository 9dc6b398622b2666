/*
 * Exercises InfosActivity (category grid, keyword search, tag cloud, favourites), the
 * InfoListActivity it starts, WebViewActivity pages, and TopCategory copies. Clicks on the library
 * screen are checked through the intent they start. openList builds InfoListActivity from that
 * intent, so each library action needs its own openList call. Listed articles are read back
 * through the ExpandableListAdapter as "group/title" keys in list order. The expected titles,
 * counts and groups come from the bundled category data that the application loads, which
 * getCateList exposes.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.SubCategory;
import com.mm999.meiriyifa.bean.TopCategory;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.ui.TagsCloudView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class InfosTest {
	@Test
	public void theLauncherEntryShowsTheCategoriesOnceLoaded() {
		// A normal setup followed by a settle shows two category cells.
		InfosActivity infos = Robolectric.buildActivity(InfosActivity.class).setup().get();
		Settle.settle();
		assertEquals(2, ((GridView) infos.findViewById(R.id.infos_gridview)).getChildCount());
		// the list can finish loading before a new screen is laid out
		ActivityController<InfosActivity> early = Robolectric.buildActivity(InfosActivity.class).create();
		RI.sendMyBroadcast(early.get(), "ACTION_LOAD_CATELIST_COMPLETE");
		Settle.settle();
		// The same controller is taken through the remaining lifecycle steps that setup would have
		// run after create.
		infos = early.start().postCreate(null).resume().visible().get();
		Settle.settle();
		assertEquals(2, ((GridView) infos.findViewById(R.id.infos_gridview)).getChildCount());
	}

	private InfosActivity openLibrary() {
		// Settles once before building the activity, as filteringACopyLeavesTheCategoryIntact also
		// does before reading getCateList, and once again afterwards.
		Settle.settle();
		InfosActivity infos = Robolectric.buildActivity(InfosActivity.class).setup().get();
		Settle.settle();
		return infos;
	}

	/** Opens the list that the library started, and lets the two screens talk. */
	private InfoListActivity openList(InfosActivity infos) {
		// getNextStartedActivity removes the intent it returns, so each call reads the next one.
		// The class check fails at once if the action started something other than the list.
		Intent start = shadowOf(infos).getNextStartedActivity();
		assertEquals(InfoListActivity.class.getName(), start.getComponent().getClassName());
		// The list is built from the very intent the library sent, so its extras reach the new
		// activity.
		InfoListActivity list = Robolectric.buildActivity(InfoListActivity.class, start).setup().get();
		Settle.settle();
		return list;
	}

	/** The listed articles by "group/title", in list order. */
	private static Map<String, SubCategory> articleMap(InfoListActivity list) {
		ExpandableListAdapter adapter = ((ExpandableListView) list.findViewById(R.id.info_list_listview)).getExpandableListAdapter();
		// LinkedHashMap keeps insertion order, so the keys run group by group, children in adapter
		// order. Two children with the same group and title would collapse into one key.
		Map<String, SubCategory> articles = new LinkedHashMap<String, SubCategory>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				SubCategory sub = (SubCategory) adapter.getChild(g, c);
				// The group part of the key is the group object's string form.
				articles.put(adapter.getGroup(g) + "/" + sub.title, sub);
			}
		}
		return articles;
	}

	private static List<String> articles(InfoListActivity list) {
		return new ArrayList<String>(articleMap(list).keySet());
	}

	@Test
	public void searchingAKeywordListsJustTheMatchingArticle() {
		InfosActivity infos = openLibrary();
		// The header's right button reveals the search view.
		infos.header_right_button2.performClick();
		assertEquals(View.VISIBLE, infos.findViewById(R.id.infos_search_view).getVisibility());
		EditText keywords = (EditText) infos.findViewById(R.id.infos_keywords);
		keywords.setText("纹理");
		// onEditorAction is called directly with IME_NULL and an Enter key-down event, which
		// stands in for pressing Enter on the keyboard. It starts the list screen with the
		// matches.
		infos.onEditorAction(keywords, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		InfoListActivity list = openList(infos);
		assertEquals(List.of("基础编发/鱼骨辫"), articles(list));

		keywords.setText("染发");
		infos.onEditorAction(keywords, EditorInfo.IME_NULL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A search with no match still starts the list screen, which shows no articles and raises
		// the not-found toast.
		InfoListActivity none = openList(infos);
		assertTrue(articles(none).isEmpty());
		assertEquals("未搜索到你需要的内容", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTagInTheCloudSearchesForIt() {
		InfosActivity infos = openLibrary();
		infos.header_right_button2.performClick();
		Settle.settle();
		TagsCloudView cloud = (TagsCloudView) infos.findViewById(R.id.infos_tagcloud);
		Canvas canvas = new Canvas(Bitmap.createBitmap(cloud.getWidth(), cloud.getHeight(), Bitmap.Config.ARGB_8888));
		// The cloud is drawn and then settled before its private mTagButtons field is read, so its
		// tag buttons and their rects are present.
		cloud.draw(canvas);
		Settle.settle();
		List<Object> tags = ReflectionHelpers.getField(cloud, "mTagButtons");
		Rect rect = ReflectionHelpers.getField(tags.get(0), "rect");
		String tag = ReflectionHelpers.getField(tags.get(0), "tag");
		long t = SystemClock.uptimeMillis();
		// Down and then up at the centre of the first tag's rect, 50 ms apart, counts as a tap on
		// that tag.
		cloud.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0));
		cloud.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
		InfoListActivity list = openList(infos);
		assertFalse(articles(list).isEmpty());
		for (SubCategory article : articleMap(list).values()) {
			// Every article the tag search lists has the tag in its title or its description.
			assertTrue(article.title + " has " + tag, article.title.contains(tag) || article.desc.contains(tag));
		}
	}

	@Test
	public void aCategoryOpensItsArticlesWhichOpenAsPages() {
		InfosActivity infos = openLibrary();
		GridView grid = (GridView) infos.findViewById(R.id.infos_gridview);
		assertEquals(2, grid.getChildCount());
		assertEquals("编发", ((TextView) grid.getChildAt(0).findViewById(R.id.infos_grid_item_title)).getText().toString());
		// Item 0 is the first category. The list opened from it has a header title, and three
		// articles in two groups.
		shadowOf(grid).performItemClick(0);
		InfoListActivity list = openList(infos);
		assertEquals("编发技巧", list.header_title_tv.getText().toString());
		assertEquals(List.of("基础编发/三股辫", "基础编发/鱼骨辫", "进阶编发/法式编发"), articles(list));

		ExpandableListView view = (ExpandableListView) list.findViewById(R.id.info_list_listview);
		// Child 0 is the first group's row, so child 1 is that group's first article. It starts in
		// the simple layout.
		View firstArticle = view.getChildAt(1);
		assertEquals(View.VISIBLE, firstArticle.findViewById(R.id.info_child_simpleview).getVisibility());
		// The header's right button switches rows to the graphic layout with the description. The
		// row is read again after the switch.
		list.header_right_button2.performClick();
		Settle.settle();
		firstArticle = view.getChildAt(1);
		assertEquals(View.VISIBLE, firstArticle.findViewById(R.id.info_child_graphicview).getVisibility());
		assertEquals("最基本的编发，很多发型都从它开始。", ((TextView) firstArticle.findViewById(R.id.info_child_descTV)).getText().toString());
		// Clicking the graphic layout starts WebViewActivity, which is built from that same
		// intent.
		firstArticle.findViewById(R.id.info_child_graphicview).performClick();
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());

		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
		ImageButton font = (ImageButton) web.findViewById(R.id.webview_fontsize);
		assertTrue(page(web).contains("class=\"style1\""));
		assertEquals(R.drawable.web_txt_small, shadowOf(font.getDrawable()).getCreatedFromResId());
		// The font button steps through three sizes. Two presses take it from the small icon and
		// style1 to the large icon and style3, and a third press wraps back to small.
		font.performClick();
		font.performClick();
		assertEquals(R.drawable.web_txt_large, shadowOf(font.getDrawable()).getCreatedFromResId());
		assertTrue(page(web).contains("class=\"style3\""));
		font.performClick();
		assertEquals(R.drawable.web_txt_small, shadowOf(font.getDrawable()).getCreatedFromResId());
		// The back button finishes the page.
		web.findViewById(R.id.webview_back).performClick();
		assertTrue(web.isFinishing());
	}

	private static String page(WebViewActivity web) {
		// Returns the HTML of the last loadDataWithBaseURL call. A font change shows up here only
		// because the page is loaded again with a new style class.
		return shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void aSavedArticleIsInTheFavourites() {
		SubCategory article = new SubCategory();
		article.title = "三股辫";
		article.desc = "最基本的编发";
		article.icon = "cate1.png";
		article.html = "sanguban";
		// The article travels to the page in the EXTRA_SUBCATE extra, and the record button stores
		// it as a favourite with a success toast.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("EXTRA_SUBCATE", article)).setup().get();
		web.findViewById(R.id.webview_record).performClick();
		assertEquals("知识收藏成功", ShadowToast.getTextOfLatestToast());
		// A direct insert of the same article also returns true, yet the favourites still number
		// 1.
		assertTrue(RecordDB.insertFavContent(article));
		assertEquals(1, RecordDB.listFavContents().size());

		InfosActivity infos = openLibrary();
		// infos_liked opens the favourites under the catelist_fav_title header, with the saved
		// article in its own group.
		infos.findViewById(R.id.infos_liked).performClick();
		InfoListActivity list = openList(infos);
		assertEquals(infos.getString(R.string.catelist_fav_title), list.header_title_tv.getText().toString());
		assertEquals(List.of("收藏的知识/三股辫"), articles(list));
		// The first delete removes the row and returns true. A second delete finds nothing and
		// returns false.
		assertTrue(RecordDB.deleteFavContent(article));
		assertFalse(RecordDB.deleteFavContent(article));
		assertTrue(RecordDB.listFavContents().isEmpty());
	}

	@Test
	public void aWebAddressLoadsWithoutTheBottomBar() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("EXTRA_WEB_URL", "http://localhost/app/")).setup().get();
		assertEquals("http://localhost/app/", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		assertEquals(View.GONE, web.findViewById(R.id.webview_bottomview).getVisibility());
		// a link that no installed app opens leaves the page as it is
		WebView view = (WebView) web.findViewById(R.id.webview);
		// checkActivities(true) makes Robolectric throw ActivityNotFoundException when no activity
		// resolves an intent. The call below still returns true instead of throwing, so the
		// WebView is told not to load the link.
		shadowOf(web.getApplication()).checkActivities(true);
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "nothing-opens-this:page"));
	}

	@Test
	public void filteringACopyLeavesTheCategoryIntact() {
		Settle.settle();
		// Category 1 of the loaded list has two groups, and its first group has two articles.
		TopCategory source = ((AgentApplication) RuntimeEnvironment.getApplication()).getCateList().get(1);
		TopCategory copy = new TopCategory(source);
		// Filtering the copy keeps one group with one article, while the source still shows both
		// groups and both articles. So filterByKeywords changed only the copy's own lists.
		copy.filterByKeywords("吹风机");
		assertEquals(List.of("日常护理"), copy.topLevels);
		assertEquals(1, ((List<?>) copy.subLevels.get(0)).size());
		assertEquals(List.of("日常护理", "工具"), source.topLevels);
		assertEquals(2, ((List<?>) source.subLevels.get(0)).size());
	}
}
