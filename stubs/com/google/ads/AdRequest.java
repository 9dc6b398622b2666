/*
 * Stand-in for the ad network's ad request (see AdView).
 */
package com.google.ads;

public class AdRequest {
}
