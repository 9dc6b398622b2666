/*
 * Drives HomeActivity under Robolectric and asserts on views, started intents and RecordDB rows.
 * It covers the picture wall, the practice count line, the profile dialog, the navigation buttons
 * and the splash. Each test seeds records, either through RecordDB or with raw SQL on the record
 * table, and opens a fresh activity. Every step that changes data is followed by Settle.settle
 * before any view is read. The slot and resId helpers find a wall cell's image and the drawable
 * resource it was created from. writePicture makes a real PNG file, so a picked file Uri points at
 * data that decodes; RecordTest reuses it.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * setup takes the activity through create, start, postCreate, resume and visible. The settle
	 * afterwards comes before any wall or count assertion; splashSlidesAwayAfterItsTime shows that
	 * straight after setup the splash is still up.
	 */
	private HomeActivity openHome() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Settle.settle();
		return home;
	}

	private static View slot(Activity home, int page, int index) {
		// The flow view's children are pages (each a GridView, as the reuse check in the first
		// test casts it), and each page's children are cells.
		ViewGroup wall = (ViewGroup) home.findViewById(R.id.main_pictures_flowview);
		// page and index count from 0. An index beyond the cells laid out makes getChildAt return
		// null, and the findViewById call then throws NullPointerException.
		return ((ViewGroup) wall.getChildAt(page)).getChildAt(index).findViewById(R.id.home_grid_image);
	}

	private static int resId(View slot) {
		ImageView v = (ImageView) slot;
		// Robolectric's shadow records the resource a drawable was built from. 0 stands for no
		// drawable at all, so assertEquals(0, ...) means the slot shows no marker. A photo is set
		// as the background, not the drawable, so it does not show here.
		return v.getDrawable() == null ? 0 : shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static File writePicture(Activity a, String name) throws Exception {
		// The file goes in the app's files directory and replaces any earlier file of the same
		// name.
		File file = new File(a.getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// The quality argument of 100 is ignored for PNG, which is lossless.
			// try-with-resources closes the stream before the File is returned, so the image is
			// complete when the caller turns it into a Uri.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	@Test
	public void practisedDayShowsOnWallAndCountAndTakesAPhoto() throws Exception {
		HomeActivity home = openHome();
		// The row is inserted first and the change broadcast is sent after it; the count and wall
		// are only read after the broadcast and a settle.
		RecordDB.insertRecord(90, 1);
		RI.sendMyBroadcast(home, "ACTION_RECORD_CHANGED");
		Settle.settle();
		assertEquals("学习美发: 1 天", ((TextView) home.findViewById(R.id.main_durationTV)).getText().toString());
		assertEquals(R.drawable.image_new_red, resId(slot(home, 0, 0)));
		// today is recorded, so the slot after it offers nothing new
		assertEquals(0, resId(slot(home, 0, 1)));

		// Clicking a recorded slot with no picture yet opens a list dialog, and item 1 of that
		// list launches an ACTION_PICK for a result.
		slot(home, 0, 0).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		shadowOf((ListView) picker.findViewById(R.id.custom_dialog_list)).performItemClick(1);
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri photo = Uri.fromFile(writePicture(home, "day1.png"));
		// receiveResult hands RESULT_OK and the file Uri back to the activity as if the picker had
		// answered. After the settle, the Uri string is stored on the first record of the latest
		// term, and the slot's background is a bitmap decoded from that file.
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		Settle.settle();
		assertEquals(photo.toString(), RecordDB.listLatestTermRecord().get(0).picture);
		assertTrue(slot(home, 0, 0).getBackground() instanceof BitmapDrawable);

		slot(home, 0, 0).performClick();
		Intent view = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/*", view.getType());
		assertEquals(photo, view.getData());
		// the cell, reused for an empty slot, keeps no picture
		GridView page = (GridView) ((ViewGroup) home.findViewById(R.id.main_pictures_flowview)).getChildAt(0);
		// Passing slot 0's own cell as convertView makes the adapter rebind that exact view for
		// position 2, which has no record.
		page.getAdapter().getView(2, (View) slot(home, 0, 0).getParent(), page);
		assertNull(slot(home, 0, 0).getBackground());
	}

	@Test
	public void slotsFollowRecordsAcrossPages() {
		// Sixteen term-1 rows are written straight to the table before the activity opens. Their
		// t_date values rise by one with each day, so their order follows day.
		for (int day = 1; day <= 16; day++) {
			DoDB.getDB().execSQL("insert into record (t_date, term_num) values (?, 1)", new Object[] { 20260100 + day });
		}
		HomeActivity home = openHome();
		// A right-to-left drag makes page 1 the visible page, as wallPagesSwipeLeftAndRight
		// checks, before its cells are read.
		swipe(home.findViewById(R.id.main_pictures_flowview), 250, 50);
		Settle.settle();
		// record 16 (index 15) is slot 0 of the second page; the slot after it is new, as it is not today
		assertEquals(R.drawable.image_new_red, resId(slot(home, 1, 0)));
		// Index 15 is on page 1 at slot 0, so a page holds 15 slots (15 / 15 = page 1, 15 % 15 =
		// slot 0). The slot after the last record gets image_new, and the one after that shows
		// nothing.
		assertEquals(R.drawable.image_new, resId(slot(home, 1, 1)));
		assertEquals(0, resId(slot(home, 1, 2)));
		// The seventh cell of page 0 carries a fixed text label in home_grid_text, separate from
		// its image.
		assertEquals("一款", ((TextView) ((ViewGroup) slot(home, 0, 6).getParent()).findViewById(R.id.home_grid_text)).getText());
		// A new slot starts TrainListActivity. A blank slot starts nothing, so
		// getNextStartedActivity returns null.
		slot(home, 1, 1).performClick();
		assertEquals(TrainListActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		slot(home, 1, 2).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void wallPagesSwipeLeftAndRight() {
		HomeActivity home = openHome();
		ViewGroup wall = (ViewGroup) home.findViewById(R.id.main_pictures_flowview);
		// Dragging from x 250 to 50 shows page 1 and hides page 0 (GONE). The reverse drag shows
		// page 0 again.
		swipe(wall, 250, 50);
		assertEquals(View.VISIBLE, wall.getChildAt(1).getVisibility());
		assertEquals(View.GONE, wall.getChildAt(0).getVisibility());
		swipe(wall, 50, 250);
		assertEquals(View.VISIBLE, wall.getChildAt(0).getVisibility());
	}

	private static void swipe(View v, float fromX, float toX) {
		// All four events share the down time t and are spaced 50 ms apart at y 50. The middle
		// move lies halfway along, e.g. x 150 for a drag from 250 to 50. They are dispatched to
		// the view itself, not through the window.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, toX, 50, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, toX, 50, 0));
	}

	@Test
	public void profileNameAndAvatarAreSaved() {
		HomeActivity home = openHome();
		// Clicking the name line opens the profile dialog. The icon inside it launches an activity
		// for a result, and that result carries a Bitmap in the "data" extra.
		home.findViewById(R.id.main_nameTV).performClick();
		Dialog profile = ShadowDialog.getLatestDialog();
		((EditText) profile.findViewById(R.id.user_info_name)).setText("小美");
		profile.findViewById(R.id.user_info_icon).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Bitmap avatar = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("data", avatar));
		// Only the dialog's OK button saves. After it, the name line shows its prefix followed by
		// the name, and the avatar file is not empty.
		profile.findViewById(R.id.custom_dialog_ok).performClick();
		Settle.settle();
		assertEquals("亲爱的: 小美", ((TextView) home.findViewById(R.id.main_nameTV)).getText().toString());
		assertTrue(RI.getAvatarFile(home).length() > 0);

		// Reopening the dialog loads the saved name into the field and the saved avatar as a
		// BitmapDrawable.
		home.findViewById(R.id.main_nameTV).performClick();
		Dialog again = ShadowDialog.getLatestDialog();
		assertEquals("小美", ((EditText) again.findViewById(R.id.user_info_name)).getText().toString());
		assertTrue(((ImageView) again.findViewById(R.id.user_info_icon)).getDrawable() instanceof BitmapDrawable);
		// a picker answer with no picture keeps the saved avatar
		again.findViewById(R.id.user_info_icon).performClick();
		shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertTrue(RI.getAvatarFile(home).length() > 0);
		// an emptied name is saved as it is
		((EditText) again.findViewById(R.id.user_info_name)).setText("");
		again.findViewById(R.id.custom_dialog_ok).performClick();
		Settle.settle();
		assertEquals("亲爱的: ", ((TextView) home.findViewById(R.id.main_nameTV)).getText().toString());
	}

	@Test
	public void buttonsOpenTheirScreensAndShare() {
		HomeActivity home = openHome();
		// buttons and screens are paired by index. Only the three WebViewActivity entries, indexes
		// 3 to 5, carry EXTRA_WEB_URL, which is what i >= 3 checks.
		int[] buttons = { R.id.main_button1, R.id.main_button2, R.id.main_button3, R.id.main_button4, R.id.main_button5, R.id.main_button6 };
		Class<?>[] screens = { TrainListActivity.class, TrainRecordActivity.class, SchemaActivity.class,
				WebViewActivity.class, WebViewActivity.class, WebViewActivity.class };
		for (int i = 0; i < buttons.length; i++) {
			home.findViewById(buttons[i]).performClick();
			Intent it = shadowOf(home).getNextStartedActivity();
			assertEquals(screens[i].getName(), it.getComponent().getClassName());
			assertEquals(i >= 3, it.hasExtra("EXTRA_WEB_URL"));
		}
		home.header_left_button2.performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// Sharing wraps a send intent in ACTION_CHOOSER. The wrapped intent is read back from
		// EXTRA_INTENT, and its EXTRA_TEXT must equal the share_text string.
		home.header_right_button2.performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(home.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void splashSlidesAwayAfterItsTime() {
		// The activity is built without openHome, so nothing has settled yet. The splash is
		// visible, and admobView holds exactly one child.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		assertEquals(View.VISIBLE, home.findViewById(R.id.splash_image).getVisibility());
		assertEquals(1, ((ViewGroup) home.findViewById(R.id.admobView)).getChildCount());
		// The splash is only expected to be GONE after two settle calls.
		Settle.settle();
		Settle.settle();
		assertEquals(View.GONE, home.findViewById(R.id.splash_image).getVisibility());
	}
}
