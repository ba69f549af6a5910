/*
 * Adds bulk delete and lookup of download records by track id on top of the generic DAO, both
 * built as a single in filter on the track_id column.
 */
package com.velvabex.sleeppillow.db;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.utils.CommonUtils;

import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class DownloadDao extends BaseDaoImpl<DownLoadInfo> {

    private static final String TAG = "DownloadDao";

    public DownloadDao() {
        super(DownLoadInfo.class);
    }

    /**
     * 根据 trackId  删除下载信息，列表为空时直接返回 true
     */
    public boolean deleteByTrackIds(List<String> trackIds) {
        if(!CommonUtils.isListEmpty(trackIds)) {
            // For the ids 8 and 4 this matches rows whose track_id is 8 or 4, in one statement.
            WhereBuilder whereBuilder = WhereBuilder.b(Constant.DOWNLOAD_TRACK_ID, "in", trackIds);
            try {
                DaoManager.getInstance().getDbManager().delete(DownLoadInfo.class, whereBuilder);
                return true;
            } catch (DbException e) {
                XLog.e(TAG, "=== \u5220\u9664\u4e0b\u8f7d\u4fe1\u606f\u5931\u8d25 ===", e);
                return false;
            }
        }
        return true;
    }

    public List<DownLoadInfo> queryListByTrackIds(List<String> trackIds) {
        if(!CommonUtils.isListEmpty(trackIds)) {
            WhereBuilder whereBuilder = WhereBuilder.b(Constant.DOWNLOAD_TRACK_ID, "in", trackIds);
            return queryList(null,false,0,0,whereBuilder);
        }
        // A null or empty id list yields null, not an empty list, so callers must check for null.
        return null;
    }

}
