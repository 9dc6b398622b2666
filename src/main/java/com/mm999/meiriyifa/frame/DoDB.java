/*
 * Opens the app's SQLite file meiriyifa.db at schema version 1 and creates its record, train and
 * fav tables on the first open. getInstance builds a fresh helper from the application context and
 * stores it and its writable database in static fields. getDB hands out that database and returns
 * null until getInstance has run once.
 */
package com.mm999.meiriyifa.frame;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's SQLite database: day records, practice times per type, and saved articles.
 */
public class DoDB extends SQLiteOpenHelper {
	private static DoDB sInstance;
	private static SQLiteDatabase sDB;

	private DoDB(Context context) {
		super(context, "meiriyifa.db", null, 1);
	}

	/** Opens the database for this context; a new context (a new Application) opens it anew. */
	public static synchronized DoDB getInstance(Context context) {
		sInstance = new DoDB(context.getApplicationContext());
		sDB = sInstance.getWritableDatabase();
		return sInstance;
	}

	public static SQLiteDatabase getDB() {
		return sDB;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// t_date defaults to today as yyyyMMdd in local time, the value RecordDB.getFormatToday
		// gives, because RecordDB.insertRecord sets only term_num.
		db.execSQL("create table record (_id integer primary key autoincrement,"
				+ " t_date integer default (cast(strftime('%Y%m%d','now','localtime') as integer)),"
				+ " term_num integer, picture text, content text)");
		db.execSQL("create table train (_id integer primary key autoincrement,"
				+ " rec_id integer, type integer, duration integer, picture text)");
		db.execSQL("create table fav (_id integer primary key autoincrement,"
				+ " title text, icon text, desc text, html text)");
	}

	/**
	 * Empty, so existing tables stay as they are whatever the old version was.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
