/*
 * Common base for screens. onCreate sets the layout from getContentView, then calls initTitle,
 * initViewAndListener and parserIntent in that order, so views exist before the intent is parsed;
 * onNewIntent runs parserIntent again. Each screen's class name is registered with MyApp on create
 * and removed on destroy. While in the foreground it listens on EventBus for code 16 and offers to
 * continue the download that event carries. It also implements the IBaseView toast and
 * progress-dialog calls.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.service.download.DownLoadCenter;
import com.velvabex.sleeppillow.ui.IBaseView;
import com.velvabex.sleeppillow.widget.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseActivity extends AppCompatActivity implements IBaseView {

    /**
     * At most one dialog is tracked at a time; showProgressDialog dismisses the current one first.
     */
    private ProgressDialog progressDialog;

    protected abstract int getContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 记录界面, 第一个界面绑定播放和下载服务
        MyApp.addActivityList(getClass().getName());
        setContentView(getContentView());
        initTitle();
        initViewAndListener();
        parserIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it instead of the one that
        // first started the screen.
        setIntent(intent);
        parserIntent(intent);
    }

    protected void initTitle() {
    }

    protected void initViewAndListener() {
    }

    protected void parserIntent(Intent intent) {
    }

    public <T extends View> T findView(int id) {
        return findViewById(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 只有前台的界面提示存储空间不足
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause to mirror the registration in onResume. EventBus
        // rejects a second registration of the same subscriber, so these two calls must stay
        // paired.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLowSpace(BaseEvent baseEvent) {
        if (baseEvent.code != 16) {
            return;
        }
        // For code 16, data is cast without a check, so the sender must put a DownLoadInfo in it.
        final DownLoadInfo downLoadInfo = (DownLoadInfo) baseEvent.data;
        new AlertDialog.Builder(this)
                .setMessage("存储空间不足, 是否继续下载?")
                .setNegativeButton("取消", null)
                .setPositiveButton("继续下载", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownLoadCenter.getInstance().addDownLoadItem(downLoadInfo, false);
                    }
                })
                .show();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public void showToastMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showToastMsg(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public ProgressDialog showProgressDialog(String message, boolean opened) {
        hideProgressDialog();
        // The spinner is indeterminate, and opened is passed as the cancelable flag, so false
        // stops the user from dismissing it.
        progressDialog = ProgressDialog.show(this, null, message, true, opened);
        return progressDialog;
    }

    @Override
    public void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog before super.onDestroy so it does not outlive its window.
        hideProgressDialog();
        super.onDestroy();
        MyApp.removeActivityList(getClass().getName());
    }
}
