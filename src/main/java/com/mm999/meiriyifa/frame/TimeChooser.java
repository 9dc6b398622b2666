/*
 * Builds a CustomDialog holding hour and minute NumberPickers and a reminder CheckBox, seeded from
 * the arguments. Cancel just closes. OK reads all three and passes them to
 * SchemaActivity.updateTime, after which CustomDialog closes the dialog.
 */
package com.mm999.meiriyifa.frame;

import android.view.View;
import android.widget.CheckBox;
import android.widget.NumberPicker;

import com.mm999.meiriyifa.R;
import com.mm999.meiriyifa.SchemaActivity;
import com.mm999.meiriyifa.ui.CustomDialog;

/**
 * Picks a day's practice time (hour 0-23, minute 0-59) and whether it reminds; OK hands them to
 * SchemaActivity.updateTime.
 */
public class TimeChooser extends CustomDialog {

	public TimeChooser(final SchemaActivity activity, int hour, int min, boolean alarmOn) {
		super(activity);
		View v = activity.getLayoutInflater().inflate(R.layout.time_chooser, null);
		final NumberPicker hourPicker = (NumberPicker) v.findViewById(R.id.time_chooser_hour);
		final NumberPicker minPicker = (NumberPicker) v.findViewById(R.id.time_chooser_min);
		final CheckBox alarm = (CheckBox) v.findViewById(R.id.time_chooser_alarm);
		// The range is set before setValue so the given hour falls within the picker's bounds when
		// it is set.
		hourPicker.setMinValue(0);
		hourPicker.setMaxValue(23);
		hourPicker.setValue(hour);
		minPicker.setMinValue(0);
		minPicker.setMaxValue(59);
		minPicker.setValue(min);
		alarm.setChecked(alarmOn);
		setTitle(R.string.alarm_title).setCustomView(v).setCancelable(true);
		setNegativeButton(R.string.cancel, null);
		setPositiveButton(R.string.ok, new View.OnClickListener() {
			public void onClick(View view) {
				// The values are read when OK is pressed, not when the dialog opened, so they
				// reflect the user's scrolling.
				activity.updateTime(hourPicker.getValue(), minPicker.getValue(), alarm.isChecked());
			}
		});
	}
}
