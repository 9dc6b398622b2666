/*
 * Stand-in for the Weibo client's access token (see Weibo).
 */
package com.evrarel.weibo.sina;

public class AccessToken extends Token {
	public AccessToken(String token) {
		super("access_token=" + token);
	}
}
