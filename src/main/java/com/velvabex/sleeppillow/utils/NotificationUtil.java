/*
 * Posts two reminder notifications and one playback-control notification through
 * NotificationManager. The reminders open WelcomeActivity when MyApp.activitys is empty and
 * MainActivity otherwise, and both auto-cancel when tapped. The first reminder uses the default
 * sound, and the morning one plays the app's raw alarm resource instead. The playback notification
 * reads the current track and play state from PlayerCenter at build time, so it must be posted
 * again to reflect a change. Its buttons send media-key broadcasts that go only to
 * MediaButtonCenter.
 */
package com.velvabex.sleeppillow.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.RemoteViews;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.service.player.MediaButtonCenter;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.activity.WelcomeActivity;

public class NotificationUtil {

    private static final String TAG = "NotificationUtil";

    /**
     * 使用默认文案显示主界面通知
     * @param context
     */
    public static void showMainNotification(Context context, int notifyId) {
        if (context != null) {
            // A null context posts nothing, since both texts are read from its resources.
            showMainNotification(context, notifyId,
                context.getString(R.string.sleep_notify), context.getString(R.string.app_name));
        }
    }

    /**
     * 显示一个主界面通知
     */
    public static void showMainNotification(Context context, int notifyId, String contentText, String contentTitle) {
        XLog.d(TAG, "=== 准备发起通知 ===");
        Intent intent = null;
        // With no tracked activity the app starts through WelcomeActivity; otherwise MainActivity
        // is brought forward directly.
        if (CommonUtils.isListEmpty(MyApp.activitys)) {
            intent = new Intent(context, WelcomeActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }

        // These extras ask MainActivity for select index 0 and the second entry of
        // Constant.INIT_TRACK_ID. The morning variant adds no extras.
        intent.putExtra(MainActivity.SELECT_INDEX, 0);
        intent.putExtra(MainActivity.PLAY_TRACK_ID, Constant.INIT_TRACK_ID[1]);

        // 保证当前只有一个Activity存在
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means an equal pending intent already held by
        // the system has its extras replaced instead of a second one being created.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // Lights, sound and vibration all come from system defaults. The large icon bitmap is
        // decoded from the launcher mipmap on every call.
        Notification notification = builder
            .setContentText(contentText)
            .setContentTitle(contentTitle)
            .setContentInfo(context.getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setFullScreenIntent(null, true)
            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
            .build();

        // Posting under an id that is already showing replaces that notification instead of adding
        // another.
        notificationManager.notify(notifyId, notification);
    }

    public static void showMorningNotification(Context context, int notifyId, String contentText, String contentTitle) {
        XLog.d(TAG, "=== 准备发起通知 ===");
        Intent intent = null;
        if (CommonUtils.isListEmpty(MyApp.activitys)) {
            intent = new Intent(context, WelcomeActivity.class);
        } else {
            intent = new Intent(context, MainActivity.class);
        }

        // 保证当前只有一个Activity存在
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Notification notification = builder
            .setContentText(contentText)
            .setContentTitle(contentTitle)
            .setContentInfo(context.getString(R.string.app_name))
            .setWhen(System.currentTimeMillis())
            .setFullScreenIntent(null, true)
            .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE
                    )
            .setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName()
                    + "/" + R.raw.alarm))
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setAutoCancel(true)
            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
            .build();

        notificationManager.notify(notifyId, notification);
    }
    
    
    /**
     * 显示播放控制通知
     */
    public static void showPlayNotification(Context context, int notifyId) {
        // The track's description goes into the name text view and its name into the category text
        // view.
        RemoteViews playView = new RemoteViews(context.getPackageName(), R.layout.notification_play);
        playView.setTextViewText(R.id.notification_track_name, PlayerCenter.getInstance()
            .getPlayTrack().description);
        playView.setTextViewText(R.id.notification_track_cat, PlayerCenter.getInstance().getPlayTrack().name);
        // The button shows the pause icon while playing and the play icon otherwise.
        playView.setImageViewResource(R.id.notification_play_btn,
            PlayerCenter.getInstance().isPlay() ? R.mipmap.lockplayer_pause : R.mipmap.lockplayer_play);
        playView.setImageViewResource(R.id.notification_track_icon, R.mipmap.ic_launcher);

        // An explicit component sends these ACTION_MEDIA_BUTTON broadcasts only to
        // MediaButtonCenter, not to other media apps.
        ComponentName rec = new ComponentName(context.getPackageName(), MediaButtonCenter.class.getName());
        Intent mediaIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaIntent.setComponent(rec);
        // The same Intent object is used for both buttons, and each call overwrites its key-event
        // extra. Each PendingIntent still has its own keycode as the request code, so play/pause
        // and stop stay separate.
        playView.setOnClickPendingIntent(R.id.notification_play_btn,
            getNotifiPendingIntent(context, mediaIntent, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        playView.setOnClickPendingIntent(R.id.notification_close_btn,
            getNotifiPendingIntent(context, mediaIntent, KeyEvent.KEYCODE_MEDIA_STOP));

        NotificationManager notificationManager = (NotificationManager) context
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification body opens MainActivity, and SINGLE_TOP reuses it when it is
        // already on top.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
            new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Fields are set directly on the built Notification. FLAG_NO_CLEAR keeps it from being
        // removed by the user's clear-all.
        Notification notification = new NotificationCompat.Builder(context).build();
        notification.contentView = playView;
        notification.contentIntent = pendingIntent;
        notification.icon = R.mipmap.ic_launcher;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // The priority field exists only from API 16 (Jelly Bean), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.priority = Notification.PRIORITY_HIGH;
        }

        notificationManager.notify(notifyId, notification);
    }

    /**
     * 生成携带媒体按键事件的广播 PendingIntent，按键码同时作为请求码
     */
    public static PendingIntent getNotifiPendingIntent(Context context, Intent intent, int keycode) {
        // Only an ACTION_DOWN event is attached. The passed intent is modified in place, and
        // FLAG_UPDATE_CURRENT refreshes the extra on an existing pending intent with the same
        // keycode.
        KeyEvent keyEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
        intent.putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
        return PendingIntent.getBroadcast(context, keycode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
