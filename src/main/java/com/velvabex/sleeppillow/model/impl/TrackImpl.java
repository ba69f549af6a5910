/*
 * Track-side data access. It lists purchased and downloaded tracks through TrackDao and decides
 * ownership from a track's free flag or a successful Order for the logged-in user. It also loads
 * products and restored orders over HTTP. The network methods parse a JSON array inside an
 * overridden DbCallback, store the rows, and let BaseLoadCallback pass them to the caller's
 * ViewCallback. restore and delDownInfo post BaseEvent(2) after changing orders or downloads. The
 * three DAOs are built once in the private constructor and shared through getters;
 * UserImpl.loadOrders, for example, writes through getOrderDao().
 */
package com.velvabex.sleeppillow.model.impl;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.db.DownloadDao;
import com.velvabex.sleeppillow.db.OrderDao;
import com.velvabex.sleeppillow.db.TrackDao;
import com.velvabex.sleeppillow.model.TrackMgr;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.HttpParams;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.service.download.DownLoadCenter;
import com.velvabex.sleeppillow.utils.CommonUtils;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

/**
 * <p>
 * 曲目数据具体处理实现，直接与Dao对接
 * </p>
 */
public class TrackImpl implements TrackMgr {
    private static final String TAG = "TrackImpl";


    public static TrackImpl mInstance;

