/*
 * Plain holder for one record's date, id, duration, type, content and picture.
 */
package com.mm999.meiriyifa.bean;

public class Record {
	public int date;
	public int recId;
	public int duration;
	public int type;
	public String content, picture;
}
