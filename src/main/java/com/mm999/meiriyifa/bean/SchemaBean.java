/*
 * Holds one weekday schedule entry with a time value and an alarm on/off flag. It converts to and
 * from an Integer map for storage, and its day index picks a name from the weekdays resource
 * array.
 */
package com.mm999.meiriyifa.bean;

import android.content.Context;

import com.mm999.meiriyifa.R;

import java.util.HashMap;

public class SchemaBean {
	public static final int ALARM_ON = 1;
	public static final int ALARM_OFF  = 0;
	public int id, time, dayOfWeek;
	public boolean isAlarmOn() {
		return (alarm == ALARM_ON);
	}
	public int alarm;
	public SchemaBean() {
		this.id = 0;
		this.time = 2000;
		this.dayOfWeek = 0;
		this.alarm = ALARM_OFF;
	}
	/**
	 * The id is set to the day index, so the two always match.
	 */
	public SchemaBean(int day) {
		this.id = day;
		this.time = 2000;
		this.dayOfWeek = day;
		this.alarm = ALARM_OFF;
	}
	
	public String getDayOfWeekStr(Context context) {
		String[] weekdays = context.getResources().getStringArray(R.array.weekdays);
		// dayOfWeek must be a valid index into the weekdays array.
		return weekdays[this.dayOfWeek];
	}
	
	public HashMap<String, Integer> convertToMap() {
		HashMap<String, Integer> map = new HashMap<String, Integer>();
		map.put("time", this.time);
		map.put("alarm", this.alarm);
		map.put("dayOfWeek", this.dayOfWeek);
		return map;
	}
	
	/**
	 * The id is not stored in the map; it is rebuilt from dayOfWeek. A missing key makes intValue
	 * fail on a null value.
	 */
	public static SchemaBean initWithMap(HashMap<String, Integer> map) {
		SchemaBean bean = new SchemaBean();
		bean.time = map.get("time").intValue();
		bean.alarm = map.get("alarm").intValue();
		bean.dayOfWeek = map.get("dayOfWeek").intValue();
		bean.id = bean.dayOfWeek;
		return bean;
	}
}
