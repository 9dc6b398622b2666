/*
 * Groups static helpers that the screens call directly: string building and two-digit formatting,
 * asset and stream reading, default-preference access, toasts and dialogs, intents for sharing and
 * picking photos, bitmap decoding and saving under the app's pictures folder, and loading the
 * alarm plist into SchemaBeans. Nothing is cached between calls, so every preference or file
 * helper reads or writes storage anew. Most errors are swallowed, and the helpers return an empty
 * string, null or an empty list instead.
 */
package com.mm999.meiriyifa.frame;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.evrarel.weibo.sina.AccessToken;
import com.mm999.meiriyifa.AgentApplication;
import com.mm999.meiriyifa.BuildConfig;
import com.mm999.meiriyifa.R;
import com.mm999.meiriyifa.bean.SchemaBean;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * Static helpers shared by every screen: strings, assets, preferences, broadcasts, pictures and
 * the alarm plist.
 */
public class RI {
	/** Calendar days, Monday first; SchemaBean.dayOfWeek indexes it. */
	public static final int[] WEEKDAY_IN_CALENDAR = { Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY,
			Calendar.SUNDAY };

	/**
	 * Each argument goes through StringBuilder.append, so a null argument becomes the text null
	 * instead of failing.
	 */
	public static String buildString(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objs) {
			sb.append(o);
		}
		return sb.toString();
	}

	public static void log(Object... objs) {
		if (BuildConfig.DEBUG) {
			// Only debug builds log; release builds skip even the string building.
			Log.d("meiriyifa", buildString(objs));
		}
	}

	/** The asset as UTF-8 text, empty when it can't be read. */
	public static String readAssetStr(Context c, String path) {
		try {
			return readStream(c.getAssets().open(path));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The stream is closed in every case, including when reading or decoding throws.
	 */
	private static String readStream(InputStream in) throws Exception {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	public static void sendMyBroadcast(Context c, String action) {
		sendMyBroadcast(c, new Intent(action));
	}

	public static void sendMyBroadcast(Context c, Intent intent) {
		c.sendBroadcast(intent);
	}

	/**
	 * Unregistering a receiver that is not registered throws; that and any other exception are
	 * ignored.
	 */
	public static void unregistReceiverSafety(Context c, BroadcastReceiver receiver) {
		try {
			c.unregisterReceiver(receiver);
		} catch (Exception e) {
		}
	}

	public static String loadOptionString(Context c, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(c).getString(key, def);
	}

	public static boolean loadOptionTrue(Context c, String key) {
		return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, false);
	}

	public static void savePrefs(Context c, String key, String value) {
		// commit writes synchronously, so a read right after this call sees the new value.
		PreferenceManager.getDefaultSharedPreferences(c).edit().putString(key, value).commit();
	}

	public static void savePrefs(Context c, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(c).edit().putBoolean(key, value).commit();
	}

	public static String makeColorText(String text, String color) {
		return buildString("<font color=\"", color, "\">", text, "</font>");
	}

	public static int dip2px(Context c, float dip) {
		// Adding 0.5 before truncating rounds to the nearest pixel: 10.3 dip at density 2 is 20.6,
		// plus 0.5 is 21.1, giving 21.
		return (int) (dip * c.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int getPlanCount() {
		return AgentApplication.getPlanCount();
	}

	public static int getPlanTypeCount() {
		return AgentApplication.getPlanTypeCount();
	}

	public static Dialog showLoadingDialog(Context c, String title, String message) {
		// A null message falls back to the loading_text string.
		return ProgressDialog.show(c, title, message == null ? c.getString(R.string.loading_text) : message);
	}

	public static void hideLoading(Dialog dialog) {
		try {
			// Any exception thrown while dismissing is ignored.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/** The bitmap as it is, and at the given alpha while pressed. */
	public static Drawable getDrawableList(Bitmap bm, float pressedAlpha) {
		StateListDrawable sd = new StateListDrawable();
		BitmapDrawable pressed = new BitmapDrawable(bm);
		pressed.setAlpha((int) (255 * pressedAlpha));
		// StateListDrawable uses the first state set that matches, so the pressed state must come
		// before the empty set, which matches everything. Example: pressedAlpha 0.5 gives alpha
		// 127.
		sd.addState(new int[] { android.R.attr.state_pressed }, pressed);
		sd.addState(new int[0], new BitmapDrawable(bm));
		return sd;
	}

	public static File getAvatarFile(Context c) {
		return new File(c.getFilesDir(), "avatar.png");
	}

	/** Picks an image and crops it to w x h; the result carries the bitmap in extra "data". */
	public static Intent pickerPhotoIntent(int w, int h) {
		Intent it = new Intent(Intent.ACTION_GET_CONTENT);
		it.setType("image/*");
		it.putExtra("crop", "true");
		// Aspect 1:1 asks the cropper for a square, and outputX and outputY set its size.
		it.putExtra("aspectX", 1);
		it.putExtra("aspectY", 1);
		it.putExtra("outputX", w);
		it.putExtra("outputY", h);
		it.putExtra("return-data", true);
		return it;
	}

	public static void shareText(Context c, String subject, String text) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, subject);
		it.putExtra(Intent.EXTRA_TEXT, text);
		c.startActivity(Intent.createChooser(it, c.getString(R.string.share_by)));
	}

	public static String getFormatedCurrenTime() {
		// Fourteen digits from year to second, in the default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/** Where a picture of the given name goes: a jpg in the app's pictures folder. */
	public static String getPictureFile(String name) {
		File dir = AgentApplication.getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		// Creates the folder if it is missing, so a FileOutputStream on the returned path can
		// open.
		dir.mkdirs();
		return new File(dir, buildString(name, ".jpg")).getAbsolutePath();
	}

	/** The saved Weibo token; an empty one when none is saved. */
	public static AccessToken getSavedToken(Context c) {
		return new AccessToken(loadOptionString(c, "weibo_token", ""));
	}

	public static void alert(Context c, int res) {
		Toast.makeText(c, res, Toast.LENGTH_SHORT).show();
	}

	public static void alert(Context c, String text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	public static void alertL(Context c, int res) {
		Toast.makeText(c, res, Toast.LENGTH_LONG).show();
	}

	/** Decoded to fit w x h (0, 0: full size); null when it can't be read. */
	public static Bitmap getBitmapFromUri(ContentResolver res, Uri uri, int w, int h) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		if (w > 0 && h > 0) {
			// The first pass reads only the dimensions, so the uri is opened twice.
			opts.inJustDecodeBounds = true;
			opts.inSampleSize = 1;
			decode(res, uri, opts);
			// Doubles the sample size while the next halving still covers the target. Example: a
			// 4000x3000 image for 500x500 stops at 4, since 4000/8 is 500 but 3000/8 is 375, below
			// 500. It decodes to 1000x750.
			while (opts.outWidth / (opts.inSampleSize * 2) >= w && opts.outHeight / (opts.inSampleSize * 2) >= h) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
		}
		return decode(res, uri, opts);
	}

	private static Bitmap decode(ContentResolver res, Uri uri, BitmapFactory.Options opts) throws Exception {
		InputStream in = res.openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, opts);
		} finally {
			in.close();
		}
	}

	/** Saves the bitmap as a picture and returns its path, empty on failure. */
	public static String saveSharedImage(Bitmap bm) {
		String path = getPictureFile(buildString("share_", getFormatedCurrenTime()));
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				// JPEG at quality 90. The stream is closed even if compression throws.
				bm.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} finally {
				fos.close();
			}
			return path;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The map in assets plan_info.plist, null when missing. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getPlanInfo(Context c) {
		try {
			// A missing asset gives an empty string from readAssetStr, which fails to parse, so
			// null is returned.
			return (Map<String, Object>) Plist.objectFromXml(readAssetStr(c, "plan_info.plist"));
		} catch (Exception e) {
			return null;
		}
	}

	public static File getAlarmPlistFile(Context c) {
		return new File(c.getFilesDir(), "alarm.plist");
	}

	/** The plist's list of maps as SchemaBeans, empty on failure. */
	@SuppressWarnings("unchecked")
	public static ArrayList<SchemaBean> loadAlarmData(File file) {
		ArrayList<SchemaBean> list = new ArrayList<SchemaBean>();
		try {
			// Each list element must be a map that SchemaBean.initWithMap accepts; any other shape
			// throws a ClassCastException, which is caught below.
			ArrayList<Object> maps = (ArrayList<Object>) Plist.objectFromXml(readStream(new FileInputStream(file)));
			for (Object map : maps) {
				list.add(SchemaBean.initWithMap((HashMap<String, Integer>) map));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A failure partway through drops the beans already read, so callers get all of them
			// or none.
			list.clear();
		}
		return list;
	}

	/**
	 * Overwrites the file at path with the UTF-8 bytes; failures are only printed.
	 */
	public static void copyString2File(String str, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			try {
				fos.write(str.getBytes("UTF-8"));
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static String newNumber(int n) {
		// Pads to at least two digits: 5 becomes 05, and 123 stays 123.
		return String.format("%02d", n);
	}

	public static boolean isContainString(String[] array, String str) {
		return Arrays.asList(array).contains(str);
	}

	/**
	 * A later notify with the same id replaces this notification.
	 */
	public static void showNotify(Context c, int id, Notification notification) {
		((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	public static int randomValueBetween(int min, int max) {
		// Both ends are inclusive. Example: min 1 and max 3 scale Math.random into [0, 3), which
		// truncates to 0, 1 or 2, giving 1 to 3.
		return min + (int) (Math.random() * (max - min + 1));
	}
}
