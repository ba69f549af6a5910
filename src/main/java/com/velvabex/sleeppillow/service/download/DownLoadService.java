/*
 * Runs file downloads in a bound Android service: callers reach it through ServiceBinder and hand
 * it DownLoadInfo records, and each record starts an xUtils HTTP GET that saves straight to the
 * record's file path. Two concurrent maps keyed by record id hold the live record and the cancel
 * handle of its request. ManagerCallBack writes each state change back to that record, stores it
 * through the track DAO and posts a BaseEvent. A receiver cancels the tasks when storage goes away
 * or the network drops, and restarts the mapped tasks from zero after a media scan. A partial wake
 * lock is held from onCreate to onDestroy.
 */
package com.velvabex.sleeppillow.service.download;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.db.DaoManager;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executor;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;
import org.xutils.common.task.PriorityExecutor;
import org.xutils.ex.HttpException;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class DownLoadService extends Service {

    public final static String TAG = DownLoadService.class.getSimpleName();
    private final static int MAX_DOWNLOAD_THREAD = 2;
    /**
     * Pool of two threads shared by every request through setExecutor, so at most two downloads
     * transfer at once and later ones wait their turn.
     */
    private final Executor executor = new PriorityExecutor(MAX_DOWNLOAD_THREAD, true);
    /**
     * Cancel handle of the running request per record id; putMap writes it together with
     * mDownloadMap, and delDownInfo and delDownloadAll remove entries from both.
     */
    private ConcurrentMap<String, Callback.Cancelable> mCallbackMap;
    /**
     * Live DownLoadInfo per id. The callbacks change these same objects, so a record read from
     * here shows its latest state; getDownLoadInfo also caches records loaded from the database
     * here.
     */
    private ConcurrentMap<String, DownLoadInfo> mDownloadMap;

    private ServiceBinder mServiceBinder;
    private SdcardMounteReceiver sdcardMounteReceiver;


    private int downLoadSpeed;//下载速度

    @Override
    public void onCreate() {
        // The wake lock and receivers are set up first; the maps are created only while still
        // null, and the binder returned by onBind is built once here.
        super.onCreate();
        antiSleep(this);
        bindReceiver();
        if (mCallbackMap == null)
            mCallbackMap = new ConcurrentHashMap<String, Callback.Cancelable>();
        if (mDownloadMap == null)
            mDownloadMap = new ConcurrentHashMap<String, DownLoadInfo>();
        mServiceBinder = new ServiceBinder();
        XLog.i(TAG, "=== DownLoadService 创建完毕 ===");
    }

    /**
     * One receiver instance is registered twice, once for connectivity changes and once for
     * storage events; the single unregisterReceiver call in onDestroy removes both registrations.
     */
    private void bindReceiver() {
        if (sdcardMounteReceiver == null)
            sdcardMounteReceiver = new SdcardMounteReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(sdcardMounteReceiver, intentFilter);
        // Storage broadcasts carry a file: data URI, so only a filter with that scheme gets them.
        intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addDataScheme("file");
        registerReceiver(sdcardMounteReceiver, intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        XLog.d(TAG, "=== 下载服务终止 ===");
        releaseantiSleep(this);
        unregisterReceiver(sdcardMounteReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        XLog.d(TAG, "=== DownLoadService On Binder ===");
        return mServiceBinder;
    }

    /**
     * Starts or restarts the download for one record. A record whose id is already mapped with
     * state loading, waiting or started is ignored; otherwise the mapped instance, if any,
     * replaces the argument, so callbacks keep updating the object other code already holds.
     * Callers wanting a restart set the state to cancelled first, as resumeAll and
     * exceptionRedownLoad do.
     */
    public void addDownLoadItem(DownLoadInfo downLoadInfo) {
        try {
            XLog.d(TAG, "=== 下载服务接收到新下载任务: %s, Url: %s===", downLoadInfo.get_id(), downLoadInfo.getUrl());
            if (mDownloadMap.containsKey(downLoadInfo.get_id())) {
                downLoadInfo = mDownloadMap.get(downLoadInfo.get_id());
                if (downLoadInfo.getState() == Constant.DOWN_LOAD_STATE_LOADING
                        || downLoadInfo.getState() == Constant.DOWN_LOAD_STATE_WAITING
                        || downLoadInfo.getState() == Constant.DOWN_LOAD_STATE_STARTED) {
                    XLog.w(TAG, "=== 请勿重复添加下载任务 ===");
                    return;
                }
            }
            // Cancels a leftover request for the same id before a new one starts, so two callbacks
            // never write the same record and file.
            if (mCallbackMap.containsKey(downLoadInfo.get_id())) {
                mCallbackMap.get(downLoadInfo.get_id()).cancel();
            }
            RequestParams requestParams = new RequestParams(downLoadInfo.getUrl());
            // With a save path set, xUtils streams the response body into that file and passes the
            // file to onSuccess.
            requestParams.setSaveFilePath(downLoadInfo.getFilePath());
            requestParams.setExecutor(executor);
            Callback.Cancelable cancelable = x.http().get(requestParams, new ManagerCallBack(downLoadInfo));
            // Registers the record and handle before the first database write; any exception on
            // the way is only logged, so the caller gets no signal of failure.
            putMap(downLoadInfo, cancelable);
            saveDownLoadInfoToDB(downLoadInfo);
        } catch (Exception e) {
            XLog.e(TAG, "===添加下载失败===", e);
        }

    }

    /**
     * Restarts every mapped record that is not finished. The list holds the map's own objects, so
     * setting cancelled on each one also lifts the duplicate guard in addDownLoadItem: a record
     * stuck at loading becomes cancelled, its old request is cancelled and a new GET starts. When
     * the map is empty getDownLoadInfoAll returns null and nothing happens.
     */
    public void resumeAll() {
        try {
            List<DownLoadInfo> downLoadInfos = getDownLoadInfoAll();
            if (downLoadInfos == null || downLoadInfos.size() == 0) {
                XLog.w(TAG, "=== 没有需要恢复的下载任务 ===");
                return;
            }
            for (DownLoadInfo downLoadInfo : downLoadInfos) {
                downLoadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
                addDownLoadItem(downLoadInfo);
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 获取全部下载任务失败 === ");
        }

    }

    /**
     * delDownInfo drops the record from both maps and cancels its request; the cancelled state is
     * then stored so the database matches. The request's own onCancelled may save the same state
     * again.
     */
    public void stopDownload(DownLoadInfo downloadInfo) {
        if (downloadInfo != null) {
            delDownInfo(downloadInfo.get_id());
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
            saveDownLoadInfoToDB(downloadInfo);
        }
    }


    /**
     * Cancels every unfinished mapped record and stores all of them as cancelled in one bulk
     * replace, then empties both maps, even when the list was null. Finished records are skipped
     * by getDownLoadInfoAll and only drop out of the map.
     */
    public void stopAllDownload() {
        List<DownLoadInfo> infos = getDownLoadInfoAll();
        if (infos != null) {
            for (DownLoadInfo downLoadInfo : infos) {
                if (downLoadInfo != null) {
                    Callback.Cancelable cancelable = mCallbackMap.get(downLoadInfo.get_id());
                    if (cancelable != null) {
                        cancelable.cancel();
                    }
                    downLoadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
                }
            }
            saveAllDownLoadInfoToDB(infos);
        }
        delDownloadAll();
    }

    /**
     * Looks in the map first and falls back to the download DAO; a record found either way is put
     * in the map, so later callbacks and stops act on that one instance. A null or empty id
     * returns null.
     */
    public DownLoadInfo getDownLoadInfo(String id) {
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        DownLoadInfo downLoadInfo = mDownloadMap.get(id);//查询map
        if (downLoadInfo == null) {
            downLoadInfo = TrackImpl.getInstance().getDownloadDao().queryById(id);
        }
        if (downLoadInfo != null) {
            mDownloadMap.put(id, downLoadInfo);
        }
        return downLoadInfo;
    }

    /**
     * Returns null, not an empty list, when the map is empty; otherwise a new list of the mapped
     * records minus those in the success state.
     */
    public List<DownLoadInfo> getDownLoadInfoAll() {
        List<DownLoadInfo> downLoadInfos = null;
        if (mDownloadMap.size() > 0) {
            downLoadInfos = new ArrayList<DownLoadInfo>(mDownloadMap.values());//查询map
            // Walks from the end so a removal never shifts an index not yet checked: with [done,
            // active], index 1 keeps active, then index 0 removes done.
            for (int i = downLoadInfos.size() - 1; i >= 0; i--) {
                if (downLoadInfos.get(i).getState() == Constant.DOWN_LOAD_STATE_SUCCESS) {
                    downLoadInfos.remove(i);
                }
            }
            return downLoadInfos;
        }
        return downLoadInfos;
    }

    /**
     * Replaces the stored row with the record's current fields; a failure is only logged, so the
     * in-memory state can run ahead of the database.
     */
    private void saveDownLoadInfoToDB(final DownLoadInfo downLoadInfo) {
        try {
            Log.d(TAG, String.format("=== 下载任务%s 下载状态%s保存===", downLoadInfo.get_id(), downLoadInfo.getState()));
            TrackImpl.getInstance().getDownloadDao().replace(downLoadInfo);

        } catch (Exception e) {
            XLog.e(TAG, "=== 保存下载信息失败 :" + downLoadInfo.get_id() + " ===");
        }
    }

    /**
     * True when at least one mapped record is waiting, started or loading; records held only in
     * the database are not counted.
     */
    public boolean isDownLoading() {
        boolean isDownLoading = false;
        Set<Map.Entry<String, DownLoadInfo>> set = mDownloadMap.entrySet();
        for (Map.Entry<String, DownLoadInfo> entry : set) {
            int downLoadState = entry.getValue().getState();
            // 0 waiting, 1 started, 2 loading
            if (downLoadState == Constant.DOWN_LOAD_STATE_LOADING || downLoadState == Constant.DOWN_LOAD_STATE_STARTED
                    || downLoadState == Constant.DOWN_LOAD_STATE_WAITING) {
                isDownLoading = true;
            }
        }
        return isDownLoading;
    }

    /**
     * Discards any partial file and resets progress, error code and size so the download restarts
     * from byte zero, and the cancelled state lets addDownLoadItem accept the record again.
     * Returns at once when the record or its URL is null.
     */
    public void exceptionRedownLoad(DownLoadInfo downLoadInfo) {
        XLog.d(TAG, "=== 曲目删除重新下载  ===");
        if (downLoadInfo == null || downLoadInfo.getUrl() == null) {
            return;
        }
        File file = new File(downLoadInfo.getFilePath());
        try {
            if (file.isFile() && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 处理文件失败 ===", e);
        }

        downLoadInfo.setBreakPoint(0);
        downLoadInfo.setErrorCode(0);
        downLoadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
        downLoadInfo.setFileSize(0);
        addDownLoadItem(downLoadInfo);
    }

    /**
     * Bulk counterpart of saveDownLoadInfoToDB, writing through DaoManager's database manager
     * instead of the track DAO.
     */
    private void saveAllDownLoadInfoToDB(final List<DownLoadInfo> downLoadInfos) {
        try {
            Log.d(TAG, "=== 保存所有DownLoadInfo :" + downLoadInfos + "===");
            DaoManager.getInstance().getDbManager().replace(downLoadInfos);
        } catch (Exception e) {
            XLog.e(TAG, "=== 保存全部下载信息失败  ===");
        }
    }

    /**
     * sdcard异常则暂停下载
     */

    public void ExceptionCancelDownloadAll() {
        stopAllDownload();
        Toast.makeText(getApplicationContext(), R.string.sd_card_error, Toast.LENGTH_LONG).show();
        XLog.e(TAG, "=====暂停所有下载======");
    }

    /**
     * sd卡重新加载时恢复全部下载
     */
    public void ReMountedResumeAllDownLoad() {
        XLog.d(TAG, "=====重新所有下载======");
        // Iterates the live map while exceptionRedownLoad puts records back under the same keys;
        // ConcurrentHashMap iterators tolerate this without a ConcurrentModificationException.
        // Each remaining record has its file deleted and restarts from zero. A storage-removal
        // broadcast has already emptied the map through stopAllDownload, so only records added
        // since then are restarted.
        Set<Map.Entry<String, DownLoadInfo>> set = mDownloadMap.entrySet();
        for (Map.Entry<String, DownLoadInfo> entry : set) {
            XLog.d(TAG, "=====重新下载任务%s======", entry.getValue());
            exceptionRedownLoad(entry.getValue());
        }
    }

    /**
     * Partial wake lock that keeps the CPU running while the screen is off; taken in onCreate and
     * let go in onDestroy.
     */
    PowerManager.WakeLock mWakeLock;

    void antiSleep(Context context) {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "appmaker_down_load");
            mWakeLock.acquire();
            antiSleepReleased = false;
        } catch (Exception e) {
            XLog.e(TAG, "=== CPU 防睡眠失败 ===", e);
        }

    }

    /**
     * Set on release so a second releaseantiSleep call does not release a lock that is no longer
     * held, which would throw.
     */
    boolean antiSleepReleased = false;

    void releaseantiSleep(Context context) {
        try {
            if (mWakeLock != null && !antiSleepReleased) {
                mWakeLock.release();
                antiSleepReleased = true;
            }
        } catch (Exception e) {
            XLog.e(TAG, "=== 解除CPU 防睡眠失败 ===", e);
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Only the record map is cleared here; the handles in mCallbackMap stay and their requests
        // are not cancelled.
        if (mDownloadMap != null)
            mDownloadMap.clear();
        return super.onUnbind(intent);
    }

    /**
     * Both steps are skipped quietly for an unknown id; the request is cancelled before its handle
     * leaves the map.
     */
    public void delDownInfo(String id) {
        if (mDownloadMap != null) {
            if (mDownloadMap.containsKey(id)) {
                mDownloadMap.remove(id);
            }
        }
        if (mCallbackMap != null) {
            if (mCallbackMap.containsKey(id)) {
                Callback.Cancelable cancelable = mCallbackMap.get(id);
                if (cancelable != null) {
                    cancelable.cancel();
                }

                mCallbackMap.remove(id);
            }
        }

    }

    /**
     * Empties both maps without cancelling anything; stopAllDownload cancels first and then calls
     * this.
     */
    public void delDownloadAll() {
        if (mDownloadMap != null)
            mDownloadMap.clear();
        if (mCallbackMap != null)
            mCallbackMap.clear();

    }

    private void putMap(DownLoadInfo downLoadInfo, Callback.Cancelable cancelable) {
        mDownloadMap.put(downLoadInfo.get_id(), downLoadInfo);
        mCallbackMap.put(downLoadInfo.get_id(), cancelable);
        XLog.d(TAG, "=== 下载任务 %s 添加完成===", downLoadInfo.get_id());
    }

    private class SdcardMounteReceiver extends BroadcastReceiver {
        /**
         * Set whenever a network change stops the downloads.
         */
        private boolean networkError = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_REMOVED.equals(action) ||
                        Intent.ACTION_MEDIA_SHARED.equals(action) || Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
                    ExceptionCancelDownloadAll();//暂停所有下载
                } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
                    ReMountedResumeAllDownLoad();//sd卡重新加载时恢复全部下载
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    // Wi-Fi and mobile states are read separately; a device with no mobile network
                    // info counts as mobile disconnected.
                    ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo.State wifiState = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
                    NetworkInfo.State mobileState = NetworkInfo.State.DISCONNECTED;
                    NetworkInfo info = manager
                            .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (info != null)
                        mobileState = info.getState();
                    // Mobile data only: downloads stop when the Wi-Fi-only preference, true by
                    // default, is on and a task is active. A loading task on a phone that loses
                    // Wi-Fi but keeps mobile data is cancelled; with the preference off it keeps
                    // going.
                    if (wifiState != null && mobileState != null
                            && NetworkInfo.State.CONNECTED != wifiState
                            && NetworkInfo.State.CONNECTED == mobileState) {
                        if (SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_DOWNLOAD_ONLY_WIFI, true) && isDownLoading()) {
                            stopAllDownload();
                            networkError = true;
                        }
                    } else if (wifiState != null && mobileState != null
                            && NetworkInfo.State.CONNECTED != wifiState
                            && NetworkInfo.State.CONNECTED != mobileState) {
                        // Neither network connected: every unfinished task is cancelled whatever
                        // the preference says.
                        stopAllDownload();
                        networkError = true;
                    } else if (networkError
                            && wifiState != null
                            && NetworkInfo.State.CONNECTED == wifiState) {

                    }
                }
            } catch (Exception e) {
                // Any failure while handling a broadcast is logged here, so the receiver never
                // throws.
                XLog.e(TAG, "=== 下载监听出错  ===", e);
            }
        }
    }

    /**
     * Handles a complete file already on disk, reached from a 416 response. The MD5 check runs off
     * the main thread. On a match the record is marked finished with breakpoint and size both 100,
     * so progress reads 100 of 100, then it is stored, dropped from the maps and announced; on a
     * mismatch the file is deleted and downloaded again.
     */
    public void resume(final DownLoadInfo downloadInfo) {
        if (downloadInfo == null) {
            XLog.d(TAG, "=== 严重错误   Download信息为空===");
            return;
        }
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {

            /**
             * Override this method to perform a computation on a background thread. The
             * specified parameters are the parameters passed to {@link #execute}
             * by the caller of this task.
             * <p/>
             * This method can call {@link #publishProgress} to publish updates
             * on the UI thread.
             *
             * @param params The parameters of the task.
             * @return A result, defined by the subclass of this task.
             * @see #onPreExecute()
             * @see #onPostExecute
             * @see #publishProgress
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                return TrackImpl.getInstance().checkTrackMD5(downloadInfo.get_id(), downloadInfo.getFilePath());
            }

            /**
             * <p>Runs on the UI thread after {@link #doInBackground}. The
             * specified result is the value returned by {@link #doInBackground}.</p>
             * <p/>
             * <p>This method won't be invoked if the task was cancelled.</p>
             *
             * @param isMD5checkPass The result of the operation computed by {@link #doInBackground}.
             * @see #onPreExecute
             * @see #doInBackground
             * @see #onCancelled(Object)
             */
            @Override
            protected void onPostExecute(Boolean isMD5checkPass) {
                if (isMD5checkPass) {
                    downloadInfo.setStateSuccess();
                    downloadInfo.setBreakPoint(100l);
                    downloadInfo.setFileSize(100);
                    saveDownLoadInfoToDB(downloadInfo);
                    delDownInfo(downloadInfo.get_id());
                    // The same event every callback posts, carrying the track id of the record
                    // that changed.
                    EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
                    XLog.d(TAG, "=== 下载完成  ===");
                } else {
                    exceptionRedownLoad(downloadInfo);
                }
            }
        };
        task.execute();
    }


    /**
     * Returned from onBind; getService gives bound callers in the same process the service object
     * itself, so they call its public methods directly.
     */
    public class ServiceBinder extends android.os.Binder {
        public DownLoadService getService() {
            return DownLoadService.this;
        }
    }

    /**
     * One instance per request, bound to the record it updates. Each state callback writes the new
     * state to that record, stores it and posts BaseEvent(17, trackId).
     */
    public class ManagerCallBack implements Callback.CommonCallback<File>, Callback.ProgressCallback<File> {
        private boolean isCanceled;
        private DownLoadInfo downloadInfo;

        private ManagerCallBack(DownLoadInfo downloadInfo) {
            this.downloadInfo = downloadInfo;
        }

        @Override
        public void onWaiting() {
            XLog.d(TAG, "=== call back : onWaiting %s ===", downloadInfo.get_id());
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_WAITING);
            saveDownLoadInfoToDB(downloadInfo);
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
        }

        @Override
        public void onStarted() {
            XLog.d(TAG, "=== call back : onStart %s ===", downloadInfo.get_id());
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_STARTED);
            saveDownLoadInfoToDB(downloadInfo);
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {
            // Runs on every progress tick, so each tick costs a database write; total becomes the
            // file size and current the breakpoint, so 3 MB of 10 MB stores 10485760 and 3145728.
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_LOADING);
            downloadInfo.setFileSize(total);
            downloadInfo.setBreakPoint(current);
            saveDownLoadInfoToDB(downloadInfo);
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
        }

        @Override
        public void onSuccess(File responseInfo) {
            XLog.i(TAG, "=== call back : onSuccess %s===", downloadInfo.get_id());
            // Called once the whole file has arrived, so the download is finished whatever the last
            // progress tick recorded. State 5 and the full breakpoint are set only when a file was
            // returned, but the info is saved and removed from the maps either way.
            if (responseInfo != null) {
                downloadInfo.setState(Constant.DOWN_LOAD_STATE_SUCCESS);
                downloadInfo.setBreakPoint(downloadInfo.getFileSize());
            }
            saveDownLoadInfoToDB(downloadInfo);
            delDownInfo(downloadInfo.get_id());
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
        }

        @Override
        public void onError(Throwable error, boolean isOnCallback) {
            XLog.w(TAG, "=== call back onError Msg : " + error.getMessage());
            if (error instanceof HttpException) {
                HttpException httpException = (HttpException) error;
                if (httpException.getCode() == 416) {
                    XLog.d(TAG, "=== 416 下载文件已存在,恢复文件 ===");
                    resume(downloadInfo);
                    return;
                } else if (httpException.getCode() == 404) {
                    XLog.d(TAG, "=== 404 URL错误  :%s ===", downloadInfo.getUrl());
                    Toast.makeText(getApplicationContext(), getString(R.string.url_error), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.net_error_download), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.net_error_download), Toast.LENGTH_LONG).show();
            }
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_FAILURE);
            saveDownLoadInfoToDB(downloadInfo);
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));
        }

        @Override
        public void onCancelled(Callback.CancelledException cex) {
            XLog.d(TAG, "=== call back : onCancelled %s===", downloadInfo.get_id());
            downloadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
            saveDownLoadInfoToDB(downloadInfo);
            EventBus.getDefault().post(new BaseEvent(17, downloadInfo.getTrackId()));

        }

        @Override
        public void onFinished() {
        }
    }

}
