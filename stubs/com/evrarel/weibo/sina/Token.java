/*
 * Stand-in for the Weibo client's token (see Weibo): parses an authorization result of the form
 * access_token=...&expires_in=...
 */
package com.evrarel.weibo.sina;

public class Token {
	private String mToken = "";

	public Token(String authResult) {
		for (String pair : authResult.split("&")) {
			if (pair.startsWith("access_token=")) {
				mToken = pair.substring("access_token=".length());
			}
		}
	}

	public String getToken() {
		return mToken;
	}
}
