/*
 * Runs the app's playback as a singleton that binds to PlayerService, holds the current Track and
 * its id, and routes play, pause and stop to the service. Binding is asynchronous: mPlayerService
 * stays null until onServiceConnected, so loadFile, play and playORPause only log until then. A
 * listener given too early is parked in mPlayerInterface and handed over on connection. Connection
 * also starts a one-second timer that polls progress. The last track id is persisted through
 * SpUtil and restored by loadFile, with INIT_TRACK_ID[1] as the default. unbindService and stop
 * can clear mInstance, so the next getInstance builds a fresh object.
 */
package com.velvabex.sleeppillow.service.player;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.text.TextUtils;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.service.download.DownLoadManager;
import com.velvabex.sleeppillow.utils.CommonUtils;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述: 后台播放控制类(绑定服务、播放、暂停等)
 **/

public class PlayerCenter implements MediaPlayer.OnCompletionListener {
    public static final String TAG = PlayerCenter.class.getSimpleName();
    /**
     * Created lazily by getInstance. It is set to null when the service is stopped, in
     * unbindService or stop. hasInstance reads it without creating it.
     */
    private static PlayerCenter mInstance;

    private Context mContext;

    /**
     * 后台播放服务对象
     */
    private PlayerService mPlayerService;

    /**
     * 播放服务连接器
     */
    private ServiceConnection mServiceConnection;

    /**
     * 播放回调对象
     */
    public PlayerService.PlayerInterface mPlayerInterface;

    /**
     * 当前播放文件信息
     */
    private Track track;

    /**
     * Created on the first loopProgress call and cancelled whenever the service is stopped here.
     */
    private Timer timer;

    /**
     * 标识是否连接
     */
    boolean isBinded = false;

    /**
     * Set whenever a file is opened; read by onCompletion to choose a follow-up track and by
     * saveTrackData to persist it.
     */
    private String trackId;

