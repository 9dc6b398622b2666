/*
 * Schedules weekly workout reminders and shows a notification when one fires. On creation the
 * service registers one receiver for a schedule-changed action and the seven weekday actions, then
 * calls load_nearest_alarm. That method cancels every weekday alarm and, if the need_notify option
 * is on, sets a weekly repeating alarm for each enabled SchemaBean read from the alarm file. Each
 * alarm broadcasts its weekday action back to the same receiver, which calls doNotify; the
 * schedule-changed action reloads all alarms.
 */
package com.mm999.meiriyifa.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.text.TextUtils;

import com.mm999.meiriyifa.R;
import com.mm999.meiriyifa.SplashActivity;
import com.mm999.meiriyifa.bean.SchemaBean;
import com.mm999.meiriyifa.frame.RI;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SchemaService extends Service{

	/**
	 * setAlarm uses SchemaBean.dayOfWeek as the index into this array and into
	 * RI.WEEKDAY_IN_CALENDAR, so it must stay within 0 to 6.
	 */
	private static final String[] ACTION_NOTIFY_WEEKDAYS = new String[] {
			"ACTION_NOTIFY_MONDAY", "ACTION_NOTIFY_TUESDAY",
			"ACTION_NOTIFY_WEDNESDAY", "ACTION_NOTIFY_THURSDAY",
			"ACTION_NOTIFY_FRIDAY", "ACTION_NOTIFY_SATURDAY",
			"ACTION_NOTIFY_SUNDAY" };
	
	AlarmManager am;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

		IntentFilter filter = new IntentFilter();
		filter.addAction("ACTION_SCHEMA_CHANGED");
		for (String actionItem : ACTION_NOTIFY_WEEKDAYS) {
			filter.addAction(actionItem);
		}
		registerReceiver(myBroadCastReceiver, filter);
		
		load_nearest_alarm();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		RI.unregistReceiverSafety(this, myBroadCastReceiver);
		// Starting itself from onDestroy brings the service back, and its onCreate registers the
		// receiver and schedules the alarms again.
		startService(new Intent(this, SchemaService.class));
	}

	/**
	 * Each cancel matches the PendingIntent setAlarm builds (same action, package and request code
	 * 0), whatever trigger time it was set for.
	 */
	private void removeAllAlarms() {
		for (String actionItem : ACTION_NOTIFY_WEEKDAYS) {
			Intent i =new Intent(actionItem);
			i.setPackage(getPackageName());
			
			PendingIntent cancelPI = PendingIntent.getBroadcast(this,0,i,0);
			am.cancel(cancelPI);
		}
	}
	
	public void load_nearest_alarm() {
		// Cancelling first means disabled items, or need_notify being off, leave no stale alarm
		// behind.
		removeAllAlarms();
		if (RI.loadOptionTrue(this,"need_notify")) {
			File privTimeFile = RI.getAlarmPlistFile(this);
			ArrayList<SchemaBean> alarmData = RI.loadAlarmData(privTimeFile);

			for (int i = 0; i < alarmData.size(); i++) {
				SchemaBean schemaitem = alarmData.get(i);
				if (schemaitem.isAlarmOn()) {
					setAlarm(schemaitem);
				}
			}
		}
	}

	private void setAlarm(SchemaBean schemaBean) {
		Calendar calendar = Calendar.getInstance();
		long currentTimeMillis = calendar.getTimeInMillis();
		calendar.set(Calendar.DAY_OF_WEEK,
				RI.WEEKDAY_IN_CALENDAR[schemaBean.dayOfWeek]);
		// time is packed as HHMM, e.g. 1930 gives hour 19 and minute 30.
		calendar.set(Calendar.HOUR_OF_DAY, schemaBean.time / 100);
		calendar.set(Calendar.MINUTE, schemaBean.time % 100);
		calendar.set(Calendar.SECOND, 0);
	
		// A slot already past this week moves to the same slot next week, so the first trigger is
		// never in the past.
		if(calendar.getTimeInMillis()<currentTimeMillis){
			calendar.add(Calendar.WEEK_OF_YEAR, 1);
		}
		
		RI.log("已经设置锻炼提醒:"+new SimpleDateFormat("yyyy-MM-dd kk:mm:ss").format(calendar.getTimeInMillis()));
		Intent i =new Intent(ACTION_NOTIFY_WEEKDAYS[schemaBean.dayOfWeek]);
		i.setPackage(getPackageName());
		
		// Enabled items with the same dayOfWeek give an equal PendingIntent, so the later
		// setRepeating replaces the earlier alarm.
		PendingIntent pi = PendingIntent.getBroadcast(this, 0, i, 0);
		
		am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY * 7, pi);
	}
	
	
	public void doNotify(String message) {
		Intent i = new Intent(this,SplashActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		PendingIntent pi = PendingIntent.getActivity(this, 0, i,0);

		CharSequence tickerText = getString(R.string.alarm_notify_title);
		// A null or empty message, as the receiver passes, falls back to the default text.
		if(TextUtils.isEmpty(message)){
			message = getString(R.string.alarm_notify_message);
		}
		Notification notification = new Notification(R.drawable.icon, tickerText,
				System.currentTimeMillis());
		
		notification.defaults |= Notification.DEFAULT_ALL;
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.setLatestEventInfo(this, tickerText, message, pi);

		RI.showNotify(this,R.id.notify_schema,notification);
	}
	
	
	
	public BroadcastReceiver myBroadCastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if("ACTION_SCHEMA_CHANGED".equals(action))
			{
				// Runs off the main thread because reloading reads the alarm file.
				new Thread(){
					@Override
					public void run() {
						load_nearest_alarm();
					}
				}.start();
			} else if (RI.isContainString(ACTION_NOTIFY_WEEKDAYS, action)) {
				doNotify(null);
			}

		}
	};


}
