/*
 * NumberPicker limited to hours or minutes, with the range chosen from the view id given in the
 * layout.
 */
package com.velvabex.sleeppillow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.velvabex.sleeppillow.R;

/**
 * 选择小时(0-23)或分钟(0-59, id 为 time_minute 时)
 */
public class TimePicker extends NumberPicker {

    public TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMinValue(0);
        // The id is read from attrs by the View constructor, so the range is fixed when the view
        // is inflated.
        setMaxValue(getId() == R.id.time_minute ? 59 : 23);
    }

    public void setSelected(int value) {
        setValue(value);
    }

    public String getSelected() {
        return String.valueOf(getValue());
    }
}
