/*
 * Shows a bottom popup with hour and minute pickers over an empty activity to set the sleep
 * reminder time. initViewAndListener builds the popup and preselects the stored hour1 and minute1
 * values, which default to 7 and 30. The popup appears once the window gains focus. Save reads
 * both pickers, schedules the reminder through ReminderUtils, turns the sleep-notify preference on
 * and closes the activity; cancel or a tap on the background closes it without saving.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.utils.ReminderUtils;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.TimePicker;

public class SettingAlarmActivity extends BaseActivity {

    private static final String TAG = "SettingAlarmActivity";
    private PopupWindow popupWindow;
    private View mMainView;
    private TimePicker timerHour;
    private TimePicker timeMinute;

    @Override
    protected int getContentView() {
        return R.layout.activity_empty;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        mMainView = findViewById(R.id.background_view);
        popupWindow = new PopupWindow(this);
        popupWindow.setContentView(LayoutInflater.from(this).inflate(R.layout.pop_setting_alarm, null));
        // Colour 0 is fully transparent, so only the popup layout's own background is visible.
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        // Touches outside the popup are not handled by it, so they can reach background_view,
        // whose click closes the activity.
        popupWindow.setOutsideTouchable(false);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setAnimationStyle(R.style.AnimBottom);
        popupWindow.getContentView().findViewById(R.id.cancel).setOnClickListener(listener);
        popupWindow.getContentView().findViewById(R.id.save).setOnClickListener(listener);
        mMainView.setOnClickListener(listener);

        timerHour = popupWindow.getContentView().findViewById(R.id.time_hour);
        timeMinute = popupWindow.getContentView().findViewById(R.id.time_minute);
        // The defaults 7 and 30 apply when nothing is stored and match the fallbacks in the save
        // handler.
        timerHour.setSelected(SpUtil.getInstance().getIntValue("hour1", 7));
        timeMinute.setSelected(SpUtil.getInstance().getIntValue("minute1", 30));
    }

    @Override
    protected void initTitle() {
        super.initTitle();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The popup is shown here rather than in initViewAndListener because showAtLocation
            // needs mMainView attached to a window, which holds once the window has focus. This
            // runs again each time focus returns.
            popupWindow.showAtLocation(mMainView, Gravity.BOTTOM, 0, 0);
        }
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // A background tap and cancel both close the activity without saving anything.
                case R.id.background_view:
                case R.id.cancel:
                    finish();
                    break;
                case R.id.save:

                    // 7:30 is the fallback if parsing fails. If the hour parses but the minute
                    // does not, the parsed hour is kept with minute 30.
                    int hour = 7;
                    int minute = 30;
                    try {
                        hour = Integer.valueOf(timerHour.getSelected());
                        minute = Integer.valueOf(timeMinute.getSelected());
                    } catch (Exception e) {
                        XLog.e(TAG, "=== 获取时间出错 ====", e);
                    }


                    // Schedules the reminder for hour:minute under ReminderUtils.SLEEP_NOTIFY,
                    // then stores the sleep-notify flag as true.
                    ReminderUtils.setBuzzer(true, hour, minute, ReminderUtils.SLEEP_NOTIFY);
                    SpUtil.getInstance().saveBoolenTosp(Constant.SP_KEY_SLEEP_NOTIFY, true);
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popupWindow != null) {
            // Dismissing the popup here keeps it from outliving the activity's window.
            popupWindow.dismiss();
        }
    }
}