    /**
     * getInstance passes MyApp.getInstance() as the context, and every bind, stop and
     * system-service call uses it.
     */
    private PlayerCenter(Context context) {
        this.mContext = context;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                XLog.d(TAG, "=== 成功绑定播放服务 ===");
                // The cast requires that the binder is PlayerService's own PlayerBinder.
                mPlayerService = ((PlayerService.PlayerBinder) service).getService();
                mPlayerService.setOnCompletionListener(PlayerCenter.this);
                // Each connection schedules another polling task on the shared timer.
                loopProgress();
                // Hands over a listener parked by setPlayerInterface before the service was
                // connected.
                if (mPlayerInterface != null) {
                    mPlayerService.setListener(mPlayerInterface);
                }
            }
        };
    }

    public static PlayerCenter getInstance() {
        if (mInstance == null) {
            synchronized (PlayerCenter.class) {
                if (mInstance == null) {
                    mInstance = new PlayerCenter(MyApp.getInstance());
                }
            }
        }
        return mInstance;
    }

    public static boolean hasInstance() {
        return mInstance != null;
    }

    /**
     * If the service is connected, the listener goes straight to it and any parked one is cleared.
     * Otherwise it is stored until onServiceConnected passes it on.
     */
    public void setPlayerInterface(PlayerService.PlayerInterface playerInterface) {
        XLog.d(TAG, "=== 绑定播放回调事件 ===");
        if (mPlayerService != null) {
            mPlayerService.setListener(playerInterface);
            mPlayerInterface = null;
        } else {
            XLog.d(TAG, "=== 播放服务为空, 延迟绑定 ===");
            this.mPlayerInterface = playerInterface;
        }
    }

    /**
     * 生成一个Intent,绑定一个服务
     */
    public void bindService() {
        XLog.d(TAG, "=== 绑定播放服务 ===");
        Intent intent = new Intent(mContext, PlayerService.class);
        // Records whether binding started; unbindService unbinds only while this is true.
        isBinded = mContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }

    public void unbindService() {
        XLog.d(TAG, "=== 解绑播放服务 ===");
        try {
            if (isBinded) {
                mContext.unbindService(mServiceConnection);
                isBinded = false;
            }
            // Stops the service and drops the singleton only when nothing is playing. During
            // playback the service outlives the unbind, and the instance survives too.
            if (mPlayerService != null && !mPlayerService.isPlaying()) {
                XLog.d(TAG, "=== 关闭播放器服务 ===");
                mContext.stopService(new Intent(mContext, PlayerService.class));
                mInstance = null;
                if (timer != null) {
                    timer.cancel();
                }
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 解绑播放服务出错 ===", e);
        }
    }

    /**
     * Restores the saved track id and opens its file with autoplay off, so the player is prepared
     * but silent.
     */
    public void loadFile() {
        String trackId = SpUtil.getInstance().getStringValue(
                Constant.SP_KEY_LAST_TRACK_ID,
                Constant.INIT_TRACK_ID[1]);
        XLog.d(TAG, "=== 恢复上次播放曲目 %s ===", trackId);
        track = TrackImpl.getInstance().getTrackDao().queryById(trackId);
        if (track == null) {
            XLog.w(TAG, "=== 曲目信息或下载信息为空 ===");
            return;
        }
        DownLoadInfo downLoadInfo = track.getDownloadInfo();
        if (downLoadInfo == null) {
            XLog.w(TAG, "=== 曲目信息或下载信息为空 ===");
            return;
        }
        try {
            String path = downLoadInfo.getFilePath();
            // Opens the file only when the service is connected and idle, so a track that is
            // already playing is never replaced.
            if (mPlayerService != null && !mPlayerService.isPlaying()) {
                mPlayerService.setAutoPlay(false);
                mPlayerService.openFile(path);
                mInstance.trackId = track.id;
            } else {
                XLog.e(TAG, "=== 播放服务为空 ===");
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 恢复上次播放曲目失败===", e);
            //播放失败尝试默认音频
            if (!Constant.INIT_TRACK_ID[1].equals(trackId)) {
                SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_LAST_TRACK_ID, Constant.INIT_TRACK_ID[1]);
                loadFile();
            }
        }
    }

    /**
     * 点击播放/暂停按钮
     */
    public void playORPause() {
        // Handles three cases: a player that is not ready gets opened or downloaded, a playing one
        // is paused, and a paused one is resumed.
        if (mPlayerService != null && track != null) {
            if (!mPlayerService.isReady()) {
                DownLoadInfo downloadInfo = track.getDownloadInfo();
                // Only a fully downloaded track is opened; any other state queues a download of
                // the track instead.
                if (downloadInfo != null && downloadInfo.getState() == Constant.DOWN_LOAD_STATE_SUCCESS) {
                    play(track);
                } else {
                    DownLoadManager.AddDownLoad(false, track);
                }
            } else if (mPlayerService.isPlaying()) {
                mPlayerService.pause();
            } else {
                mPlayerService.resume();
            }
        } else {
            XLog.e(TAG, "=== 播放服务为空 ===");
        }
    }

    /**
     * 准备新的音频文件并且播放
     *
     * @param track
     * @return true表示支持该种文件格式并成功打开
     */
    public boolean play(Track track) {
        // Same as play(track, true): the file starts playing as soon as it opens.
        return play(track, true);
    }

    public boolean play(Track track, boolean isAutoPlay) {
        XLog.startMethod(TAG, "play 播放新曲目");
        if (track == null) {
            XLog.d(TAG, "=== 曲目信息或下载信息为空 ===");
            return false;
        }
        DownLoadInfo downloadInfo = track.getDownloadInfo();
        if (downloadInfo == null) {
            XLog.d(TAG, "=== 曲目信息或下载信息为空 ===");
            return false;
        }
        try {
            if (mPlayerService != null) {
                String path = downloadInfo.getFilePath();
                // If the path matches the file already loaded, it toggles play and pause instead
                // of reopening, so clicking the current track pauses it.
                if (path != null && path.equals(mPlayerService.getPlayPath())) {
                    playORPause();
                } else {
                    mPlayerService.setAutoPlay(isAutoPlay);
                    mPlayerService.openFile(path);
                    // track and trackId change only after openFile returns without throwing, so a
                    // failed open keeps the previous track.
                    this.track = track;
                    mInstance.trackId = track.id;
                    // Posts a BaseEvent with code 32 on the default EventBus, only after a
                    // different file has opened.
                    EventBus.getDefault().post(new BaseEvent(32));
                }
            } else {
                XLog.e(TAG, "=== 播放服务为空 ===");
                return false;
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 播放曲目%s错误", e, track.name);
            return false;
        }
        return true;
    }

    /**
     * 停止
     */
    public void stop() {
        try {
            // With no activities open, it stops the service and drops the singleton. Otherwise
            // only the player notification is cancelled here.
            if(CommonUtils.isListEmpty(MyApp.activitys)){
                mContext.stopService(new Intent(mContext, PlayerService.class));
                mInstance = null;
                if (timer != null) {
                    timer.cancel();
                }
            }else{
                ((NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(PlayerService.NOTIFICATION);
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 关闭播放器失败 ===", e);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        try {
            // Follows up only after INIT_TRACK_ID[1] finishes, by playing INIT_TRACK_ID[0] if it
            // is downloaded; other tracks end without a next track. Failures are logged.
            if (Constant.INIT_TRACK_ID[1].equals(trackId)) {
                Track track = TrackImpl.getInstance().getTrackDao().queryById(Constant.INIT_TRACK_ID[0]);
                DownLoadInfo downLoadInfo = track.getDownloadInfo();
                if (downLoadInfo.getState() == Constant.DOWN_LOAD_STATE_SUCCESS) {
                    play(track);
                }
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 自动下一首失败 ===", e);
        }
    }

    public boolean isPlay() {
        // Reports false until the service is connected.
        return mPlayerService != null ? mPlayerService.isPlaying() : false;
    }

    /**
     * 轮询播放进度
     */
    public void loopProgress() {
        XLog.d(TAG, "=== 开始刷新 ===");
        //开启轮询查询
        if (timer == null) {
            timer = new Timer();
        }
        // Runs first at once, then every 1000 ms on the Timer's thread. Progress is sent only
        // while playing.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isPlay()) {
                    mPlayerService.sendProgress();
                }
            }
        }, 0, 1000);
    }

    public void saveTrackData() {
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_LAST_TRACK_ID,
                TextUtils.isEmpty(trackId) ? Constant.INIT_TRACK_ID[1] : trackId);
    }

    public Track getPlayTrack() {
        return track;
    }

    public String getPlayTrackId() {
        return trackId;
    }

    public int getDuration() {
        int length = 0;
        // Returns 0 until the service is connected.
        if (mPlayerService != null) {
            length =  mPlayerService.getLength();
        }
        return length;
    }

    public void testSeek(){
        try {
            // Seeks only while playing; a paused or idle player is left untouched, and any
            // exception is logged.
            if (mPlayerService != null && mPlayerService.isPlaying()) {
                // Seeks 12 s before the end, e.g. length 60000 gives time 54000 and seeks to
                // 48000. Nothing happens unless the length exceeds 12000 ms.
                int time = mPlayerService.getLength()-6000;
                if(time>6000){
                    mPlayerService.seekTo(time-6000);
                }
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== Seek测试有误 ===", e);
        }
    }
}
