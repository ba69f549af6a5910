/*
 * On the IntentService worker thread, asks UserImpl to load orders only when a user is logged in,
 * passing null as the argument. Otherwise it only logs.
 */
package com.velvabex.sleeppillow.service;

import android.app.IntentService;
import android.content.Intent;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.model.impl.UserImpl;

public class LazyService extends IntentService {
    private static final String TAG = "LazyService";
    public LazyService() {
        this("LazyService");
    }

    public LazyService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        XLog.d(TAG, "LazyService 启动后台加载任务");
        if(UserImpl.getInstance().isLogin()){
            UserImpl.getInstance().loadOrders(null);
        }
    }
}
