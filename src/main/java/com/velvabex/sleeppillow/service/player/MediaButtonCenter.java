/*
 * Connects hardware and lock-screen media buttons to the player. registerLockReceiver registers
 * this receiver with the AudioManager and creates a RemoteControlClient whose PendingIntent
 * broadcasts ACTION_MEDIA_BUTTON straight back to this class. onReceive turns each key press into
 * a PlayerCenter call. setPlayState pushes the playing or paused state and the current track title
 * into that client. The static client is shared by all three paths: it is set on register and
 * cleared on unregister, and while it is null setPlayState does nothing, so registration must come
 * first.
 */
package com.velvabex.sleeppillow.service.player;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.MediaSession;
import android.view.KeyEvent;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.MyApp;

public class MediaButtonCenter extends BroadcastReceiver {
    private static final String TAG = "MediaButtonCenter";
    /**
     * Set by registerLockReceiver and nulled by unregisterLockReceiver; a null value turns
     * setPlayState into a no-op.
     */
    private static RemoteControlClient mRemoteControlClient;
    private static MediaSession mediaSession;

    public static void registerLockReceiver(AudioManager audioManager) {
        //注册广播
        ComponentName rec = new ComponentName(MyApp.getInstance().getPackageName(), MediaButtonCenter.class.getName());
        XLog.d(TAG, "=== className %s, packageName %s", rec.getClassName(), rec.getPackageName());

        audioManager.registerMediaButtonEventReceiver(rec);

        //注册远程遥控客户端
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(rec);
        // setComponent makes the broadcast explicit, so presses from the remote control client
        // reach onReceive here. FLAG_UPDATE_CURRENT reuses a matching PendingIntent with request
        // code 0 and replaces its extras.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MyApp.getInstance(), 0, mediaButtonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mRemoteControlClient = new RemoteControlClient(mediaPendingIntent);
        audioManager.registerRemoteControlClient(mRemoteControlClient);
        // Advertises only play, play/pause, pause and stop. No skip flags are set, which matches
        // onReceive, where no next or previous key is handled.
        int flag = RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
                RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
                RemoteControlClient.FLAG_KEY_MEDIA_STOP;
        mRemoteControlClient.setTransportControlFlags(flag);
    }

    /**
     * Builds a ComponentName equal to the one registered. The client is unregistered only if one
     * exists, and it is nulled afterwards, so a second call skips it.
     */
    public static void unregisterLockReceiver(AudioManager audioManager) {
        audioManager.unregisterMediaButtonEventReceiver(
                new ComponentName(MyApp.getInstance().getPackageName(), MediaButtonCenter.class.getName()));

        //取消远程遥控客户端注册
        if (mRemoteControlClient != null) {
            audioManager.unregisterRemoteControlClient(mRemoteControlClient);
            mRemoteControlClient = null;
        }
    }

    public static void setPlayState(boolean isPlay) {
        if (mRemoteControlClient != null) {
            XLog.d(TAG, "=== PlayState : %s===", isPlay);
            // The state is always reported as either PLAYING or PAUSED; a stopped player is shown
            // as paused.
            mRemoteControlClient.setPlaybackState(isPlay ? RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
            //设置当前播放歌曲更新当前信息更新
            if (PlayerCenter.hasInstance() && PlayerCenter.getInstance().getPlayTrack() != null) {
                // editMetadata(true) starts from empty metadata, so earlier fields are dropped and
                // only the title set here remains after apply.
                RemoteControlClient.MetadataEditor md = mRemoteControlClient.editMetadata(true);
                md.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, PlayerCenter.getInstance().getPlayTrack().name);
                md.apply();
            }
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent keyEvent;
            // Presses are ignored while no PlayerCenter exists, because hasInstance checks without
            // creating the singleton the way getInstance would.
            if (PlayerCenter.hasInstance()) {
                keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                XLog.i(TAG, "Action ---->%s KeyEvent-----> %s", intentAction, keyEvent.toString());

                int keyCode = keyEvent.getKeyCode();
                int keyAction = keyEvent.getAction();
                long eventTime = keyEvent.getEventTime();

                switch (keyCode) {
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        // Each case acts only on ACTION_DOWN, so one press-and-release pair
                        // triggers a single action, not two.
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            PlayerCenter.getInstance().stop();
                        }
                        break;
                    // The headset hook button falls through to the same toggle as the play/pause
                    // key.
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (keyAction == KeyEvent.ACTION_DOWN) {
                            PlayerCenter.getInstance().playORPause();
                        }
                        break;
                    // PLAY and PAUSE toggle only when the state is not already as requested.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (keyAction == KeyEvent.ACTION_DOWN && !PlayerCenter.getInstance().isPlay()) {
                            PlayerCenter.getInstance().playORPause();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (keyAction == KeyEvent.ACTION_DOWN && PlayerCenter.getInstance().isPlay()) {
                            PlayerCenter.getInstance().playORPause();
                        }
                        break;
                }
            }

        }

    }
}
