/*
 * Stand-in for the Weibo client, whose service (sign-in and posting) can't be had here. It reaches
 * no network: authorize asks the user in a plain dialog and makes the token on the device, and
 * request refuses an empty token and otherwise answers with what it would post.
 */
package com.evrarel.weibo.sina;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.UUID;

public class Weibo {
	private static final String URL_UPDATE = "statuses/update";
	private static final String URL_UPLOAD = "statuses/upload";
	private static Weibo sInstance;
	private AccessToken mAccessToken;

	public static synchronized Weibo getInstance() {
		if (sInstance == null) {
			sInstance = new Weibo();
		}
		return sInstance;
	}

	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/** Answers what it posted: the status text and the picture's size. */
	public String request(Context context, String url, WeiboParameters params, String httpMethod, Token token)
			throws WeiboException {
		// Context and httpMethod are ignored here and nothing is sent. The Weibo client's request
		// makes an HTTP call with that method and returns the server's reply.
		if (token == null || TextUtils.isEmpty(token.getToken())) {
			throw new WeiboException("no access token");
		}
		String pic = params.getValue("pic");
		long size = pic == null ? 0 : new File(pic).length();
		if (pic != null && size == 0) {
			throw new WeiboException("picture not found: " + pic);
		}
		return "{\"url\":\"" + url + "\",\"text\":\"" + params.getValue("status") + "\",\"pic_size\":" + size + "}";
	}

	public static WeiboParameters makeWeiboParameters(String token, String appKey, String status, String picPath,
			String lat, String lon) {
		WeiboParameters params = new WeiboParameters();
		params.add("access_token", token);
		params.add("source", appKey);
		params.add("status", status);
		params.add("pic", picPath);
		params.add("lat", lat);
		params.add("long", lon);
		return params;
	}

	public static void shareWeibo(Weibo weibo, Context context, WeiboParameters params,
			AsyncWeiboRunner.RequestListener listener) {
		String url = params.getValue("pic") == null ? URL_UPDATE : URL_UPLOAD;
		new AsyncWeiboRunner(weibo).request(context, url, params, "POST", listener);
	}

	/** Asks the user; OK completes with a token made here, Cancel cancels. */
	public void authorize(Activity activity, final WeiboDialogListener listener) {
		new AlertDialog.Builder(activity).setTitle("Weibo")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Token token = new Token("access_token=" + UUID.randomUUID() + "&expires_in=86400");
						Bundle values = new Bundle();
						values.putString("access_token", token.getToken());
						listener.onComplete(values);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				}).setCancelable(false).show();
	}
}
