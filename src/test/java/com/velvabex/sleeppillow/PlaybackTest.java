/*
 * Playback tests driven through PlayerCenter and the player service. They cover restoring the last
 * track id, media buttons and the notification, moving from track four to track eight, audio-focus
 * loss, destroying the service during playback, and a player open that fails once. Robolectric
 * shadows provide the notification manager, audio manager and media players, and the tests advance
 * main-looper time by hand to let queued work run.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.service.player.MediaButtonCenter;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.utils.SpUtil;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

public class PlaybackTest extends AppHost {

    private Notification playNotification() {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the playing notification under id 1001; a null result means it was removed.
        return shadowOf(manager).getNotification(1001);
    }

    /**
     * A media button press, as the notification's buttons and a headset send it.
     */
    private void press(int keyCode) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(app, MediaButtonCenter.class));
        // With FLAG_NO_CREATE, getBroadcast returns null instead of creating an intent. This
        // asserts the app already registered a broadcast for this key code, and the key event is
        // then handed straight to the receiver.
        assertNotNull(PendingIntent.getBroadcast(app, keyCode, intent, PendingIntent.FLAG_NO_CREATE));
        new MediaButtonCenter().onReceive(app, intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }

    /**
     * Players that keep a device's state rules: a released one throws when used.
     */
    private static void deviceStateRules() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    private static void playTrackFour() throws Exception {
        launch();
        // Play is only issued once the player service reports ready.
        waitFor(() -> playerService.isReady());
        PlayerCenter.getInstance().play(TrackImpl.getInstance().getTrackDao().queryById("4"));
        waitFor(() -> PlayerCenter.getInstance().isPlay());
    }

    @Test
    public void lastTrackIsRestoredWithoutPlaying() throws Exception {
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_LAST_TRACK_ID, "8");
        launch();
        // The saved id is already current when launch returns, and playback stays paused after the
        // service becomes ready.
        assertEquals("8", PlayerCenter.getInstance().getPlayTrackId());
        waitFor(() -> playerService.isReady());
        assertFalse(PlayerCenter.getInstance().isPlay());
    }

    @Test
    public void bundledTrackPlaysWithNotificationAndMediaButtons() throws Exception {
        playTrackFour();
        assertNotNull(playNotification());

        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> !PlayerCenter.getInstance().isPlay());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        waitFor(() -> PlayerCenter.getInstance().isPlay());

        press(KeyEvent.KEYCODE_MEDIA_STOP);
        // Idling the main looper runs the work the stop queued, before the notification is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(playNotification());
    }

    @Test
    public void trackFourIsFollowedByTrackEight() throws Exception {
        playTrackFour();
        // 1.5 s of looper time lets track four reach its end. The test expects track eight to
        // follow and to be playing from its deep_sleep path.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("8", PlayerCenter.getInstance().getPlayTrackId());
        assertEquals("deep_sleep", playerService.getPlayPath());
        assertTrue(PlayerCenter.getInstance().isPlay());
    }

    @Test
    public void focusLostForGoodStopsAndPlayStartsAgain() throws Exception {
        deviceStateRules();
        playTrackFour();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // AUDIOFOCUS_LOSS is the lasting loss, not a transient one. It is delivered to the
        // listener of the last focus request.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PlayerCenter.getInstance().isPlay());
        assertNull(playNotification());
        // With state rules on, a restart that reused a released player would throw here.
        PlayerCenter.getInstance().playORPause();
        waitFor(() -> PlayerCenter.getInstance().isPlay());
    }

    @Test
    public void serviceDestroyedWhileFadingIn() throws Exception {
        deviceStateRules();
        playTrackFour();
        playerService.onDestroy();
        // Work still queued on the main looper when the service is destroyed runs during this
        // second, under the state rules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(playNotification());
    }

    @Test
    public void openThatFailsOnceIsRetriedAndKeepsThePath() throws Exception {
        // A one-element array lets the lambda flip the flag, because a captured local must be
        // effectively final.
        boolean[] failed = {false};
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
            if (!failed[0]) {
                failed[0] = true;
                throw new IllegalStateException("player busy");
            }
            // After the first failure, opens succeed with 1000 ms of media and no preparation
            // delay.
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        launch();
        waitFor(() -> playerService.isReady());
        assertTrue(failed[0]);
        // The path chosen before the failure is kept for the retry.
        assertEquals("dive_quickly_and_deeply", playerService.getPlayPath());
    }
}
