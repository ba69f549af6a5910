/*
 * Database row for one track download, holding the source URL and target path, the expected and
 * received byte counts, and the state, error code and level. The file path is derived from the id
 * rather than set directly. Progress and display size are computed from fileSize and breakPoint.
 */
package com.velvabex.sleeppillow.model.entity;

import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.Constant;

import java.util.Locale;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 曲目的下载记录
 */
@Table(name = Constant.DOWNLOAD_TABLE_NAME)
public class DownLoadInfo {

    /**
     * The primary key is supplied by the caller (autoGen false). It must be set before
     * createFilePathFormId, which appends it to the track directory.
     */
    @Column(name = Constant._ID, isId = true, autoGen = false)
    private String _id;

    @Column(name = Constant.DOWNLOAD_TRACK_ID)
    private String trackId;

    @Column(name = Constant.DOWNLOAD_NAME)
    private String name;

    @Column(name = Constant.DOWNLOAD_FILE_NAME)
    private String fileName;

    @Column(name = Constant.DOWNLOAD_FILE_PATH)
    private String filePath;

    @Column(name = Constant.DOWNLOAD_URL)
    private String url;

    @Column(name = Constant.DOWNLOAD_FILE_SIZE)
    private long fileSize;

    /**
     * Byte count compared against fileSize to give the progress percentage.
     */
    @Column(name = Constant.DOWNLOAD_BREAK_POINT)
    private long breakPoint;

    @Column(name = Constant.DOWNLOAD_STATE)
    private int state;

    @Column(name = Constant.DOWNLOAD_ERROR_CODE)
    private int errorCode;

    @Column(name = Constant.DOWNLOAD_LEVEL)
    private int level;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTrackId() {
        return trackId;
    }

    public void setTrackId(String trackId) {
        this.trackId = trackId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    /**
     * 下载文件保存在曲目目录下, 以id命名
     */
    public void createFilePathFormId() {
        filePath = Config.DownloadConfig.getTrackFilePath() + _id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getBreakPoint() {
        return breakPoint;
    }

    public void setBreakPoint(long breakPoint) {
        this.breakPoint = breakPoint;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setStateSuccess() {
        state = Constant.DOWN_LOAD_STATE_SUCCESS;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * 下载进度百分比
     */
    public int getProgreed() {
        // Multiplies before dividing so long arithmetic keeps precision: a breakPoint of 1,572,864
        // out of a fileSize of 3,145,728 gives 157,286,400 / 3,145,728 = 50. A size of 0 yields 0
        // instead of dividing by zero.
        return fileSize > 0 ? (int) (breakPoint * 100 / fileSize) : 0;
    }

    /**
     * 文件大小, 如 "3.2MB"
     */
    public String getDisplayFileSize() {
        // Uses binary megabytes with one decimal and the US locale, so the decimal mark is always
        // a dot: 3,355,443 bytes shows as 3.2MB.
        return String.format(Locale.US, "%.1fMB", fileSize / 1024f / 1024f);
    }
}
