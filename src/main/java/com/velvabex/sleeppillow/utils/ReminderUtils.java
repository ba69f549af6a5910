/*
 * Schedules daily local reminders with AlarmManager and receives them as a BroadcastReceiver. The
 * public setBuzzer saves the chosen hour and minute in SpUtil under keys ending in the request
 * code, turns them into a clock time today, and passes that to the private overload. The private
 * overload cancels any pending alarm for that code and sets a one-shot RTC_WAKEUP alarm. onReceive
 * posts the matching notification and at once schedules the same code again 24 hours later, which
 * is what makes the reminder repeat.
 */
package com.velvabex.sleeppillow.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.R;

import java.util.Calendar;

/**
 * <pre>
 * 本地提醒工具类
 * 
 * 通过 {@link #setBuzzer} 设置或取消闹钟，到时由 onReceive 发出通知。
 * </pre>
 */
public class ReminderUtils extends BroadcastReceiver {

    private static final String TAG = "ReminderUtils";

    /**
     * 睡眠通知
     */
    public static final int SLEEP_NOTIFY = 1;

    /**
     * 唤醒通知
     */
    public static final int MORNING_NOTIFY = 2;

    /**
     * requestCode 标识符
     */
    private static final String REQUEST_CODE = "requestCode";

    /**
     * BUZZER and MORNING are notification ids for posting, separate from the request codes
     * SLEEP_NOTIFY and MORNING_NOTIFY.
     */
    private static final int BUZZER = 1002;

    private static final int MORNING = 1001;

    @Override
    public void onReceive(Context context, Intent intent) {
        XLog.d(TAG, "=== 收到计时任务 ===");
        if (intent != null && intent.hasExtra(REQUEST_CODE)) {
            // Any code other than SLEEP_NOTIFY produces the morning notification, not only
            // MORNING_NOTIFY.
            int code = intent.getIntExtra(REQUEST_CODE, SLEEP_NOTIFY);
            if (code == SLEEP_NOTIFY) {
                XLog.d(TAG, "=== 睡觉闹钟 ===");
                NotificationUtil.showMainNotification(context, BUZZER);
            } else {
                NotificationUtil.showMorningNotification(context, MORNING,
                    context.getString(R.string.morning_notify_text), context.getString(R.string.app_name));
                XLog.d(TAG, "=== 起床闹钟 ===");
            }

            // The next alarm is counted from the moment of delivery, not from the configured time,
            // so a late delivery shifts later alarms by the same delay.
            setBuzzer(true, System.currentTimeMillis() + 1000 * 3600 * 24, code);
        }
    }

    /**
     * 设置或取消闹钟，若设定的时间今天已过，则从明天开始提醒
     * 
     * @param isBuzzer
     *            是否设置为闹钟，true为设置，false为取消，取消时其余时间参数无效
     * @param hour
     *            小时
     * @param minute
     *            分钟
     * @param requestCode
     *            发起的请求代码，为 {@link #SLEEP_NOTIFY} 时以保存的起床时间减去给定的时分
     */
    public static void setBuzzer(boolean isBuzzer, int hour, int minute, int requestCode) {
        if (isBuzzer) {
            // 保存设置
            SpUtil.getInstance().saveIntToSp(Constant.SP_KEY_BUZZER_HOUR + requestCode, hour);
            SpUtil.getInstance().saveIntToSp(Constant.SP_KEY_BUZZER_MINUTE + requestCode, minute);
            if (requestCode == SLEEP_NOTIFY) {

                // The sleep time is the stored wake time (hour2 and minute2, default 7:30) minus
                // the given hours and minutes. For example, wake at 7:30 with an offset of 8:45
                // gives minutes = 30 - 45 = -15. That borrows one hour, so hour = (7 + 24 - 8 - 1)
                // % 24 = 22 and minute = (-15 + 60) % 60 = 45, giving 22:45.
                int minutes = SpUtil.getInstance().getIntValue("minute2", 30) - minute;
                hour = (SpUtil.getInstance().getIntValue("hour2", 7) + 24 - hour - (minutes < 0 ? 1 : 0)) % 24;
                minute = (minutes + 60) % 60;
            }
            // Only hour, minute and second are set on today's date, and milliseconds keep their
            // current value. The private overload moves a time that has already passed to the next
            // day.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            calendar.set(Calendar.SECOND, 0);
            setBuzzer(true, calendar.getTimeInMillis(), requestCode);
        } else {
            setBuzzer(false, 0, requestCode);
        }
    }

    /**
     * 设置唤醒
     * 
     * @param isBuzzer
     *            是否设置为闹钟，true为设置，false为取消
     * @param countDown
     *            提醒时间（毫秒），早于当前时间则顺延一天
     * @param requestCode
     *            发起的请求代码
     */
    private static void setBuzzer(boolean isBuzzer, long countDown, int requestCode) {

        Intent intent = new Intent(MyApp.getInstance(), ReminderUtils.class);
        intent.putExtra(REQUEST_CODE, requestCode);

        AlarmManager am = (AlarmManager) MyApp.getInstance().getSystemService(Context.ALARM_SERVICE);
        // The request code and the explicit component identify the alarm, and extras are ignored
        // when matching. So cancel removes whatever was set earlier for the same code.
        PendingIntent pi = PendingIntent.getBroadcast(MyApp.getInstance(), requestCode, intent, 0);

        am.cancel(pi);
        if (isBuzzer) {
            // Exactly one day is added, only when the time is already past.
            if (countDown < System.currentTimeMillis()) {
                countDown += 1000 * 3600 * 24;
            }
            XLog.d(TAG, "=== 提醒时间 %d, 当前时间 %d===", countDown, System.currentTimeMillis());
            am.set(AlarmManager.RTC_WAKEUP, countDown, pi);
        }
    }

}
