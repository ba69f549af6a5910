/*
 * Static entry points that turn Tracks into download requests for DownLoadCenter's default
 * instance. AddDownLoad filters out finished downloads and the offline case. It then either hands
 * a redownload to DownLoadCenter or builds a DownLoadInfo from the track when none exists before
 * queuing it. Stop and cancel calls are forwarded directly.
 */
package com.velvabex.sleeppillow.service.download;

import android.widget.Toast;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.utils.CommonUtils;

/**
 * 下载管理<br>
 */

public class DownLoadManager {
    private static final String TAG = "DownLoadManager";


    /**
     * 添加一个track到下载队列
     *
     * @param isReDownLoad
     * @param track
     */
    public static void AddDownLoad(boolean isReDownLoad, Track track) {
        // Shows the no-network toast by default.
        AddDownLoad(isReDownLoad, track, true);
    }

    /**
     * 添加一个track到下载队列
     *
     * @param isReDownLoad
     * @param track
     */
    public static void AddDownLoad(boolean isReDownLoad, Track track, boolean isToast) {
        if (track == null) {
            XLog.e(TAG, "=== 严重错误 添加下载曲目为空 ===");
            return;
        }
        XLog.v(TAG,"==========start DownLoad :" + track.id);

        DownLoadInfo downLoadInfo = track.getDownloadInfo();
        // 状态5为已完成
        if (isReDownLoad || (downLoadInfo == null || downLoadInfo.getState() != Constant.DOWN_LOAD_STATE_SUCCESS)) {
            // With no network nothing is queued. The toast is the only feedback, and only when
            // isToast is true.
            if (!CommonUtils.isNetworkAvailable(MyApp.getInstance())) {
                if (isToast) {
                    Toast.makeText(MyApp.getInstance(), R.string.net_error_download, Toast.LENGTH_LONG).show();
                }
            } else {
                if (isReDownLoad) {// 重新下载
                    XLog.v(TAG,"==========ReDownLoad :" + track.id);
                    // A redownload lets DownLoadCenter reload the record from storage by track id
                    // instead of using track.getDownloadInfo.
                    DownLoadCenter.getInstance().exceptionRedownLoad(track);
                } else {
                    addTrackDownLoad(track);
                }
                XLog.d(TAG, "=== 添加下载任务成功,  通知刷新下载界面 ===");
            }
        } else {
            XLog.d(TAG, "=== 下载任务已完成, 不做下载处理===");
        }
    }

    public static void StopDownLoad(Track track) {

        if (track == null) {
            XLog.e(TAG, "=== 严重错误 暂停下载曲目为空 ===");
            return;
        }
        // The track's own record is forwarded as is, even when it is null.
        DownLoadCenter.getInstance().stopDownLoadItem(track.getDownloadInfo());
    }

    private static void addTrackDownLoad(Track track) {
        DownLoadInfo downLoadInfo = track.getDownloadInfo();
        // A new record uses the track id as both trackId and _id and the track name as file name
        // and name. It starts at break point 0 in the cancelled state, then createFilePathFormId
        // is called.
        if (downLoadInfo == null) {
            downLoadInfo = new DownLoadInfo();
            downLoadInfo.setTrackId(track.id);
            downLoadInfo.set_id(track.id);
            downLoadInfo.setFileName(track.name);
            downLoadInfo.setName(track.name);
            downLoadInfo.setBreakPoint(0L);
            downLoadInfo.setErrorCode(0);
            downLoadInfo.setLevel(1);
            downLoadInfo.setState(Constant.DOWN_LOAD_STATE_CANCELLED);
            downLoadInfo.setUrl(track.getDownLoadPath());
            downLoadInfo.createFilePathFormId();
        }
        // Passes through the free-space check, so low storage posts an event instead of queuing.
        DownLoadCenter.getInstance().addDownLoadItem(downLoadInfo);
    }

    public static void cancelAllDownLoad() {
        DownLoadCenter.getInstance().stopAll();
    }

}