    public static TrackImpl getInstance() {
        if (mInstance == null) {
            synchronized (TrackImpl.class) {
                if (mInstance == null) {
                    mInstance = new TrackImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * DAOs owned by the singleton and shared with other classes through the getters below.
     */
    private TrackDao trackDao;
    private OrderDao orderDao;
    private DownloadDao downloadDao;

    private TrackImpl() {
        this.trackDao = new TrackDao();
        this.orderDao = new OrderDao();
        this.downloadDao = new DownloadDao();
    }

    public TrackDao getTrackDao() {
        return trackDao;
    }

    public OrderDao getOrderDao() {
        return orderDao;
    }

    public DownloadDao getDownloadDao() {
        return downloadDao;
    }

    /**
     * 加载对应用户购买的曲目
     *
     * @return 曲目列表
     */
    @Override
    public List<Track> loadPurchaseTrack() {
        XLog.d(TAG, "=== 加载用户购买曲目 ===");
        // Null when nobody is logged in, since getLoginUserName returns null in that case.
        String username = UserImpl.getInstance().getLoginUserName();
        // Passes false where loadPurchaseAndDownloadTrack passes true for the same query.
        return trackDao.queryPurchaseTrack(username, false);
    }

    /**
     * 判断当前曲目是否是购买后的曲目
     *
     * @param trackId 曲目id
     * @return true: 曲目已购买, 可下载; false: 曲目未购买, 需支付
     */
    @Override
    public boolean isPurchase(String trackId) {
        try {
            // Any exception in the lookups makes the method return false; if queryById returns
            // null, the field access throws and lands in the catch.
            Track track = trackDao.queryById(trackId);
            boolean result = track.isFree;
            if (!result) {
                Order order = orderDao.queryByUserNameAndTrackId(UserImpl.getInstance().getLoginUserName(), trackId);
                // A paid track counts as owned only when this user has an order for it whose state
                // is STATE_SUCCESS.
                result = order != null && order.state == Constant.STATE_SUCCESS;
            }
            return result;
        } catch (Exception e) {
            XLog.e(TAG, "=== 查询购买失败 ===", e);
        }
        return false;
    }

    /**
     * 从网络获取购买后的曲目信息列表
     */
    @Override
    public void restore(String restoreCode, BaseLoadCallback.ViewCallback<List<Order>> callback) {
        XLog.startMethod(TAG, "restore");
        // The response must be a JSON array of objects with "pid" and "name"; each becomes an
        // Order for the logged-in user.
        x.http().request(null, HttpParams.getInstance().getRestoreParams(restoreCode), new BaseLoadCallback<List<Order>>(callback, "restore") {
            @Override
            protected List<Order> DbCallback(String result) throws Exception {
                XLog.d(TAG, "restore Result:%s", result);
                JSONArray jsonArray = new JSONArray(result);
                List<Order> orders = new ArrayList<>();
                String username = UserImpl.getInstance().getLoginUserName();
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    // getString throws on a missing key, which aborts the whole restore through
                    // onError before anything is stored.
                    orders.add(Order.create(jsonObject.getString("pid"), username, jsonObject.getString("name")));
                }
                // Orders are stored and the event is posted before the list reaches the callback,
                // so listeners reading the DAO already see the rows.
                orderDao.replace(orders);
                EventBus.getDefault().post(new BaseEvent(2));
                return orders;
            }
        });
    }

    /**
     * 加载曲目信息()
     * {@link TrackMgr#loadProduct(BaseLoadCallback.ViewCallback) }
     */
    @Override
    public void loadProduct(BaseLoadCallback.ViewCallback<List<Track>> callback) {
        XLog.startMethod(TAG, "loadProduct");
        x.http().request(null, HttpParams.getInstance().getTrackListParams(), new BaseLoadCallback<List<Track>>(callback, "loadProduct") {
            @Override
            protected List<Track> DbCallback(String result) throws Exception {
                XLog.d(TAG, "loadProduct Result:%s", result);
                JSONArray jsonArray = new JSONArray(result);

                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // One bad element fails the whole load and nothing is inserted, because
                    // insertion happens only after the loop.
                    tracks.add(Track.create(jsonArray.getJSONObject(i)));
                }
                // The parsed tracks are written through the singleton's TrackDao before
                // BaseLoadCallback hands them to the caller.
                TrackImpl.getInstance().getTrackDao().insert(tracks);
                return tracks;
            }
        });
    }

    /**
     * 加载对应用户购买并且下载完成的曲目
     *
     * @return 曲目列表
     */
    @Override
    public List<Track> loadPurchaseAndDownloadTrack() {
        XLog.d(TAG, "=== 加载用户购买并下载完成的曲目 ===");
        String username = UserImpl.getInstance().getLoginUserName();
        return trackDao.queryPurchaseTrack(username, true);
    }

    public boolean checkTrackMD5(String trackId, String filePath) {
        return true;
    }

    @Override
    public boolean delDownInfo(List<String> trackIds) {
        // A null or empty id list is rejected without touching storage.
        if (CommonUtils.isListEmpty(trackIds)) {
            return false;
        }
        // INIT_TRACK_ID[1] is removed from the caller's own list, so its download record and file
        // are kept and the caller sees the shortened list.
        if (trackIds.contains(Constant.INIT_TRACK_ID[1])) {
            trackIds.remove(Constant.INIT_TRACK_ID[1]);
        }
        // 删除记录前先取出文件路径
        List<DownLoadInfo> downLoadInfos = downloadDao.queryListByTrackIds(trackIds);
        // A null query result aborts before anything is deleted.
        if (downLoadInfos == null) {
            return false;
        }
        // DownLoadCenter entries and files are cleared only when the database delete succeeds; the
        // return value reflects that delete alone.
        boolean result = downloadDao.deleteByTrackIds(trackIds);
        if (result) {
            for (String trackId : trackIds) {
                DownLoadCenter.getInstance().delDownLoadInfo(trackId);
            }
            for (DownLoadInfo downLoadInfo : downLoadInfos) {
                String path = downLoadInfo.getFilePath();
                File file = new File(path);
                // A file already missing is only logged and does not change the result.
                if (file.exists()) {
                    file.delete();
                } else {
                    XLog.d(TAG, "=== 曲目文件不存在 : %s ===", path);
                }
            }
            EventBus.getDefault().post(new BaseEvent(2));
        }
        return result;
    }
}
