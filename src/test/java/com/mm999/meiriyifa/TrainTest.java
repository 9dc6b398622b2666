/*
 * Exercises the practice plan end to end. TrainListActivity lists the plan's days, and a row's
 * event starts TrainActivity with a countdown. Finishing saves today's record through RecordDB,
 * and the list's write and camera buttons then edit that record's diary and picture. Tests seed
 * the record table with raw SQL on DoDB's database or with RecordDB.insertRecord, and read results
 * back both ways. openPlan settles after setup because the list fills only after posted work runs,
 * and each click that writes to the database is followed by Settle.settle before its result is
 * read.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.Record;
import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TrainTest {
	private TrainListActivity openPlan() {
		TrainListActivity plan = Robolectric.buildActivity(TrainListActivity.class).setup().get();
		Settle.settle();
		return plan;
	}

	/**
	 * Positions are adapter positions, and only visible rows are children, so subtracting the
	 * first visible position gives the child index. With the first visible position 0, position 1
	 * is child 1.
	 */
	private static View row(Activity plan, int position) {
		ListView list = (ListView) plan.findViewById(R.id.train_list_listview);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/**
	 * Returns the number of rows in the train table and their summed duration, both from one
	 * query.
	 */
	private static int[] trainRows() {
		Cursor c = DoDB.getDB().rawQuery("select count(*), sum(duration) from train", null);
		c.moveToFirst();
		int[] result = { c.getInt(0), c.getInt(1) };
		c.close();
		return result;
	}

	@Test
	public void practiseTheSelectedDayFromThePlan() {
		TrainListActivity plan = openPlan();
		assertEquals("第1天", ((TextView) row(plan, 0).findViewById(R.id.train_list_title)).getText().toString());
		assertEquals("第1课：梳顺头发", ((TextView) row(plan, 0).findViewById(R.id.train_list_child_summary)).getText().toString());
		// Only the selected day shows its lesson summary, so the second row has none.
		assertNull(row(plan, 1).findViewById(R.id.train_list_child_summary));

		row(plan, 0).findViewById(R.id.train_list_child_event).performClick();
		Intent start = shadowOf(plan).getNextStartedActivity();
		TrainActivity train = Robolectric.buildActivity(TrainActivity.class, start).setup().get();
		assertEquals("第1课：梳顺头发", ((TextView) train.findViewById(R.id.train_title)).getText().toString());
		assertEquals("05:00", ((TextView) train.findViewById(R.id.train_remain_time)).getText().toString());
		// Advancing the paused main looper by 42 s takes the countdown from 05:00 to 04:18 (300 −
		// 42 = 258 s). Those 42 seconds are what finishing saves below.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(42));
		assertEquals("04:18", ((TextView) train.findViewById(R.id.train_remain_time)).getText().toString());
		assertEquals(train.getString(R.string.wancheng), train.header_right_button.getText().toString());
		train.header_right_button.performClick();
		assertTrue(train.isFinishing());
		Settle.settle();

		// Today's record comes first in the latest term, and type 1 in term 1 totals the 42
		// seconds trained.
		Record today = RecordDB.listLatestTermRecord().get(0);
		assertEquals(RecordDB.getFormatToday(), today.date);
		assertEquals(42, RecordDB.countTimeByType(1, 1));
		// the plan keeps today's row selected and now offers its diary
		row(plan, 0).findViewById(R.id.train_list_write).performClick();
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.write_diary_text));
	}

	@Test
	public void oneRecordADayAndSameTypeAddsUp() {
		// Two inserts of the same type on the same day still make one record and one train row,
		// whose duration adds up to 30 + 20 = 50. A different type adds a second train row.
		assertTrue(RecordDB.insertRecord(30, 1));
		assertTrue(RecordDB.insertRecord(20, 1));
		assertEquals(1, RecordDB.queryTrainedDay());
		assertEquals(1, trainRows()[0]);
		assertEquals(50, trainRows()[1]);
		assertTrue(RecordDB.insertRecord(10, 2));
		assertEquals(2, trainRows()[0]);
		assertEquals(50, RecordDB.countTimeByType(1, 1));
		assertEquals(10, RecordDB.countTimeByType(2, 1));
	}

	@Test
	public void aFullTermOpensTheNextAndThePlanStartsAgain() {
		// Gives every day of the plan a record in term 1, so the latest term moves to 2 before
		// anything is stored in it.
		for (int day = 1; day <= RI.getPlanCount(); day++) {
			DoDB.getDB().execSQL("insert into record (t_date, term_num) values (?, 1)", new Object[] { 20260100 + day });
		}
		assertEquals(2, RecordDB.queryLatestTerm());
		// The first record of the new term. The plan then selects its first row again, which shows
		// a summary.
		RecordDB.insertRecord(60, 1);
		assertEquals(1, RecordDB.listLatestTermRecord().size());
		assertEquals(2, RecordDB.queryLatestTerm());
		TrainListActivity plan = openPlan();
		assertNotNull(row(plan, 0).findViewById(R.id.train_list_child_summary));
	}

	@Test
	public void diaryAndPhotoNeedAPractisedDay() throws Exception {
		// Day 1 is practised, so the plan selects day 2, which has no record.
		DoDB.getDB().execSQL("insert into record (t_date, term_num) values (20260101, 1)");
		TrainListActivity plan = openPlan();
		// day 1 is practised, so day 2 is selected and has nothing to write to
		row(plan, 1).findViewById(R.id.train_list_write).performClick();
		assertEquals("练习了才会有成果哦", ShadowToast.getTextOfLatestToast());
		row(plan, 1).findViewById(R.id.train_list_camera).performClick();
		// The camera button on an unpractised day opens no dialog, and updateContent on a day
		// index with no record returns false.
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(RecordDB.updateContent(plan, "no such day", 99));

		// Tapping day 1's title selects it, so diary and photo now go to its record.
		row(plan, 0).findViewById(R.id.train_list_titleView).performClick();
		Settle.settle();
		row(plan, 0).findViewById(R.id.train_list_write).performClick();
		Dialog diary = ShadowDialog.getLatestDialog();
		((EditText) diary.findViewById(R.id.write_diary_text)).setText("马尾扎歪了");
		diary.findViewById(R.id.custom_dialog_ok).performClick();
		Settle.settle();
		assertEquals("马尾扎歪了", RecordDB.listLatestTermRecord().get(0).content);
		row(plan, 0).findViewById(R.id.train_list_write).performClick();
		assertEquals("马尾扎歪了", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.write_diary_text)).getText().toString());

		row(plan, 0).findViewById(R.id.train_list_camera).performClick();
		// Item 1 of the picture dialog's list starts an activity for a result with
		// REQUEST_CODE_PHOTO.
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_list)).performItemClick(1);
		ShadowActivity.IntentForResult pick = shadowOf(plan).getNextStartedActivityForResult();
		assertEquals(HeaderActivty.REQUEST_CODE_PHOTO, pick.requestCode);
		// a camera answers with no data: the photo is the file the picker asked it to write
		Uri output = Uri.fromFile(HomeTest.writePicture(plan, "camera.png"));
		// The file written by HomeTest.writePicture is set as the temp uri the result handler
		// reads. The record then keeps that uri's string form.
		plan.mTempImageUri = output;
		plan.onActivityResult(pick.requestCode, Activity.RESULT_OK, null);
		Settle.settle();
		assertEquals(output.toString(), RecordDB.listLatestTermRecord().get(0).picture);
	}
}
