/*
 * A time picker dialog that records the wheels as they move and, on the positive button, reports
 * the hour with the minute rounded down to a half-hour step.
 */
package util;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TimePicker;

/**
 * 以半小时为单位选择时间：回调给出的分钟只会是0或30
 */
public class CustomTimePickerDialog extends TimePickerDialog {
    private static final int TIME_PICKER_INTERVAL = 30;
    private final OnTimeSetListener callback;
    private TimePicker timePicker;
    private int hour, minute;

    public CustomTimePickerDialog(Context context, OnTimeSetListener callBack, int hourOfDay, int minute, boolean is24HourView) {
        // The parent gets no listener, so its own button handling reports nothing; the rounded
        // time reaches the caller only through callback in onClick.
        super(context, null, hourOfDay, minute, is24HourView);
        this.callback = callBack;
        this.hour = hourOfDay;
        this.minute = minute;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        timePicker = view;
        this.hour = hourOfDay;
        this.minute = minute;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        super.onClick(dialog, which);
        if (which == BUTTON_POSITIVE && callback != null) {
            // Integer division rounds down: 47 gives 47 / 30 * 30 = 30, and 29 gives 0.
            callback.onTimeSet(timePicker, hour, minute / TIME_PICKER_INTERVAL * TIME_PICKER_INTERVAL);
        }
    }
}
