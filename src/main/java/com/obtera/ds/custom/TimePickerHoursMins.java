/*
 * Provides only the constructor that layout inflation calls, and switches to 24-hour mode right
 * after the platform set-up.
 */
package com.obtera.ds.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TimePicker;

/** A duration picker: hours 0-23 and minutes, without AM/PM. */
public class TimePickerHoursMins extends TimePicker {

    public TimePickerHoursMins(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIs24HourView(true);
    }
}
