/*
 * Stores and reads daily workout data in SQLite through the database handle from DoDB: one record
 * row per day, train rows per exercise type linked by rec_id, and separate fav rows keyed by
 * title. Record rows are grouped into numbered terms, and a term is full once it holds
 * RI.getPlanCount() rows. insertRecord creates today's record on first use, assigning it the term
 * from queryLatestTerm, then adds to or creates the train row for the given type. The term
 * queries, listings and duration sums all read the same two tables. Methods that change a record
 * send a broadcast on success so other screens can refresh.
 */
package com.mm999.meiriyifa;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.mm999.meiriyifa.bean.Record;
import com.mm999.meiriyifa.bean.SubCategory;
import com.mm999.meiriyifa.frame.DoDB;
import com.mm999.meiriyifa.frame.RI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class RecordDB {
    private static final String Table_Record = "record";
    private static final String Table_Train = "train";

    /**
     * 记录一条时间
     * 
     * @param duration
     *            运动时间（秒）
     * @param type
     *            运动类型
     * @return
     */
    public static boolean insertRecord(int duration, int type) {
	// Starts true so that adding to an existing type's duration counts as success; only a failed
	// insert of a new train row sets it false.
	boolean mResult = true;
	int mToday = getFormatToday();
	Cursor mCursor = null;
	try {
	    // 查询是否有今天的记录
	    String mSql = RI.buildString("select _id from " + Table_Record
		    + " where t_date=", mToday);
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    // A missing or empty cursor means today has no record row yet, so one is created in the
	    // current term before its id is looked up.
	    if (mCursor == null || mCursor.getCount() <= 0) {
		// 没有在 record 表中创建
		int mNowTerm = queryLatestTerm();
		ContentValues mValue = new ContentValues();
		mValue.put("term_num", mNowTerm);
		DoDB.getDB().insert(Table_Record, null, mValue);
	    }

	    // 查询 rec_id
	    int mRecId = -1;
	    // The same query runs again so that the row created just above is found and its _id read.
	    mCursor.close();
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		mRecId = mCursor.getInt(0);
	    }

	    // Stays -1 when the second query still finds no row for today; no train row is written
	    // then.
	    if (mRecId <= -1) {
		// 没有今天的记录？
		return false;
	    }

	    // 查询该类型有没有新加
	    mSql = "select rec_id from " + Table_Train
		    + " where type=? and rec_id=?";
	    String[] args = { String.valueOf(type), String.valueOf(mRecId) };
	    mCursor.close();
	    mCursor = DoDB.getDB().rawQuery(mSql, args);
	    // Each (type, rec_id) pair keeps a single train row: repeat sessions of one type on one
	    // day add seconds to it, for example 300 then 120 gives 420.
	    if (mCursor != null && mCursor.getCount() > 0) {
		// 有
		mSql = "update train set duration=duration+? where type=? and rec_id=?";
		DoDB.getDB().execSQL(
			mSql,
			new Object[] { duration, type, mRecId });
		return mResult;
	    } else {
		// 没有
		ContentValues mValue = new ContentValues();
		mValue.put("duration", duration);
		mValue.put("rec_id", mRecId);
		mValue.put("type", type);
		mResult = DoDB.getDB().insert(Table_Train, null, mValue) == -1 ? false
			: true;
	    }
	} finally {
	    // Closes whichever cursor is open last; each earlier cursor is closed just before the
	    // variable is reused.
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    /**
     * 记录一条运动记录的图片路径
     * 
     * @param pic
     * @return
     */
    public static boolean updateTrainPicture(String pic, int _id) {
	// Matches a train row by its own _id, not by rec_id, and returns true only when at least one
	// row changed.
	String mWhereClause = RI.buildString("_id=", _id);
	ContentValues mValue = new ContentValues();
	mValue.put("picture", pic);
	return DoDB.getDB().update(Table_Train, mValue, mWhereClause, null) > 0 ? true
		: false;
    }

    /**
     * 查询当前所处的期。 每 RI.getPlanCount() 条记录一期 <br/>
     * 有一期之后，下一期在查询的时候，自动分配。
     * 
     * @return
     */
    public static int queryLatestTerm() {
	// Counts the rows that share the highest term_num and returns that number alongside the count.
	String mSql = "select count(*),term_num from "
		+ Table_Record
		+ " where term_num=(select term_num from "
		+ Table_Record
		+ " order by term_num desc limit 1)";
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    // Returns term 1 when the query produces no row at all.
	    if (mCursor == null || mCursor.getCount() <= 0) {
		return 1;
	    }
	    mCursor.moveToFirst();
	    int mCount = mCursor.getInt(0);
	    int mNowTermNum = mCursor.getInt(1);
	    // When the newest term already holds the plan count, the next number is returned; for
	    // example, with a plan count of 21, a term 2 with 21 rows gives 3, and one with 20 rows
	    // gives 2.
	    if (mCount >= RI.getPlanCount()) {
		mNowTermNum++;
	    }
	    // On an empty table count(*) is 0 and term_num is null, which reads as 0, so 0 is mapped
	    // to the first term, 1.
	    return mNowTermNum == 0 ? 1 : mNowTermNum;
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
    }

    /**
     * 查询已经训练了多少天,自创建程序开始
     * 
     * @return
     */
    public static int queryTrainedDay() {
	// Every record row counts as one trained day, across all terms.
	String mSql = "select COUNT(*) from " + Table_Record;
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor == null || mCursor.getCount() <= 0) {
		return 0;
	    }
	    mCursor.moveToFirst();
	    return mCursor.getInt(0);
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
    }

    /**
     * 查询这一个期中的已经锻炼了多少天<br/>
     * 如果查到时间是今天，则返回一期锻炼日
     * 
     * @return
     */
    public static int queryTrainedDayCurrentTerm() {
	// Counts the rows of the newest term and reads a t_date from that group, to be compared with
	// today.
	String mSql = "select count(*),t_date from "
		+ Table_Record
		+ " where term_num=(select term_num from "
		+ Table_Record
		+ " order by term_num desc limit 1)";
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor == null || mCursor.getCount() <= 0) {
		return 0;
	    }
	    mCursor.moveToFirst();
	    int mTrainedDay = mCursor.getInt(0);
	    int mDate = mCursor.getInt(1);
	    int mToday = getFormatToday();
	    // A full term counts as the plan count only if its date is today; otherwise it returns 0,
	    // because the next insert will open a new term.
	    if (mTrainedDay >= RI.getPlanCount()) {
		mTrainedDay = mToday == mDate ? RI
			.getPlanCount() : 0;
	    }
	    return mTrainedDay;
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
    }

    /**
     * 查询所有日记录的图片列表
     * 
     * @return
     */
    public static ArrayList<String> listAllRecordPictures() {
	// Rows with a null or empty picture fail length(picture)>0 and are skipped; the order follows
	// insertion by _id.
	String mSql = "select picture from record where length(picture)>0 order by _id asc";
	final ArrayList<String> mResult = new ArrayList<String>();
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
		    mResult.add(mCursor.getString(0));
		    mCursor.moveToNext();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    /**
     * 列出最新的一期
     * 
     * @return
     */
    public static ArrayList<Record> listLatestTermRecord() {
	// Uses the computed current term, which can be one above any stored term when the newest term
	// is full; the list is then empty.
	int mTerm = queryLatestTerm();
	return listRecordByTerm(mTerm);
    }

    /**
     * 列出相应期内的图文记录
     * 
     * @param term
     * @return
     */
    public static ArrayList<Record> listRecordByTerm(int term) {
	final ArrayList<Record> mResult = new ArrayList<Record>();
	// Reads columns by name, so the order of columns in the record table does not matter here.
	String mSql = RI.buildString("select * from record where term_num=",
		term, " order by _id asc");
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
		    Record mRecord = new Record();
		    mRecord.recId = mCursor.getInt(mCursor.getColumnIndex("_id"));
		    mRecord.picture = mCursor.getString(mCursor
			    .getColumnIndex("picture"));
		    mRecord.content = mCursor.getString(mCursor
			    .getColumnIndex("content"));
		    mRecord.date = mCursor.getInt(mCursor
			    .getColumnIndex("t_date"));
		    mResult.add(mRecord);
		    mCursor.moveToNext();
		}
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    public static ArrayList<Integer> listAllTerms() {
	// Newest term first; each term number appears once however many days it holds.
	String mSql = "select distinct term_num from record order by term_num desc";
	ArrayList<Integer> mResult = new ArrayList<Integer>();
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
		    mResult.add(mCursor.getInt(0));
		    mCursor.moveToNext();
		}
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    public static boolean updateContent(Context context, String con, int recId) {
	boolean mResult = false;
	// Checks first that the record exists, so a missing id returns false without any update or
	// broadcast.
	String mSql = RI.buildString("select * from record where _id=", recId);
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql, null);
	    if (mCursor == null || mCursor.getCount() <= 0) {
		return mResult;
	    }

	    ContentValues mValue = new ContentValues();
	    mValue.put("content", con);

	    // The broadcast is sent only when a row actually changed.
	    mResult = DoDB.getDB().update(Table_Record, mValue,
		    RI.buildString("_id=", recId), null) > 0 ? true : false;
	    if (mResult) {
		RI.sendMyBroadcast(context, "ACTION_RECORD_CHANGED");
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    /**
     * 更新一条图文记录的图片
     * 
     * @param context
     * @param pic
     * @param recId
     * @return
     */
    public static boolean updatePicture(Context context, String pic, int recId) {
	boolean mResult = false;
	// The same where clause is used for the existence check and for the update.
	String mSql = RI.buildString("_id=", recId);
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().query(Table_Record, null, mSql,
		    null, null, null, null);
	    if (mCursor == null || mCursor.getCount() <= 0) {
		return mResult;
	    }

	    ContentValues mValue = new ContentValues();
	    mValue.put("picture", pic);

	    mResult = DoDB.getDB().update(Table_Record, mValue,
		    RI.buildString("_id=", recId), null) > 0 ? true : false;
	    if (mResult) {
		RI.sendMyBroadcast(context, "ACTION_RECORD_CHANGED");
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mResult;
    }

    /**
     * 按运动类型，统计一期各项目的累计时间和。单位为秒
     * 
     * @param type
     *            <br/>
     * 
     */
    public static int countTimeByType(int type, int term) {
	// Sums the given type's train durations over every record in the term, in seconds.
	String mSql = "select sum(duration) from " + Table_Train
		+ " where rec_id in (select _id from " + Table_Record
		+ " where term_num=?) and type=?";
	Cursor mCursor = null;
	int mcount = 0;

	try {
	    String[] mArgs = { String.valueOf(term), String.valueOf(type) };
	    mCursor = DoDB.getDB().rawQuery(mSql, mArgs);
	    // A sum over no rows is null, which reads as 0, so an unknown type or term gives 0.
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		mcount = mCursor.getInt(0);
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}

	return mcount;
    }

    /**
     * 按天统计训练时间
     * 
     * @return
     */
    public static ArrayList<Map> listTrainDurationByTerm(int term) {
	// The inner join leaves out days with no train rows, so the result has one entry only per day
	// that has at least one exercise.
	String mSql = "select t.rec_id,t.type,t.duration from " + Table_Record
		+ " r join " + Table_Train 
		+ " t on r._id=t.rec_id where r.term_num=?";
	// HashMap<Rec_Id,HashMap<Type,Duration>>
	HashMap<String, HashMap> mDict = new HashMap<String, HashMap>();
	Cursor mCursor = null;
	try {
	    String[] args = { String.valueOf(term) };
	    mCursor = DoDB.getDB().rawQuery(mSql, args);
	    if (mCursor != null && mCursor.getCount() > 0) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
		    // 每条记录
		    String recId = mCursor.getString(0);
		    String type = mCursor.getString(1);
		    int duration = mCursor.getInt(2);
		    // Groups train rows by their record id; each type appears once per record because
		    // insertRecord merges repeats, so put does not lose any time.
		    HashMap<String, Integer> tDict = mDict.get(recId);
		    if (tDict == null) {
			tDict = new HashMap<String, Integer>();
		    }
		    tDict.put(type, duration);
		    mDict.put(recId, tDict);
		    mCursor.moveToNext();
		}
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	// The result list holds one type-to-duration map per record, ordered by rec_id as a number,
	// so day 10 comes after day 9.
	ArrayList<String> mList = new ArrayList<String>(mDict.keySet());
	Collections.sort(mList, new Comparator<String>() {
	    @Override
	    public int compare(String s1, String s2) {
		return Integer.valueOf(s1).compareTo(Integer.valueOf(s2));
	    }
	});
	ArrayList<Map> mArray = new ArrayList<Map>();
	for (String key : mList) {
	    mArray.add(mDict.get(key));
	}
	return mArray;
    }
    
    public static void clearHistory(final Context context) {
	// Runs the deletes off the calling thread; callers learn that they finished only from the
	// broadcast sent afterwards.
	new Thread() {
	    @Override
	    public void run() {
		// Train rows are removed before the record rows they point to by rec_id.
		DoDB.getDB().delete(Table_Train, null, null);
		DoDB.getDB().delete(Table_Record, null, null);
		RI.sendMyBroadcast(context,
			"ACTION_CLEAR_RECOR_SUCCESS");
	    };
	}.start();
    }

    /**
     * 返回当前格式化日期int值
     * 
     * @return
     */
    public static int getFormatToday() {
	// The date becomes an eight-digit year-month-day integer, which compares in date order and
	// matches the t_date values queried above.
	SimpleDateFormat mFormat = new SimpleDateFormat("yyyyMMdd");
	return Integer
		.parseInt(mFormat.format(System.currentTimeMillis()));
    }
    
    public static boolean insertFavContent(SubCategory cate) {
	boolean isSuccess = true;
	// The title is matched exactly, so an existing title is not inserted twice, and the method
	// returns true when it is already there.
	String mSql = "select _id from fav where title=?";
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(mSql,
		    new String[] { String.valueOf(cate.title) });
	    if (mCursor == null || mCursor.getCount() < 1) {
		ContentValues mValue = new ContentValues();
		mValue.put("title", cate.title);
		mValue.put("icon", cate.icon);
		mValue.put("desc", cate.desc);
		mValue.put("html", cate.html);
		isSuccess =DoDB.getDB().insert("fav", null,
			mValue) == -1 ? false : true;
		// Reports whether the insert succeeded, since insert returns -1 on failure.
		return isSuccess;
	    } else {
		return isSuccess;
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	// Reached only after an exception, which is printed and reported as false.
	return false;
    }
    
    public static boolean deleteFavContent(SubCategory cate) {
	// Deletes every fav row with this exact title and reports true if at least one was removed.
	int count = DoDB.getDB().delete("fav",
		"title=?", new String[] { cate.title });
	return count == 0 ? false : true;
    }

    public static ArrayList<SubCategory> listFavContents() {
	ArrayList<SubCategory> mArray = new ArrayList<SubCategory>();
	String sql = "select icon,title,desc,html from fav";
	Cursor mCursor = null;
	try {
	    mCursor = DoDB.getDB().rawQuery(sql, null);
	    // Columns are read by position, so the order in the select must stay icon, title, desc,
	    // html.
	    if (mCursor != null && mCursor.getCount() >= 1) {
		mCursor.moveToFirst();
		while (!mCursor.isAfterLast()) {
		    SubCategory cate = new SubCategory();
		    cate.icon = mCursor.getString(0);
		    cate.title = mCursor.getString(1);
		    cate.desc = mCursor.getString(2);
		    cate.html = mCursor.getString(3);
		    mArray.add(cate);
		    mCursor.moveToNext();
		}
	    }
	} finally {
	    if (mCursor != null) {
		mCursor.close();
	    }
	}
	return mArray;
    }
}
