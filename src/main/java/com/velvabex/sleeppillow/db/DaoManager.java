/*
 * Opens the app's xUtils database once through a lazily built singleton, creates the Order, Track
 * and DownLoadInfo tables when they are missing, and hands the DbManager to the DAO classes. If
 * opening or table creation throws DbException, the error is only printed; when x.getDb itself
 * fails, getDbManager returns null.
 */
package com.velvabex.sleeppillow.db;

import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.Track;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.x;

public class DaoManager {

    private static final String TAG = "DaoManager";
    private static DaoManager mInstance;
    private DbManager mDbManager;

    public static DaoManager getInstance() {
        if (mInstance == null) {
            synchronized (DaoManager.class) {
                if (mInstance == null) {
                    mInstance = new DaoManager();
                }
            }
        }
        return mInstance;
    }

    private DaoManager() {
        // Database name and version come from Config.DbConfig; a version change reaches the
        // listener below.
        DbManager.DaoConfig daoConfig = new DbManager.DaoConfig()
                .setDbName(Config.DbConfig.DB_NAME)
                .setDbVersion(Config.DbConfig.DB_VERSION)
                .setDbUpgradeListener(new DbUpgradeListener());

        try {
            mDbManager = x.getDb(daoConfig);
            //没有就会创建，有了就跳过
            mDbManager.getTable(Order.class).createTableIfNotExists();
            mDbManager.getTable(Track.class).createTableIfNotExists();
            mDbManager.getTable(DownLoadInfo.class).createTableIfNotExists();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public DbManager getDbManager() {
        return mDbManager;
    }

    public class DbUpgradeListener implements DbManager.DbUpgradeListener {
        /**
         * onUpgrade has an empty body, so moving between versions runs no migration from here.
         */
        @Override
        public void onUpgrade(DbManager db, int oldVersion, int newVersion) {

        }
    }
}
