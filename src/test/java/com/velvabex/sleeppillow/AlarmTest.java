/*
 * Checks both reminders that ReminderUtils schedules, the wake-up alarm and the sleep reminder,
 * from the play page's timer box, the alarm-setting popup and the Me tab switch, and what each
 * does when it fires. The helpers read Robolectric's alarm and notification shadows. onlyAlarm
 * insists that exactly one alarm is pending and that its intent carries the expected requestCode.
 * timeOf turns a trigger time into "hour:minute". Firing goes through AppHost.deliver, which hands
 * the alarm's broadcast to its receiver just as the system would.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;

import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.activity.SettingAlarmActivity;
import com.velvabex.sleeppillow.ui.activity.WelcomeActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.ui.fragment.UserFragment;
import com.velvabex.sleeppillow.utils.ReminderUtils;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * Wake-up alarm (code 2), sleep reminder (code 1) and what they do when they fire.
 */
public class AlarmTest extends AppHost {

    /**
     * The shadow lists the alarms still pending, so cancelled ones drop out, and the tests rely on
     * that.
     */
    private static List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private static ScheduledAlarm onlyAlarm(int requestCode) {
        // Asserting a size of exactly one catches both a leftover alarm and a doubled schedule.
        assertEquals(1, alarms().size());
        ScheduledAlarm alarm = alarms().get(0);
        // The request code travels as an int extra on the saved intent; the -1 default makes a
        // missing extra fail the comparison.
        assertEquals(requestCode, shadowOf(alarm.operation).getSavedIntent().getIntExtra("requestCode", -1));
        return alarm;
    }

