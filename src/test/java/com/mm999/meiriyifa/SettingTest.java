/*
 * Drives the settings screen under Robolectric and checks its three list rows: row 0 binds or
 * unbinds Weibo through the sign-in dialog of the Weibo stub, row 1 asks before it clears the
 * practice records, and row 2 shows the about text. Every test follows the same order: open the
 * activity with EXTRA_AUTH_WEIBO, act on a row or a dialog, then call Settle.settle so background
 * work and the callbacks it posts finish before an assertion reads the toggle, a toast or the
 * database. The first test also opens TrainRecordActivity, which shares the report only while a
 * token is saved.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
	/**
	 * The extra goes straight to the activity. aCancelledBindingSavesNothing opens with true and
	 * answers a dialog without clicking anything first, so with true the sign-in dialog is
	 * expected to open at once.
	 */
	private static SettingActivity openSettings(boolean authWeibo) {
		return Robolectric.buildActivity(SettingActivity.class,
				new Intent().putExtra("EXTRA_AUTH_WEIBO", authWeibo)).setup().get();
	}

	private static CompoundButton weiboToggle(SettingActivity settings) {
		// Settles first because the rows, and the toggle's state after a dialog answer, are in
		// place only after posted work has run. Child 0 is the Weibo row.
		Settle.settle();
		ListView list = (ListView) settings.findViewById(R.id.setting_listview);
		return (CompoundButton) list.getChildAt(0).findViewById(R.id.setting_item_toggle);
	}

	/**
	 * Clicks a button on the newest AlertDialog, the one Weibo.authorize shows. BUTTON_POSITIVE
	 * makes and delivers a token, and BUTTON_NEGATIVE calls onCancel.
	 */
	private static void answerWeibo(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		Settle.settle();
	}

	@Test
	public void bindingWeiboLetsTheReportBeShared() {
		SettingActivity settings = openSettings(false);
		assertFalse(weiboToggle(settings).isChecked());
		shadowOf((ListView) settings.findViewById(R.id.setting_listview)).performItemClick(0);
		answerWeibo(DialogInterface.BUTTON_POSITIVE);
		assertEquals(settings.getString(R.string.auth_success), ShadowToast.getTextOfLatestToast());
		assertTrue(weiboToggle(settings).isChecked());
		assertFalse(RI.getSavedToken(settings).getToken().isEmpty());

		RecordDB.insertRecord(60, 1);
		TrainRecordActivity records = Robolectric.buildActivity(TrainRecordActivity.class).setup().get();
		records.findViewById(R.id.record_share_page).performClick();
		Settle.settle();
		assertEquals(records.getString(R.string.weibo_share_success), ShadowToast.getTextOfLatestToast());

		// Clicking the Weibo row while it is bound unbinds it without a dialog being answered, so
		// the next share is refused with the bind prompt.
		shadowOf((ListView) settings.findViewById(R.id.setting_listview)).performItemClick(0);
		assertFalse(weiboToggle(settings).isChecked());
		// No settle comes before the assertion, so the refusal toast is expected at once, with no
		// background work.
		records.findViewById(R.id.record_share_page).performClick();
		assertEquals(records.getString(R.string.please_bind_weibo), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aCancelledBindingSavesNothing() {
		SettingActivity settings = openSettings(true);
		answerWeibo(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(settings.getString(R.string.auth_cancel), ShadowToast.getTextOfLatestToast());
		assertTrue(RI.getSavedToken(settings).getToken().isEmpty());
		assertFalse(weiboToggle(settings).isChecked());
	}

	@Test
	public void clearingEmptiesThePractiseRecords() {
		DoDB.getDB().execSQL("insert into record (t_date, term_num) values (20260101, 1)");
		RecordDB.insertRecord(60, 1);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SettingActivity settings = openSettings(false);
		ListView list = (ListView) settings.findViewById(R.id.setting_listview);
		shadowOf(list).performItemClick(1);
		// Cancel on the confirm dialog must keep both records: the one inserted by hand and
		// today's. That leaves two trained days.
		ShadowDialog.getLatestDialog().findViewById(R.id.custom_dialog_cancel).performClick();
		Settle.settle();
		assertEquals(2, RecordDB.queryTrainedDay());

		shadowOf(list).performItemClick(1);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals(settings.getString(R.string.dialog_clear_cache_title),
				((TextView) ask.findViewById(R.id.custom_dialog_title)).getText().toString());
		ask.findViewById(R.id.custom_dialog_ok).performClick();
		assertEquals(settings.getString(R.string.clear_cache_success), ShadowToast.getTextOfLatestToast());
		Settle.settle();
		assertEquals(0, RecordDB.queryTrainedDay());
		assertEquals(0, RecordDB.countTimeByType(1, 1));
		// HomeActivity was created before the clear, so this checks that the home screen's day
		// count is refreshed to 0 and not only the database.
		assertEquals("学习美发: 0 天", ((TextView) home.findViewById(R.id.main_durationTV)).getText().toString());

		shadowOf(list).performItemClick(2);
		assertEquals(settings.getString(R.string.about_app),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.about_summary)).getText().toString());
	}
}
