/*
 * Contract for track data: refreshing the catalogue from the network into storage, checking and
 * listing purchased tracks, restoring orders from a code, and dropping download records by track
 * id.
 */
package com.velvabex.sleeppillow.model;

import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;

import java.util.List;

/**
 * 曲目数据处理
 */
public interface TrackMgr {

    List<Track> loadPurchaseTrack();

    boolean isPurchase(String trackId);

    void restore(String restoreCode, BaseLoadCallback.ViewCallback<List<Order>> callback);

    /**
     * 从网络加载曲目信息并保存
     */
    void loadProduct(BaseLoadCallback.ViewCallback<List<Track>> callback);

    List<Track> loadPurchaseAndDownloadTrack();

    boolean delDownInfo(List<String> trackIds);
}