    private static String timeOf(ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.triggerAtTime);
        // Minutes are not zero-padded, so 6:05 comes out as "6:5"; the expected strings use the
        // same form, such as "6:45".
        return calendar.get(Calendar.HOUR_OF_DAY) + ":" + calendar.get(Calendar.MINUTE);
    }

    private static Notification notification(int id) {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /**
     * The first test picks 6 and 45 and expects "6:45", so setSelected takes the hour and minute
     * values themselves.
     */
    private static void pick(View view, int hour, int minute) {
        ((TimePicker) view.findViewById(R.id.time_hour)).setSelected(hour);
        ((TimePicker) view.findViewById(R.id.time_minute)).setSelected(minute);
    }

    private static View popup(SettingAlarmActivity activity) {
        // Robolectric delivers no window focus on its own, and gaining focus is what makes the
        // activity show its popup.
        activity.onWindowFocusChanged(true);
        PopupWindow popupWindow = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popupWindow.isShowing());
        return popupWindow.getContentView();
    }

    @Test
    public void timerBoxSetsWakeUpAlarmThenOpensReminderSetting() throws Exception {
        MainActivity main = launch();
        View play = page(main, PlayFragment.class);
        pick(play, 6, 45);
        CheckBox timer = play.findViewById(R.id.timer);
        // The first click schedules the wake-up alarm at the picked time, stores the flag,
        // relabels the box and opens SettingAlarmActivity.
        timer.performClick();
        assertEquals("6:45", timeOf(onlyAlarm(ReminderUtils.MORNING_NOTIFY)));
        assertTrue(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_MORNING_NOTIFY, false));
        assertEquals(main.getString(R.string.timer_off), timer.getText().toString());
        assertEquals(SettingAlarmActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A second click cancels the alarm and clears the flag; the default of true makes a
        // missing key fail too.
        timer.performClick();
        assertTrue(alarms().isEmpty());
        assertFalse(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_MORNING_NOTIFY, true));
    }

    @Test
    public void reminderIsWakeUpTimeLessTheDurationBorrowingAnHour() throws Exception {
        // A wake-up time of 6:30 is stored under the keys the activity reads.
        SpUtil.getInstance().saveIntToSp("hour2", 6);
        SpUtil.getInstance().saveIntToSp("minute2", 30);
        SettingAlarmActivity activity = Robolectric.buildActivity(SettingAlarmActivity.class).setup().get();
        View popup = popup(activity);
        // A 7:45 duration taken from 6:30: the minutes 30 − 45 = −15 borrow an hour to give 45,
        // the hours 6 − 7 − 1 = −2 wrap to 22, so the reminder is 22:45.
        pick(popup, 7, 45);
        popup.findViewById(R.id.save).performClick();
        assertEquals("22:45", timeOf(onlyAlarm(ReminderUtils.SLEEP_NOTIFY)));
        assertTrue(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_SLEEP_NOTIFY, false));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelAndBackgroundCloseWithoutSaving() throws Exception {
        SettingAlarmActivity activity = Robolectric.buildActivity(SettingAlarmActivity.class).setup().get();
        // Cancel inside the popup closes the activity.
        popup(activity).findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        SettingAlarmActivity other = Robolectric.buildActivity(SettingAlarmActivity.class).setup().get();
        // A tap on the background view closes a second instance that never had its popup shown;
        // neither path leaves an alarm or sets the flag.
        other.findViewById(R.id.background_view).performClick();
        assertTrue(other.isFinishing());
        assertTrue(alarms().isEmpty());
        assertFalse(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_SLEEP_NOTIFY, false));
    }

    @Test
    public void meTabSleepSwitchSetsCancelsAndRemembers() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.main_bottom_me).performClick();
        View sleepRow = page(main, UserFragment.class).findViewById(R.id.sleep_notify);
        // Each click on the row flips the reminder, first scheduling one alarm and then cancelling
        // it; the time is not checked here.
        sleepRow.performClick();
        onlyAlarm(ReminderUtils.SLEEP_NOTIFY);
        assertTrue(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_SLEEP_NOTIFY, false));
        sleepRow.performClick();
        assertTrue(alarms().isEmpty());
        assertFalse(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_SLEEP_NOTIFY, true));
    }

    @Test
    public void bedtimeReminderOpensAppToTrackFourAndRearms() throws Exception {
        ReminderUtils.setBuzzer(true, 8, 0, ReminderUtils.SLEEP_NOTIFY);
        ScheduledAlarm alarm = onlyAlarm(ReminderUtils.SLEEP_NOTIFY);
        // Running the receiver posts the notification under id 1002 and schedules the next
        // reminder.
        deliver(alarm.operation);
        Notification notification = notification(1002);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sleep_notify),
                shadowOf(notification).getContentText().toString());
        android.content.Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WelcomeActivity.class.getName(), open.getComponent().getClassName());
        // The content intent opens WelcomeActivity with track "4" as the track to play.
        assertEquals("4", open.getStringExtra(MainActivity.PLAY_TRACK_ID));
        // The re-armed alarm lies more than 82,800,000 ms (23 hours) ahead, so it is set for the
        // next day, and it is still the only alarm.
        assertTrue(onlyAlarm(ReminderUtils.SLEEP_NOTIFY).triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }

    @Test
    public void wakeUpAlarmRingsTheAlarmSoundAndRearms() throws Exception {
        ReminderUtils.setBuzzer(true, 6, 30, ReminderUtils.MORNING_NOTIFY);
        deliver(onlyAlarm(ReminderUtils.MORNING_NOTIFY).operation);
        Notification notification = notification(1001);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.morning_notify_text),
                shadowOf(notification).getContentText().toString());
        Uri sound = notification.sound;
        // The sound Uri ends in a numeric resource id, so parseInt fails unless it does; that id
        // must name the resource "alarm".
        assertEquals("alarm", RuntimeEnvironment.getApplication().getResources()
                .getResourceEntryName(Integer.parseInt(sound.getLastPathSegment())));
        assertTrue(onlyAlarm(ReminderUtils.MORNING_NOTIFY).triggerAtTime > System.currentTimeMillis() + 23 * 3600 * 1000L);
    }
}
