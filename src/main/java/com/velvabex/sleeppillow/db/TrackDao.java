/*
 * Lists the tracks a user may play: free tracks plus those with a successful order under that user
 * name, optionally narrowed to those with a finished download. It builds raw SQL from Constant
 * names and fills each Track by copying every mapped column from the cursor through the xUtils
 * table definition.
 */
package com.velvabex.sleeppillow.db;

import android.database.Cursor;
import android.text.TextUtils;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.model.entity.Track;

import java.util.ArrayList;
import java.util.List;

import org.xutils.db.Selector;
import org.xutils.db.table.ColumnEntity;

public class TrackDao extends BaseDaoImpl<Track> {

    private static final String TAG = "TrackDao";

    public TrackDao() {
        super(Track.class);
    }

    /**
     * 获取免费及用户已购买的音频
     */
    public List<Track> queryPurchaseTrack(String userName,boolean isDownLoaded) {
        List<Track> tracks = null;
        try {
            // The selector is used only for its table's column map, which drives the
            // cursor-to-object copy below.
            Selector<Track> selector = DaoManager.getInstance().getDbManager().selector(Track.class);
            String slqInfo;
            if(!TextUtils.isEmpty(userName)){
                // 直接拼接字符串查询，用户名中的单引号需转义
                String escapedUserName = userName.replace("'", "''");
                // For user ann this gives: select * from Track where (free = 1 or _id in (select
                // track_id from PurchaseOrder where username = 'ann' and state = 200 )).
                slqInfo="select * from "+Constant.TRACK_TABLE_NAME+" where ("+Constant.TRACK_FREE
                        +" = 1 or "+Constant._ID+" in (select "+Constant.ORDER_TRACK_ID+" from "+Constant.ORDER_TABLE_NAME
                        +" where "+Constant.ORDER_MY_ACCOUNT+" = '"+escapedUserName+"' and "+Constant.ORDER_STATE+" = "+Constant.STATE_SUCCESS+" )) ";
            } else {
                XLog.d(TAG,"=== \u7528\u6237\u672a\u767b\u5f55, \u53ea\u67e5\u8be2\u514d\u8d39\u66f2\u76ee ===");
                slqInfo="select * from "+Constant.TRACK_TABLE_NAME+" where "+Constant.TRACK_FREE+" = 1 ";
            }
            // Appending with and works in both branches because each already has a where clause.
            // The parentheses above keep the or grouped, so the download filter narrows free and
            // bought tracks alike.
            if(isDownLoaded){
                slqInfo += " and "+Constant._ID+" in (select "+Constant.DOWNLOAD_TRACK_ID
                        +" from "+Constant.DOWNLOAD_TABLE_NAME+" where "+Constant.DOWNLOAD_STATE+" = "+Constant.DOWN_LOAD_STATE_SUCCESS+") ";
            }
            // Created after the SQL is built: an exception before this point returns null, while
            // one raised during row reading returns the tracks read so far.
            tracks = new ArrayList<>();
            Cursor cursor = DaoManager.getInstance().getDbManager().execQuery(slqInfo);
            while (cursor.moveToNext()) {
                Track track = new Track();
                for (ColumnEntity column : selector.getTable().getColumnMap().values()) {
                    column.setValueFromCursor(track, cursor, cursor.getColumnIndex(column.getName()));
                }
                tracks.add(track);
            }
            cursor.close();
        } catch (Exception e) {
            XLog.e(TAG, "=== \u67e5\u8be2\u7528\u6237\u8d2d\u4e70\u66f2\u76ee\u51fa\u9519 ===", e);
        }
        return tracks;
    }

}
