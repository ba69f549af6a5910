/*
 * Plays one audio track at a time through a single MediaPlayer for clients that bind and get the
 * service object, and ties together audio focus, a playback notification and a PlayerInterface
 * listener. openFile resets the flags and prepares asynchronously. onPrepared marks the player
 * ready and, when autoPlay is set, calls resume, which takes focus, starts playback and fades the
 * volume up. pause, stop, focus loss and the fade-down handler go back through abandonAudioFocus
 * and notification updates, while onCompletion and onError report to the listener. The flags
 * mIsReady, mIsPlaying and mIsComplete are shared by all these paths, and several methods
 * synchronize on the service itself.
 */
package com.velvabex.sleeppillow.service.player;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.utils.NotificationUtil;
import com.velvabex.sleeppillow.utils.OggUtil;

import java.io.IOException;
import java.io.RandomAccessFile;

public class PlayerService extends Service implements
		OnErrorListener, OnCompletionListener, OnAudioFocusChangeListener,
		OnPreparedListener {

	public static final String TAG = "PlayerSerivce";

	public static final int NOTIFICATION = 1001; // 通知编号

	/**
	 * Handed out by onBind so clients in the same process can reach this instance through
	 * getService.
	 */
	private final IBinder mBinder = new PlayerBinder(); // 连接对象
	private MediaPlayer mMediaPlayer; // 播放器

	private PlayerInterface mListener; // 播放界面通知接口

	private boolean mIsPlaying = false; // 是否播放中
	private boolean mIsReady = false; // 播放器准备完成
	private boolean mIsComplete = false;
	private boolean mIsSingle = false;

	private OnCompletionListener trackCompletionListener;

	private boolean autoPlay = false; // 是否自动播放

	private static final int FADE_DOWN = 0; // 降低
	private static final int FADE_UP = 1; // 升高

	private String playPath = null; // 播放文件路径

	/**
	 * Static, so the retry budget in openFile is shared by every instance and is reset to 0 only
	 * after the tenth retry fails.
	 */
	private static int openFailedCount = 0;

	// 设置播放音量，默认为0.2倍
	private float mCurrentVolume = 0.2f;

	@SuppressWarnings("rawtypes")
	private Handler volumeHandler = new Handler() {
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case FADE_DOWN: // 降低音量
				mCurrentVolume -= .1f;
				if (mCurrentVolume > 0.2f) {
					sendEmptyMessageDelayed(FADE_DOWN, 100);
				} else {
					mCurrentVolume = 0.2f;
					// A finished fade-down ends in a real pause, which clears mIsPlaying; a later
					// AUDIOFOCUS_GAIN therefore does not restart playback by itself.
					pause(); // 调用暂停
				}
				setPlayVolume(mCurrentVolume);
				break;

			case FADE_UP: // 升高音量
				mCurrentVolume += .1f;
				if (mCurrentVolume < 1.0f) {
					sendEmptyMessageDelayed(FADE_UP, 100);
				} else {
					mCurrentVolume = 1.0f;
				}
				setPlayVolume(mCurrentVolume);
				break;
			}
		}
	};

	/**
	 * 播放状态回调接口
	 * 
	 */
	public interface PlayerInterface {

		/**
		 * 播放完成
		 */
		void onCompletion();

		/**
		 * 源文件解码进度
		 * 
		 * @param position
		 *            当前位置
		 * @param duration
		 *            持续时间
		 */
		void onDecodeProgress(int position, int duration);

		/**
		 * 播放进度
		 * 
		 * @param percent
		 *            播放百分比
		 */
		void onProgress(int percent);

		/**
		 * 播放错误
		 */
		void onError(int what, int extra);

		/**
		 * 播放错误
		 */
		void onError();

		/**
		 * 开始播放
		 */
		void onPlayStarted();

		/**
		 * 暂停
		 */
		void onPaused();
	}

	/**
	 * 自定义Binder对象
	 * 
	 */
	public class PlayerBinder extends Binder {

		/**
		 * Returns the outer service so callers invoke its methods directly rather than through
		 * IPC.
		 */
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	/**
	 * 释放音频焦点
	 */
	private void abandonAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audioManager.abandonAudioFocus(this);
		XLog.d(TAG, "=== abandonAudioFocus 释放Audio焦点===");
		MediaButtonCenter.setPlayState(false);
	}

	/**
	 * 请求音频焦点
	 */
	private void requestAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		int state = audioManager.requestAudioFocus(this,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		XLog.d(TAG, "=== requestAudioFocus 申请Audio焦点 state: %s===", state);
		MediaButtonCenter.setPlayState(true);
	}

	/**
	 * 显示提示条
	 */
	private void showNotification() {
		NotificationUtil.showPlayNotification(this.getApplicationContext(),
				NOTIFICATION);
	}

	/**
	 * 取消提示条
	 */
	private void hideNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION);
	}

	/**
	 * 播放文件
	 * 
	 * @param path
	 *            路径
	 */
	@SuppressWarnings("resource")
	public void openFile(String path) {
		synchronized (this) {
			// The player is created lazily and reused across tracks; stop and onError null it, so
			// the next open builds a fresh one with the same listeners and wake mode.
			if (this.mMediaPlayer == null) {
				this.mMediaPlayer = new MediaPlayer();
				this.mMediaPlayer.setOnCompletionListener(this);
				this.mMediaPlayer.setOnErrorListener(this);
				this.mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				this.mMediaPlayer.setWakeMode(this.getApplicationContext(),
						PowerManager.PARTIAL_WAKE_LOCK);
			}
			try {
				mIsReady = false;
				mIsPlaying = false;
				mIsComplete = false;
				this.mMediaPlayer.reset();
				XLog.d(TAG, "=== 开始解析曲目文件 %s===", path);// 初始化播放器
				// A name without a slash is read from the app's assets; anything else is treated
				// as a file system path.
				if (!path.contains("/")) {
					AssetFileDescriptor afd = getAssets().openFd(path);
					playPath = path;
					mMediaPlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
					afd.close();
				} else {
					// The file is handed to the player only when OggUtil.decryptAudioFile returns
					// true; otherwise the open fails at once without calling prepareAsync.
					if (OggUtil.decryptAudioFile(path)) {
						playPath = path;
						RandomAccessFile file = new RandomAccessFile(path, "rwd");
						// 跳过文件头部100字节，去掉头尾共108字节
						mMediaPlayer.setDataSource(file.getFD(),
								100L, file.length() - 108L);
						file.close();
					} else {
						XLog.d(TAG, "=== 解密失败 ===");
						throw new IOException("解密失败");
					}
				}
				// Playback does not start here; onPrepared later sets mIsReady and starts only if
				// autoPlay is true.
				mMediaPlayer.setOnPreparedListener(this);
				this.mMediaPlayer.prepareAsync();
				OggUtil.encryptAllAudioFile(path);
			} catch (IOException e) {
				XLog.e(TAG, "=== 播放曲目文件失败 ===", e);
				if (mListener != null) {
					mListener.onError();
				}
				playPath = null;
			} catch (IllegalStateException e) {
				XLog.e(TAG, "=== 播放曲目文件失败 ===", e);
				mMediaPlayer = null;
				playPath = null;
				if (openFailedCount < 10) {
					openFailedCount++;
					openFile(path);
				} else {
					if (mListener != null) {
						mListener.onError();
					}
					openFailedCount = 0;
				}
			}
		}
	}

	/**
	 * 发送进度数据，刷新界面
	 */
	public boolean sendProgress() {
		synchronized (this) {
			boolean ret = false;
			if (mListener != null && mMediaPlayer != null) {
				ret = true;
				try {
					long position = mMediaPlayer.getCurrentPosition();
					long duration = mMediaPlayer.getDuration();
					// When the track has completed, or the reported position runs past the
					// duration, the position is pinned to the duration so the bar shows the end.
					if (position > duration || mIsComplete) {
						XLog.d(TAG, "=== 当前曲目时长:%s, 当前进度:%s===", duration,
								position);
						position = duration;
					}

					mListener.onDecodeProgress((int) position, (int) duration);
					// Computed in long arithmetic before the cast; for example position 30000 ms
					// and duration 120000 ms give 25, and a zero duration reports 0 instead of
					// dividing.
					int percentage = duration != 0 ? (int) (100 * position / duration)
							: 0;
					mListener.onProgress(percentage);
				} catch (Exception e) {
					XLog.e(TAG, "=== 刷新进度失败 ===", e);
				}
			}
			// True means a listener and a player existed, even if reading the position threw.
			return ret;
		}
	}

	public void setOnCompletionListener(OnCompletionListener listener) {
		this.trackCompletionListener = listener;
	}

	/**
	 * 设置是否自动播放
	 * 
	 * @param auto
	 *            是否自动
	 */
	public void setAutoPlay(boolean auto) {
		this.autoPlay = auto;
	}

	/**
	 * 获取当前播放文件的时长
	 * 
	 * @return 时长
	 */
	public int getLength() {
		// Stays 0 until the player is prepared, and also when getDuration throws.
		int length = 0;
		try {
			if (mMediaPlayer != null && mIsReady) {
				length = this.mMediaPlayer.getDuration();
			}
		} catch (Exception e) {
			XLog.e(TAG, "Could not get session duration", e);
		}
		return length;
	}

	public String getPlayPath() {
		return playPath;
	}

	/**
	 * 判断是否正在播放中
	 * 
	 * @return 是否播放中
	 */
	public boolean isPlaying() {
		synchronized (this) {
			// mIsPlaying alone can be true before preparation finishes, so both flags must hold.
			return this.mIsReady && this.mIsPlaying;
		}
	}

	public synchronized boolean isComplete() {
		return mIsComplete;
	}

	/**
	 * 判断播放器是否准备完毕
	 * 
	 * @return 是否准备完毕
	 */
	public synchronized boolean isReady() {
		return mIsReady;
	}

	/**
	 * Audio 焦点改变
	 * 
	 */

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS:// 失去AUDIOFOCUS_LOSS，将完全失去AudioFocus，如其它播放器启动，需要停止音乐播放
			try {
				XLog.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS");
				if (mMediaPlayer != null && mIsReady && mIsPlaying) {
					// A full loss stops and releases the player, so the track must be reopened
					// before it can play again.
					stop();
				}
			} catch (Exception e) {
				XLog.e(TAG, "=== onAudioFocusChange 异常===", e);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:// 失去AUDIOFOCUS_LOSS_TRANSIENT，将暂时失去AudioFocus
			try {
				XLog.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT");
				if (mMediaPlayer != null && mIsReady && mIsPlaying) {
					// Only the MediaPlayer is paused and mIsPlaying stays true, which is what lets
					// the AUDIOFOCUS_GAIN branch restart playback.
					mMediaPlayer.pause();
				}
			} catch (Exception e) {
				XLog.e(TAG, "=== onAudioFocusChange 异常===", e);
			}
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:// 失去AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK，逐渐降低音量直至暂停
			try {
				// Cancelling a running fade-up keeps the two fades from fighting over
				// mCurrentVolume.
				volumeHandler.removeMessages(FADE_UP);
				volumeHandler.sendEmptyMessage(FADE_DOWN);

			} catch (Exception e) {
				XLog.e(TAG, "=== onAudioFocusChange 异常===", e);
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:// 获得Audio焦点，恢复播放音乐
			try {
				XLog.d(TAG, "AudioFocus: received AUDIOFOCUS_GAIN");
				if (mMediaPlayer != null && mIsReady && mIsPlaying) {
					volumeHandler.removeMessages(FADE_DOWN);
					// The fade restarts from the current volume, so after a duck the sound climbs
					// back up rather than jumping to full.
					volumeHandler.sendEmptyMessage(FADE_UP);
					mMediaPlayer.start();
				}
			} catch (Exception e) {
				XLog.e(TAG, "=== onAudioFocusChange 异常===", e);
			}
			break;
		}
	}

	/**
	 * 自定义连接
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return this.mBinder;
	}

	/**
	 * 播放完成
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		synchronized (this) {
			XLog.d(TAG, "=== 播放曲目完成 ===");
			abandonAudioFocus();
			mIsPlaying = false;
			mIsComplete = true;
			// Completion events from an older, replaced player are not forwarded to either
			// listener.
			if (mp == mMediaPlayer) {
				if (mListener != null) {
					mListener.onCompletion();
				}
			}
			if (mp == mMediaPlayer) {
				if (trackCompletionListener != null) {
					trackCompletionListener.onCompletion(mp);
				}
			}

			// 发送进度，让界面当前进度条归位
			sendProgress();
			showNotification();
		}
	}

	/**
	 * 创建服务
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		XLog.startMethod(TAG, "onCreate");
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Registered once per service lifetime and undone in onDestroy.
		MediaButtonCenter.registerLockReceiver(audioManager);
	}

	/**
	 * 销毁服务
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		XLog.startMethod(TAG, "onDestroy");
		// Pending fade messages are removed first so none reaches a released player after
		// destruction.
		volumeHandler.removeCallbacksAndMessages(null);
		abandonAudioFocus();
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		MediaButtonCenter.unregisterLockReceiver(audioManager);
		hideNotification();
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}
		OggUtil.encryptAllAudioFile(null);
		OggUtil.statuMap.clear();
	}

	/**
	 * 播放遇到错误
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		XLog.startMethod(TAG, "onError");
		abandonAudioFocus();
		// The failed player is released and dropped; any later playback needs openFile again.
		mp.release();
		mMediaPlayer = null;
		mIsPlaying = false;
		mIsReady = false;
		playPath = null;
		if (mListener != null) {
			mListener.onError();
		}
		hideNotification();
		// Returning false makes MediaPlayer also call onCompletion for this error; the player is
		// dropped already, so that call is not forwarded to the listeners.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		XLog.startMethod(TAG, "onPrepared");
		Log.d(TAG,String.format("=== 当前播放状态 %s===", autoPlay));
		mIsReady = true;
		// Without autoPlay the track stays prepared but silent until resume is called.
		if (autoPlay) {
			resume();
		}
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// The system will not recreate the service after killing it; the service lives through
		// binding.
		return START_NOT_STICKY;
	}

	/**
	 * 暂停
	 */
	public void pause() {
		synchronized (this) {
			try {
				// The guard avoids calling pause on a player that is not started, but focus is
				// released and the listener told in every case.
				if (mIsPlaying) {
					mMediaPlayer.pause();
					mIsPlaying = false;
				}
				abandonAudioFocus();
				showNotification();
				if (mListener != null) {
					mListener.onPaused();
				}
			} catch (Exception e) {
				XLog.e(TAG, "Could not pause the player", e);
			}
		}
	}

	/**
	 * 恢复
	 */
	public void resume() {
		synchronized (this) {
			// 获取音频焦点
			requestAudioFocus();

			try {
				// Start only on a prepared, existing player that is not already running; the flag
				// and callbacks below are updated either way.
				if (!mIsPlaying && mMediaPlayer != null && mIsReady) {
					mMediaPlayer.start();
					// Starting again clears completion so sendProgress reports the live position
					// instead of pinning it to the end.
					mIsComplete = false;
					volumeHandler.removeMessages(FADE_DOWN);
					volumeHandler.sendEmptyMessage(FADE_UP);
				}
				mIsPlaying = true;
				if (mListener != null) {
					mListener.onPlayStarted();
				}
				showNotification();
			} catch (Exception e) {
				XLog.e(TAG, "Could not start the player", e);
			}
		}
	}
	/**
	 * 开启蓝牙音频数据流输入
	 */
	private void startBluetoothPlay(){
		AudioManager audioManager = (AudioManager) MyApp.getInstance().getSystemService(
                Context.AUDIO_SERVICE);
		// Mutes the voice-call stream and routes audio over Bluetooth SCO.
		audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
	}

	/**
	 * 跳转到指定播放位置
	 * 
	 * @param msec
	 *            跳转时间
	 */
	public void seekTo(int msec) {
		try {
			// Seeking before preparation is silently ignored, since the player cannot seek in that
			// state.
			if (mMediaPlayer != null && mIsReady) {
				mMediaPlayer.seekTo(msec);
			}
		} catch (Exception e) {
			XLog.e(TAG, "Could not seek on the player", e);
		}
	}

	/**
	 * 关闭播放器
	 */
	public void stop() {
		XLog.d(TAG, "=== 关闭播放器 ===");
		try {
			// Only a playing player is stopped and released; a paused one is left as it is, while
			// the notification is hidden regardless.
			if (mMediaPlayer != null && mIsPlaying) {
				mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
				mIsPlaying = false;
				mIsReady = false;
				playPath = null;
			}
			hideNotification();
		} catch (Exception e) {
			XLog.e(TAG, "=== 关闭播放器异常 ===", e);
		} finally {
			// In finally so focus is given up even when stop or release throws.
			abandonAudioFocus();
		}
	}

	/**
	 * 设置主界面回调接口
	 * 
	 * @param listener
	 *            外部界面
	 */
	public void setListener(PlayerInterface listener) {
		// A new listener is brought up to date at once with the current play state and progress;
		// null simply detaches the old one.
		if (listener != null) {
			mListener = listener;
			if (isPlaying()) {
				mListener.onPlayStarted();
			} else {
				mListener.onPaused();
			}
			sendProgress();
		} else {
			mListener = null;
		}
	}

	/**
	 * 淡出播放
	 */
	public void addWeakenTask() {
		// Starts the same fade-down as a ducking focus loss, ending in pause() once the volume
		// reaches 0.2.
		volumeHandler.removeMessages(FADE_UP);
		volumeHandler.sendEmptyMessage(FADE_DOWN);
	}

	/**
	 * 设置播放音量
	 * 
	 * @param volume
	 *            音量值
	 */
	private void setPlayVolume(float volume) {
		// Volume changes apply only while playing and prepared, so fade steps that arrive after
		// pause or before preparation leave the player untouched.
		if (mMediaPlayer != null && isPlaying()) {
			mMediaPlayer.setVolume(volume, volume);
		}
	}
}
