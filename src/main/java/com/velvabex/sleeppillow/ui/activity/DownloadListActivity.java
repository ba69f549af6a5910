/*
 * Lists the tracks returned by TrackImpl.loadPurchaseAndDownloadTrack and lets the user delete
 * selected ones. Loading and deleting run as BackgroundTask objects passed to BackgroudRunner:
 * call() does the work and onResult updates the list. The back and trash buttons in the toolbar
 * switch the shared DownloadOptionAdapter.editModel flag, and refreshEditModel keeps their icons
 * and labels in step with it. A delete reads the checked tracks from the adapter, then reloads the
 * list. The adapter exists only after initViewAndListener, which is why the callbacks check it for
 * null.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.presenter.BackgroudRunner;
import com.velvabex.sleeppillow.presenter.BackgroundTask;
import com.velvabex.sleeppillow.ui.adapter.DownloadOptionAdapter;

import java.util.List;

/**
 * 下载列表
 **/
public class DownloadListActivity extends BaseActivity {
    private static final String TAG = "DownloadListActivity";
    private RecyclerView recyclerView;
    private DownloadOptionAdapter mAdapter;
    private TextView backTv, editTv;

    @Override
    protected int getContentView() {
        return R.layout.activity_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first load starts as soon as the base onCreate has run; the result lands in mAdapter
        // through onResult.
        new BackgroudRunner<>(loadPurchaseAndDownloadTrack);
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DownloadOptionAdapter();
        recyclerView.setAdapter(mAdapter);
    }

    /**
     * The same task object is used for the first load and for the reload after a delete.
     */
    private BackgroundTask<List<Track>> loadPurchaseAndDownloadTrack = new BackgroundTask<List<Track>>() {
        @Override
        public List<Track> call() {
            return TrackImpl.getInstance().loadPurchaseAndDownloadTrack();
        }

        @Override
        public void onResult(List<Track> tracks) {
            // Closes the "deleting" dialog left open after a successful delete, so each reload
            // ends any pending delete progress.
            hideProgressDialog();
            if (mAdapter != null) {
                // The old list is cleared before the new one is set, so a reload replaces rather
                // than appends.
                mAdapter.clearAll();
                mAdapter.setDatas(tracks);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void initTitle() {
        super.initTitle();
        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_tv)).setText(R.string.download_track);
        setSupportActionBar(toolbar);
        backTv = findViewById(R.id.toolbar_back_tv);
        backTv.setBackgroundResource(R.mipmap.icon_back);
        backTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the back button works as cancel: it leaves edit mode and clears the
                // adapter instead of closing the screen.
                if (mAdapter != null && mAdapter.editModel) {
                    refreshEditModel(false);
                    mAdapter.clearAll();
                    mAdapter.notifyDataSetChanged();
                } else {
                    finish();
                }
            }
        });
        editTv = findViewById(R.id.toolbar_more_tv);
        editTv.setBackgroundResource(R.mipmap.icon_delete);
        editTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAdapter == null) {
                    XLog.w(TAG, "=== DownloadOptionAdapter is null ===");
                } else {
                    // A second tap while editing confirms: edit mode is switched off first, then
                    // the checked tracks are deleted in the background.
                    if (mAdapter.editModel) {
                        refreshEditModel(false);
                        showProgressDialog("正在删除...", true);
                        new BackgroudRunner<>(delDownloadInfo);
                    } else {
                        refreshEditModel(true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Passing 0 to setBackgroundResource removes the icon so the text label shows; leaving edit
     * mode restores the icons and sets the text to null.
     */
    private void refreshEditModel(boolean isEditModel) {
        if (isEditModel) {
            editTv.setBackgroundResource(0);
            editTv.setText("完成");
            backTv.setBackgroundResource(0);
            backTv.setText("取消");
            mAdapter.editModel = true;
        } else {
            backTv.setBackgroundResource(R.mipmap.icon_back);
            backTv.setText(null);
            editTv.setBackgroundResource(R.mipmap.icon_delete);
            editTv.setText(null);
            mAdapter.editModel = false;
        }
    }

    private BackgroundTask<Boolean> delDownloadInfo = new BackgroundTask<Boolean>() {
        @Override
        public Boolean call() {
            // Reads the checked tracks from the adapter on the background thread, so the selection
            // must still be there when the task runs.
            return TrackImpl.getInstance().delDownInfo(mAdapter.getCheckTrack());
        }

        @Override
        public void onResult(Boolean isDeleted) {
            // The dialog is closed here only on failure; on success it stays until the reload's
            // onResult hides it.
            if (!isDeleted) {
                hideProgressDialog();
            }
            // The list reloads whether or not the delete worked.
            new BackgroudRunner<>(loadPurchaseAndDownloadTrack);
        }
    };
}
