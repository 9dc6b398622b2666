/*
 * Tests the weekly reminder schedule: the day cells of SchemaActivity's grid, the alarms that
 * SchemaService sets, and the plist file the days are stored in. A day's time and switch are saved
 * at once. Alarms are set only when the need_notify option is on. SchemaService is created before
 * anything that should schedule, and alarms and notifications are read from Robolectric's shadows.
 */
package com.mm999.meiriyifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.mm999.meiriyifa.bean.SchemaBean;
import com.mm999.meiriyifa.frame.RI;
import com.mm999.meiriyifa.service.SchemaService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import xmlwise.Plist;

@RunWith(RobolectricTestRunner.class)
public class SchemaTest {
	private static List<ShadowAlarmManager.ScheduledAlarm> alarms() {
		Context app = RuntimeEnvironment.getApplication();
		// Every scheduled alarm of the app's AlarmManager, as its shadow recorded them.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	private static View cell(SchemaActivity schema, int position) {
		// Positions 0 to 6 are days, with 2 being the Wednesday cell, as the first test checks.
		// Position 7 is the cell that switches reminders on.
		return ((GridView) schema.findViewById(R.id.schema_gridview)).getChildAt(position);
	}

	@Test
	public void setWednesdayAndSwitchRemindersOn() {
		Robolectric.buildService(SchemaService.class).create();
		SchemaActivity schema = Robolectric.buildActivity(SchemaActivity.class).setup().get();
		// A day starts at 20:00, and no alarm exists yet.
		assertEquals("20:00", ((TextView) cell(schema, 2).findViewById(R.id.schema_time)).getText().toString());
		assertEquals(0, alarms().size());

		cell(schema, 2).findViewById(R.id.schema_item_layout).performClick();
		Dialog chooser = ShadowDialog.getLatestDialog();
		((NumberPicker) chooser.findViewById(R.id.time_chooser_hour)).setValue(7);
		((NumberPicker) chooser.findViewById(R.id.time_chooser_min)).setValue(30);
		((CheckBox) chooser.findViewById(R.id.time_chooser_alarm)).setChecked(true);
		chooser.findViewById(R.id.custom_dialog_ok).performClick();
		Settle.settle();
		// The picked 7:30 is shown as "07:30" plus a separate "am" field. The alarm_on background
		// marks the day as switched on.
		assertEquals("07:30", ((TextView) cell(schema, 2).findViewById(R.id.schema_time)).getText().toString());
		assertEquals("am", ((TextView) cell(schema, 2).findViewById(R.id.schema_noon)).getText().toString());
		assertEquals(R.drawable.alarm_on, shadowOf(cell(schema, 2).getBackground()).getCreatedFromResId());
		SchemaBean saved = RI.loadAlarmData(RI.getAlarmPlistFile(schema)).get(2);
		// The time is stored as hour × 100 + minute: 7 × 100 + 30 = 730.
		assertEquals(730, saved.time);
		assertTrue(saved.isAlarmOn());
		// The day is switched on, but need_notify is still off, so nothing is scheduled yet.
		assertEquals(0, alarms().size());

		// Cell 7 turns need_notify on, and one weekly alarm is then set for Wednesday at 7:30.
		cell(schema, 7).findViewById(R.id.schema_item_layout).performClick();
		Settle.settle();
		assertTrue(RI.loadOptionTrue(schema, "need_notify"));
		assertEquals(R.drawable.alarm_on, shadowOf(cell(schema, 7).getBackground()).getCreatedFromResId());
		assertEquals(1, alarms().size());
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().get(0).triggerAtTime);
		assertEquals(Calendar.WEDNESDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms().get(0).interval);
	}

	@Test
	public void everyAlarmIsWithinTheComingWeekAndOffClearsThem() {
		File plist = RI.getAlarmPlistFile(RuntimeEnvironment.getApplication());
		ArrayList<Object> days = new ArrayList<Object>();
		// Each of the seven days is switched on at time 0. Day indexes run 0 to 6 and are written
		// to the plist as maps.
		for (int day = 0; day < 7; day++) {
			SchemaBean bean = new SchemaBean(day);
			bean.time = 0;
			bean.alarm = SchemaBean.ALARM_ON;
			days.add(bean.convertToMap());
		}
		RI.copyString2File(Plist.toPlist(days), plist.getAbsolutePath());
		// need_notify is saved before the service is created, so creating it schedules all seven
		// alarms.
		RI.savePrefs(RuntimeEnvironment.getApplication(), "need_notify", true);
		Robolectric.buildService(SchemaService.class).create();
		long now = System.currentTimeMillis();
		assertEquals(7, alarms().size());
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms()) {
			// Each alarm falls after now and within seven days of it.
			assertTrue(alarm.triggerAtTime > now);
			assertTrue(alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY * 7);
		}
		SchemaBean first = RI.loadAlarmData(plist).get(0);
		assertEquals(0, first.dayOfWeek);
		assertEquals(0, first.time);
		assertTrue(first.isAlarmOn());

		RI.savePrefs(RuntimeEnvironment.getApplication(), "need_notify", false);
		// With need_notify off, the schedule-changed broadcast clears every alarm.
		RI.sendMyBroadcast(RuntimeEnvironment.getApplication(), "ACTION_SCHEMA_CHANGED");
		Settle.settle();
		assertEquals(0, alarms().size());
	}

	@Test
	public void aFiredAlarmNotifiesAndOpensTheApp() {
		Context app = RuntimeEnvironment.getApplication();
		Robolectric.buildService(SchemaService.class).create();
		// The Wednesday broadcast alone, without any alarm set, makes the service post one
		// notification. That notification's content intent opens SplashActivity.
		RI.sendMyBroadcast(app, "ACTION_NOTIFY_WEDNESDAY");
		Settle.settle();
		List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, shown.size());
		Notification n = shown.get(0);
		assertEquals(app.getString(R.string.alarm_notify_title), shadowOf(n).getContentTitle().toString());
		assertEquals(app.getString(R.string.alarm_notify_message), shadowOf(n).getContentText().toString());
		assertEquals(SplashActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
