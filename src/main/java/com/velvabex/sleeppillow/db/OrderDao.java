/*
 * Finds the purchase order a given user holds for a given track.
 */
package com.velvabex.sleeppillow.db;

import android.text.TextUtils;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.utils.CommonUtils;

import java.util.List;

import org.xutils.db.sqlite.WhereBuilder;

public class OrderDao extends BaseDaoImpl<Order> {

    private static final String TAG = "OrderDao";

    public OrderDao() {
        super(Order.class);
    }

    public Order queryByUserNameAndTrackId(String userName, String trackId) {
        // Both values must be non-empty; otherwise the method logs a warning and returns null
        // without querying.
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(trackId)) {

            WhereBuilder whereBuilder = WhereBuilder.b(Constant.ORDER_MY_ACCOUNT, "=", userName);
            whereBuilder.and(Constant.ORDER_TRACK_ID, "=", trackId);

            // Passes page 0 and limit 1 and returns only the first element of what comes back, or
            // null when nothing matches.
            List<Order> data = queryList(null, false, 0, 1, whereBuilder);
            if (!CommonUtils.isListEmpty(data)) {
                return data.get(0);
            }
            return null;
        }
        XLog.w(TAG, "=== \u67e5\u8be2\u8ba2\u5355\u5931\u8d25, \u7528\u6237\u540d\u6216\u66f2\u76eeID\u4e3a\u7a7a===");
        return null;
    }
}
