/*
 * Checks TrainRecordActivity's three tabs (effect list, report charts and picture wall) and the
 * RecordDB queries behind them. Also covers line-chart label placement, ChartUtil's time text and
 * the weibo share flow. Data is seeded with practised, which writes a record row and then a train
 * row tied to it. Chart contents are read from the charts' private components fields with
 * reflection, not from pixels. Each test seeds the database before opening the screen, then clicks
 * a tab and settles before reading it.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.chart.ChartUtil;
import com.mm999.meiriyifa.chart.PCCategory;
import com.mm999.meiriyifa.chart.PCLineChartView;
import com.mm999.meiriyifa.chart.PCPieChart;
import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RecordTest {
	/** A practised day of the given term: its record and one practice of type 1. */
	private static void practised(int day, int term, int seconds) {
		// t_date is 20260100 plus day, so later days sort later. term_num sets the term the day
		// belongs to.
		DoDB.getDB().execSQL("insert into record (t_date, term_num) values (?, ?)", new Object[] { 20260100 + day, term });
		// last_insert_rowid() gives the rowid of the latest insert on the connection, so this
		// statement must directly follow the record insert. For example, practised(2, 1, 270) adds
		// one record and a 270-second type-1 practice linked to it.
		DoDB.getDB().execSQL("insert into train (rec_id, type, duration) values (last_insert_rowid(), 1, ?)", new Object[] { seconds });
	}

	private TrainRecordActivity openRecords() {
		TrainRecordActivity records = Robolectric.buildActivity(TrainRecordActivity.class).setup().get();
		Settle.settle();
		return records;
	}

	private static void draw(View v) {
		// A view that was never laid out has width or height 0, and createBitmap rejects a zero
		// size. Math.max(1, ...) keeps the bitmap at least 1 by 1.
		v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Float> linePoints(TrainRecordActivity records) {
		PCLineChartView line = (PCLineChartView) records.findViewById(R.id.record_linechart);
		ArrayList<PCLineChartView.PCLineChartComponent> comps = ReflectionHelpers.getField(line, "components");
		// The first component holds one value per day slot of the shown term, in day order.
		return comps.get(0).points;
	}

	@Test
	public void reportShowsEachDaysPracticeAndTheTermTotal() {
		practised(1, 1, 90);
		practised(2, 1, 270);
		TrainRecordActivity records = openRecords();
		// The effect list is the tab shown on open. The report radio hides it and shows the plot.
		assertEquals(View.VISIBLE, records.findViewById(R.id.record_xiaoguo).getVisibility());
		records.findViewById(R.id.record_radio_baobiao).performClick();
		Settle.settle();
		assertEquals(View.VISIBLE, records.findViewById(R.id.record_plotview).getVisibility());
		assertEquals(View.GONE, records.findViewById(R.id.record_xiaoguo).getVisibility());

		assertEquals("一stage(20day)", ((Button) records.findViewById(R.id.record_term_selector)).getText().toString());
		ArrayList<Float> points = linePoints(records);
		// The term holds 20 day slots, matching the 20 in the selector label. Days 1 and 2 hold
		// their 90 and 270 seconds, and unrecorded days read 0.
		assertEquals(20, points.size());
		assertEquals(90f, points.get(0), 0);
		assertEquals(270f, points.get(1), 0);
		assertEquals(0f, points.get(2), 0);

		records.findViewById(R.id.record_pie_button).performClick();
		PCPieChart pie = (PCPieChart) records.findViewById(R.id.record_piechart);
		assertEquals(View.VISIBLE, pie.getVisibility());
		ArrayList<PCPieChart.PCPieComponent> slices = ReflectionHelpers.getField(pie, "components");
		// The first pie slice is the term's type-1 total, 90 + 270 = 360.
		assertEquals(360f, slices.get(0).value, 0);
		records.findViewById(R.id.record_bar_button).performClick();
		assertEquals(View.VISIBLE, records.findViewById(R.id.record_barchart).getVisibility());
		draw(records.findViewById(R.id.record_plotview));
	}

	@Test
	public void daysComeInOrderAndShortPracticesDraw() {
		for (int day = 1; day <= 11; day++) {
			// Durations follow day % 5 + 1: day 1 → 2, day 2 → 3, day 4 → 5, day 5 → 1, day 10 →
			// 1, day 11 → 2.
			practised(day, 1, day % 5 + 1);
		}
		ArrayList<Map> days = RecordDB.listTrainDurationByTerm(1);
		assertEquals(11, days.size());
		// Index 1 is day 2 (3 seconds) and index 9 is day 10 (1 second). So the list runs in day
		// order, and each row maps the type as the string "1" to its seconds.
		assertEquals(3, days.get(1).get("1"));
		assertEquals(1, days.get(9).get("1"));
		TrainRecordActivity records = openRecords();
		records.findViewById(R.id.record_radio_baobiao).performClick();
		Settle.settle();
		// Index 10 is day 11, whose 2 seconds reach the line unchanged.
		assertEquals(2f, linePoints(records).get(10), 0);
		// the longest day is 5 seconds
		draw(records.findViewById(R.id.record_linechart));
	}

	@Test
	public void aScaledLineChartOfSmallValuesLabelsItsPoints() {
		final List<Float> circles = new ArrayList<Float>(), labels = new ArrayList<Float>();
		// The canvas records instead of drawing: the y of each circle, and the y of each text
		// ending in %, which are the value labels. Other calls still draw to the 300×400 bitmap.
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				circles.add(cy);
			}

			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				if (text.endsWith("%")) {
					labels.add(y);
				}
			}
		};
		PCLineChartView line = new PCLineChartView(RuntimeEnvironment.getApplication());
		line.layout(0, 0, 300, 400);
		// The chart has no categories and two x labels. autoscaleYAxis is on with maxValue 2, and
		// one labelled component holds the points 1 and 1.
		line.setCategoryArray(new ArrayList<PCCategory>());
		line.xLabels = new ArrayList<String>(List.of("1days", "2days"));
		line.autoscaleYAxis = true;
		line.maxValue = 2;
		PCLineChartView.PCLineChartComponent comp = new PCLineChartView.PCLineChartComponent();
		comp.points = new ArrayList<Float>(List.of(1f, 1f));
		comp.shouldLabelValues = true;
		line.setComponents(new ArrayList<Object>(List.of(comp)));
		line.draw(canvas);
		// One value label is drawn per point. Labels and circles are paired by drawing order.
		assertEquals(2, labels.size());
		// each label stands just above its point, in the middle of the plot
		for (int i = 0; i < 2; i++) {
			assertTrue(labels.get(i) + " by " + circles.get(i), Math.abs(labels.get(i) - circles.get(i)) < 30);
		}
	}

	@Test
	public void termsAreCountedApartAndNamed() {
		practised(1, 1, 100);
		practised(2, 10, 60);
		practised(3, 11, 30);
		practised(4, 20, 15);
		// countTimeByType takes the type, then the term. Type 2 has no practices, so it sums to 0.
		assertEquals(100, RecordDB.countTimeByType(1, 1));
		assertEquals(15, RecordDB.countTimeByType(1, 20));
		assertEquals(0, RecordDB.countTimeByType(2, 1));
		assertEquals(1, RecordDB.listTrainDurationByTerm(11).size());
		TrainRecordActivity records = openRecords();
		records.findViewById(R.id.record_term_selector).performClick();
		ListView terms = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list);
		// The dialog lists the terms newest first: 20, 11, 10, 1.
		String[] names = { "二十stage(20day)", "一十一stage(20day)", "10stage(20day)", "一stage(20day)" };
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], terms.getAdapter().getItem(i));
		}
		// Item 2 is term 10, whose only day, 60 seconds, becomes the first point.
		shadowOf(terms).performItemClick(2);
		Settle.settle();
		assertEquals(60f, linePoints(records).get(0), 0);
	}

	@Test
	public void secondsReadAsMinutesFromOneMinute() {
		// Below 60 the text is in seconds. From 60 it is in minutes, with a decimal for
		// part-minutes: 90 s = 1.5 min.
		assertEquals("59秒", ChartUtil.convertSecToMin(59));
		assertEquals("1分", ChartUtil.convertSecToMin(60));
		assertEquals("1.5分", ChartUtil.convertSecToMin(90));
	}

	@Test
	public void effectListAndPictureWallShowTheDays() throws Exception {
		practised(1, 1, 100);
		// The activity is only built, not set up, since writePicture just needs its files
		// directory.
		Uri photo = Uri.fromFile(HomeTest.writePicture(Robolectric.buildActivity(HomeActivity.class).get(), "p.png"));
		// Record id 1 is the row practised just inserted, the first in a fresh database.
		RecordDB.updatePicture(AgentApplication.getContext(), photo.toString(), 1);
		RecordDB.updateContent(AgentApplication.getContext(), "第一次", 1);
		TrainRecordActivity records = openRecords();
		ListView days = (ListView) records.findViewById(R.id.record_listview);
		View first = days.getChildAt(0);
		assertEquals("第一次", ((TextView) first.findViewById(R.id.train_list_child_summary)).getText().toString());
		assertTrue(((ImageView) first.findViewById(R.id.train_list_child_image)).getDrawable() != null);

		// The pictures tab lists only days with a picture, and tapping one views its Uri.
		records.findViewById(R.id.record_radio_pictures).performClick();
		Settle.settle();
		ViewGroup wall = (ViewGroup) records.findViewById(R.id.record_picwall_gridview);
		assertEquals(1, wall.getChildCount());
		shadowOf((android.widget.GridView) wall).performItemClick(0);
		Intent view = shadowOf(records).getNextStartedActivity();
		assertEquals(photo, view.getData());

		// After clearHistory and a settle, the wall has no cells left.
		RecordDB.clearHistory(records);
		Settle.settle();
		assertEquals(0, wall.getChildCount());
	}

	@Test
	public void sharingTheReportAsksForWeiboThenPosts() {
		practised(1, 1, 100);
		TrainRecordActivity records = openRecords();
		// Without a saved weibo_token, sharing shows the bind toast and opens SettingActivity with
		// EXTRA_AUTH_WEIBO set to true.
		records.findViewById(R.id.record_share_page).performClick();
		assertEquals(records.getString(R.string.please_bind_weibo), ShadowToast.getTextOfLatestToast());
		Intent bind = shadowOf(records).getNextStartedActivity();
		assertEquals(SettingActivity.class.getName(), bind.getComponent().getClassName());
		assertTrue(bind.getBooleanExtra("EXTRA_AUTH_WEIBO", false));

		// With a token saved, the same button posts. After the settle, the success toast is shown
		// and the loading dialog is no longer showing.
		RI.savePrefs(records, "weibo_token", "t0k3n");
		records.findViewById(R.id.record_share_page).performClick();
		Settle.settle();
		assertEquals(records.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(!loading.isShowing());
	}
}
