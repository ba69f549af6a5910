/*
 * Acts as a process-wide singleton in front of DownLoadService. bindService binds the service, and
 * the connection callback stores the service reference that every other method forwards to. Until
 * that callback arrives, calls do nothing, log an error, or return null or false, so bindService
 * must come first and takes effect later. Adding items checks free space first and posts an
 * EventBus event instead of queuing when space is low. shutDown unbinds, stops the service and
 * clears the singleton, so the next getInstance builds a fresh center that must be bound again.
 */
package com.velvabex.sleeppillow.service.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.utils.CommonUtils;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;

/**
 * 控制下载管理服务<br>
 */

public class DownLoadCenter {

    public static final String TAG = DownLoadCenter.class.getSimpleName();
    private static DownLoadCenter mInstance;
    private static Lock mLock = new ReentrantLock();

    private Context mContext;
    private ServiceConnection mServiceConnection;

    private DownLoadService mDownLoadService;

    /**
     * True only after bindService reported success. shutDown reads it to decide whether to unbind.
     */
    boolean isBinded = false;

    private DownLoadCenter(Context context) {

        mContext = context;
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                XLog.d(TAG, "=== 成功绑定下载服务 ===");
                // The reference is set here and not in bindService, because binding completes
                // later. Until then every forwarding method sees null.
                mDownLoadService = ((DownLoadService.ServiceBinder) service).getService();
            }

        };
    }

    /**
     * The context is used only on first creation. Later calls return the existing instance and
     * ignore it.
     */
    public static DownLoadCenter getInstance(Context context) {

        if (mInstance == null) {
            synchronized (DownLoadCenter.class) {
                if (mInstance == null) {
                    mInstance = new DownLoadCenter(context);
                }
            }
        }
        return mInstance;
    }

    public static DownLoadCenter getInstance() {
        if (mInstance == null) {
            synchronized (DownLoadCenter.class) {
                if (mInstance == null) {
                    // With no context given, the MyApp instance is used for binding and stopping
                    // the service.
                    mInstance = new DownLoadCenter(MyApp.getInstance());
                }
            }
        }
        return mInstance;
    }

    public void bindService() {
        //绑定下载服务
        Intent downLoadServiceIntent = new Intent(mContext, DownLoadService.class);
        // BIND_AUTO_CREATE creates the service if it is not running. The returned flag records
        // whether the bind request was accepted.
        isBinded = mContext.bindService(downLoadServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void resumeAll() {
        if (mDownLoadService != null) {
            mDownLoadService.resumeAll();
        }
    }

    public void stopAll() {
        if (mDownLoadService != null) {
            mDownLoadService.stopAllDownload();
        }
    }

    public void shutDown() {
        XLog.d(TAG, "=== 销毁下载中心 ===");
        try {
            if (isBinded) {
                mContext.unbindService(mServiceConnection);
                isBinded = false;
            }
            if (mDownLoadService != null) {
                // Runs only if the service had connected. A service that never connected is not
                // stopped here.
                mDownLoadService.stopAllDownload();

                mContext.stopService(new Intent(mContext, DownLoadService.class));//设置 为服务不启动状态
            }
            // Clearing the singleton makes getInstance build a new, unbound center.
            mInstance = null;
        } catch (Exception e) {
            XLog.e(TAG, "=== 销毁下载服务出错 ===", e);
        }

    }

    public void stopDownLoadItem(DownLoadInfo downLoadInfo) {
        if (mDownLoadService != null) {
            mDownLoadService.stopDownload(downLoadInfo);
        }
    }

    public void addDownLoadItem(DownLoadInfo downLoadInfo) {
        addDownLoadItem(downLoadInfo, true);
    }

    public void addDownLoadItem(DownLoadInfo downLoadInfo, boolean checkSize) {
        if (mDownLoadService != null) {
            // Example: with checkSize true and getAvailSize returning 40000000, the value is at or
            // below 50000000. Event 16 carrying the item is posted and nothing is queued. Passing
            // checkSize false skips this check.
            if (checkSize && CommonUtils.getAvailSize() <= 50000000L) {//不够，弹提示框
                EventBus.getDefault().post(new BaseEvent(16, downLoadInfo));
                return;
            }
            mDownLoadService.addDownLoadItem(downLoadInfo);
        } else {
            XLog.e(TAG, "=== 添加下载失败,下载服务为空 ===");
        }
    }

    public void addDownLoadList(List<DownLoadInfo> infos) {
        if (infos == null) {
            XLog.e(TAG, "=== 添加下载List失败,下载List信息为空 ===");
        } else {
            // Each item goes through the free-space check on its own, so with low space one event
            // is posted per item.
            for (DownLoadInfo info : infos) {
                addDownLoadItem(info);
            }
        }
    }

    public DownLoadInfo getDownLoadInfo(String id) {
        DownLoadInfo downLoadInfo = null;
        // A null or empty id returns null without asking the service.
        if (mDownLoadService != null && !TextUtils.isEmpty(id)) {
            downLoadInfo = mDownLoadService.getDownLoadInfo(id);
        }
        return downLoadInfo;
    }

    public List<DownLoadInfo> getDownLoadInfoAll() {
        List<DownLoadInfo> downLoadInfoAll = null;
        if (mDownLoadService != null) {
            downLoadInfoAll = mDownLoadService.getDownLoadInfoAll();
        } else {
            XLog.d(TAG, "=== DownLoadService 为空===");
        }
        return downLoadInfoAll;
    }

    public void exceptionRedownLoad(Track track) {
        if (mDownLoadService != null && track != null) {
            // The stored record is looked up by the track's id, so a track with no saved row
            // passes null to the service.
            DownLoadInfo downLoadInfo = TrackImpl.getInstance().getDownloadDao().queryById(track.id);
            mDownLoadService.exceptionRedownLoad(downLoadInfo);
        } else {
            XLog.e(TAG, "=== 无法继续下载 ,DownLoadService为null ===");
        }
    }

    public boolean isDownLoading() {
        // Reports false while no service is connected.
        return mDownLoadService == null ? false : mDownLoadService.isDownLoading();
    }

    public void delDownLoadInfo(String id) {
        if (mDownLoadService != null) {
            mDownLoadService.delDownInfo(id);
        }
    }

    public void delDownloadAll() {
        if (mDownLoadService != null) {
            mDownLoadService.delDownloadAll();
        }
    }
}
