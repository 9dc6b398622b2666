/*
 * Stand-in for the ad network's banner size (see AdView).
 */
package com.google.ads;

public class AdSize {
	/**
	 * BANNER holds no dimensions here, unlike the ad library's 320 by 50 banner.
	 */
	public static final AdSize BANNER = new AdSize();
}
