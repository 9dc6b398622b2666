/*
 * Stand-in for the Weibo client's request parameters (see Weibo); null values are left out.
 */
package com.evrarel.weibo.sina;

import java.util.LinkedHashMap;

public class WeiboParameters {
	private final LinkedHashMap<String, String> mParams = new LinkedHashMap<String, String>();

	public void add(String key, String value) {
		if (value != null) {
			mParams.put(key, value);
		}
	}

	public String getValue(String key) {
		return mParams.get(key);
	}
}
