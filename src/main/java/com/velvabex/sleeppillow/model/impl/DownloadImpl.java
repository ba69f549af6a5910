/*
 * Lazily created process-wide holder for a single DownloadDao, reached through getInstance().
 */
package com.velvabex.sleeppillow.model.impl;

import com.velvabex.sleeppillow.db.DownloadDao;

/**
 * <p>
 * 下载数据处理实现类，直接与DownloadDao交互
 * </p>
 */
public class DownloadImpl {
    private static final String TAG = "DownloadImpl";

    public static DownloadImpl mInstance;

    public static DownloadImpl getInstance() {
        // The outer null check skips locking once the instance exists. The inner check stops two
        // threads that pass the first check together from both constructing one.
        if (mInstance == null) {
            synchronized (DownloadImpl.class) {
                if (mInstance == null) {
                    mInstance = new DownloadImpl();
                }
            }
        }
        return mInstance;
    }

    private DownloadDao downloadDao;

    private DownloadImpl() {
        downloadDao = new DownloadDao();
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }
}
