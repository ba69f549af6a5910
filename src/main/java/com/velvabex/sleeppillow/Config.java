/*
 * Groups fixed app settings in static nested classes: test flags, HTTP timeouts, retry count and
 * charset, download folder paths, and the database name and version that DaoManager passes to
 * xUtils. The only changeable value is the download root in DownloadConfig. It is read from SpUtil
 * under Constant.SP_KEY_DOWNLOAD_PATH when that nested class first loads, falls back to the
 * external storage path, and can be replaced later through setDownLoadRootPath.
 */
package com.velvabex.sleeppillow;

import android.os.Environment;

import com.velvabex.sleeppillow.utils.SpUtil;

public class Config {
    /**
     * 测试开关
     */
    public static class Test {
        public static final boolean TEST_SMS = true;
        public static final boolean TEST_MD5 = true;
        public static final boolean TEST_PRICE = true;
        public static final boolean TEST_BUY = false;
        public static final boolean TEST_WELCOME = false;
    }


    /**
     * http请求设置
     */
    public static class HttpConfig {
        /**
         * 网络超时
         */
        public static final int HTTP_DEFAULT_TIME_OUT = 5 * 1000;
        public static final int HTTP_DEFAULT_SO_TIME_OUT = 12 * 1000;
        public static final int HTTP_DEFAULT_RETRY = 2;
        /**
         * 数据编码
         */
        public static final String PARAMS_CHARSET = "utf-8";
    }

    /**
     * 本地下载文件配置
     */
    public static class DownloadConfig {
        //加.的文件默认隐藏　防止多媒体软件扫描到SD卡
        private static final String FILE_NAME = "/.com.velvabex.sleeppillow/";
        /**
         * 默认存放文件下载的路径
         */
        private static String DOWN_FILE_ROOT_PATH = SpUtil.getInstance().getStringValue(Constant.SP_KEY_DOWNLOAD_PATH, Environment.getExternalStorageDirectory().getPath().toString());
        private static final String TRACK_FILE_PATH = "music/";

        // 下载根路径下的曲目路径
        public static String getTrackFilePath() {
            // Uses the root read once from SpUtil when the class loads. A root of "/sdcard" gives
            // "/sdcard/.com.velvabex.sleeppillow/music/".
            return DOWN_FILE_ROOT_PATH + FILE_NAME + TRACK_FILE_PATH;
        }

        //传参的路径作为根目录
        public static String getTrackFilePath(String downLoadRootPath) {
            // Joins the given root with no separator check, so the root should lack a trailing
            // slash: "/mnt/x" gives "/mnt/x/.com.velvabex.sleeppillow/music/", while "/mnt/x/"
            // gives a doubled slash.
            return downLoadRootPath + FILE_NAME + TRACK_FILE_PATH;
        }

        //这是默认的路径
        public static String getFilePath() {
            // Ignores the stored or set root and always builds from the external storage
            // directory; the path stops at the hidden app folder, without the music subfolder.
            return Environment.getExternalStorageDirectory().getPath().toString() + FILE_NAME;
        }

        public static String getDefaultTrackFilePath() {
            return Environment.getExternalStorageDirectory().getPath().toString() + FILE_NAME + TRACK_FILE_PATH;
        }

        public static void setDownLoadRootPath(String downLoadRootPath) {
            // Only the in-memory root changes; later calls to getTrackFilePath() and
            // getDownLoadRootPath see it, but this method writes nothing back to SpUtil.
            DOWN_FILE_ROOT_PATH = downLoadRootPath;
        }

        public static String getDownLoadRootPath() {
            return DOWN_FILE_ROOT_PATH;
        }

        /**
         * 是否展示文件下载速度  true 是   false 否
         */
        public static final boolean IS_SHOW_DOWN_LOAD_SPEED = false;
    }

    /**
     * DB数据库配置
     */
    public static class DbConfig {
        /**
         * 数据库名字
         */
        public static final String DB_NAME = "ProductData.db";
        /**
         * 当前版本号
         */
        public static final int DB_VERSION = 2;
    }

}
