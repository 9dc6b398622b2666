/*
 * Stand-in for the Weibo client's error (see Weibo).
 */
package com.evrarel.weibo.sina;

public class WeiboException extends Exception {
	public WeiboException(String message) {
		super(message);
	}
}
