/*
 * Helpers shared by the charts: one converts an sp font size to pixels for the current display,
 * and one formats a count of seconds as minutes or seconds text.
 */
package com.mm999.meiriyifa.chart;

import android.content.Context;
import android.util.TypedValue;

import java.text.NumberFormat;

public class ChartUtil {
    public static float getFontSize(Context ctx, float size){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, ctx.getResources().getDisplayMetrics());
    }
    
    /**
     * From 60 up, divides by 60 and keeps at most one decimal, so 90 gives 1.5 followed by 分.
     * Below 60, 45 gives 45 followed by 秒.
     */
    public static String convertSecToMin(int sec){
        StringBuilder string = new StringBuilder();
        if(sec > 59){
            NumberFormat nf = NumberFormat.getInstance();
            nf.setMaximumFractionDigits(1);
            return string.append(nf.format(sec / 60.0)).append("分").toString();
        } else {
            return string.append(sec).append("秒").toString();
        }
    }
}
