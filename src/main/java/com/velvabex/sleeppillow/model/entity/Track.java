/*
 * Catalogue entry for one track, stored in the track table and built from server JSON. Its
 * download record and file URL are both derived from the id.
 */
package com.velvabex.sleeppillow.model.entity;

import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.model.impl.TrackImpl;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 曲目
 */
@Table(name = Constant.TRACK_TABLE_NAME)
public class Track {

    @Column(name = Constant._ID, isId = true, autoGen = false)
    public String id;

    @Column(name = Constant.TRACK_NAME)
    public String name;

    @Column(name = Constant.TRACK_DESCRIPTION)
    public String description;

    @Column(name = Constant.TRACK_FREE)
    public boolean isFree;

    /**
     * 曲目的下载记录, 没有则为null
     */
    public DownLoadInfo getDownloadInfo() {
        // Queries the download table by this track's id on every call; nothing is cached.
        return TrackImpl.getInstance().getDownloadDao().queryById(id);
    }

    /**
     * 曲目文件的下载地址
     */
    public String getDownLoadPath() {
        return Constant.ROOT + "tracks/" + id;
    }

    /**
     * 由服务器返回的曲目信息生成
     */
    public static Track create(JSONObject jsonObject) {
        Track track = new Track();
        // optString and optBoolean do not throw on a missing key: id, name and description become
        // empty strings and isFree becomes false.
        track.id = jsonObject.optString("id");
        track.name = jsonObject.optString("name");
        track.description = jsonObject.optString("description");
        track.isFree = jsonObject.optBoolean("free");
        return track;
    }
}
