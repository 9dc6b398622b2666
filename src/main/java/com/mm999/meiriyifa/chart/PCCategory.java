/*
 * Holds one legend entry's title and swatch color for PCCategoryView.
 */
package com.mm999.meiriyifa.chart;

public class PCCategory {
	public String title;
	public int color;
}
