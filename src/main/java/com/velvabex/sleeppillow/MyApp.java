/*
 * Sets up XLog and xUtils when the process starts. It also keeps a static list of activity names
 * that ties the player and download services to the UI. The first added name binds both services,
 * and when the list empties the player is unbound and downloads are shut down. Callers must pair
 * each add with a remove of the same name, since List.remove drops one matching entry per call.
 */
package com.velvabex.sleeppillow;

import android.app.Application;

import com.sum.xlog.core.LogLevel;
import com.sum.xlog.core.XLog;
import com.sum.xlog.core.XLogConfiguration;
import com.velvabex.sleeppillow.service.download.DownLoadCenter;
import com.velvabex.sleeppillow.service.player.PlayerCenter;

import java.util.ArrayList;
import java.util.List;

import org.xutils.x;

public class MyApp extends Application {

    private static final String TAG = "MyApp";
    private static MyApp mInstance;

    public static MyApp getInstance() {
        if (mInstance == null) {
            synchronized (MyApp.class) {
                if (mInstance == null) {
                    mInstance = new MyApp();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the library setup so that x.Ext.init below receives this running
        // instance rather than null.
        mInstance = this;

        //XLog的初始化
        XLogConfiguration config = new XLogConfiguration.Builder(this)
                .setConsoleLogLevel(LogLevel.D)
                .setFileLogLevel(LogLevel.D)
                .setCrashHandlerOpen(false)
                        //原来的handler 如果设置了崩溃事件后，不会被覆盖
                .setOriginalHandler(Thread.getDefaultUncaughtExceptionHandler())
                        //日志文件保存时长 七天
                .setFileLogRetentionPeriod(7)
                .build();
        XLog.init(config);

        //Xutils3的初始化
        x.Ext.init(mInstance);
    }


    //activitys中activity记录应为进入后台的activity，如果ui结束时，维护列表为空，则表示程序应释放所有资源。
    public static List<String> activitys;

    public static void addActivityList(String activityName) {
        if(activitys == null) {
            activitys = new ArrayList<>();
        }
        activitys.add(activityName);
        if(activitys.size() == 1){
            PlayerCenter.getInstance().bindService();
            DownLoadCenter.getInstance().bindService();
        }
    }
    public static void removeActivityList(String activityName) {
        if(activitys == null) {
            activitys = new ArrayList<>();
        }
        activitys.remove(activityName);
        // Example: adding A and then B binds once, at A. Removing A leaves one entry and does
        // nothing; removing B empties the list and releases both. A remove on an already empty
        // list also reaches this branch.
        if(activitys.size() == 0){
            PlayerCenter.getInstance().unbindService();
            DownLoadCenter.getInstance().shutDown();
        }
    }

}
