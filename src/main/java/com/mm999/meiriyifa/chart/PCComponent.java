/*
 * Holds the fields shared by a bar, a line series and a pie slice.
 */
package com.mm999.meiriyifa.chart;

public class PCComponent {
	public float value;
	public int color;
	public String title;
}
