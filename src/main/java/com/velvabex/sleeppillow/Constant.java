/*
 * Collects shared keys and codes: preference keys, download status and error codes, table and
 * column names, and a starting set of tracks. The DAOs build raw SQL and WhereBuilder filters from
 * these names, while TrackDao reads cursors by the Track entity's own column names. A column
 * constant renamed here must still equal the entity's column, or those queries stop matching. ROOT
 * is the only field that is not final.
 */
package com.velvabex.sleeppillow;

import com.velvabex.sleeppillow.utils.SpUtil;

public class Constant {

    public static final String DEFUALT_ROOT = "http://api.example/android/tus/";
    /**
     * Read once, on first use of Constant. The qualified forward reference to SP_KEY_ROOT_URL is
     * legal and already holds its value because it is a compile-time constant. A stored URL
     * changed later does not reach ROOT unless code assigns it.
     */
    public static String ROOT = SpUtil.getInstance().getStringValue(Constant.SP_KEY_ROOT_URL,DEFUALT_ROOT);

    //保存在SP中初始密码
    public static final String DEFUALT_PASSWORD = "<DEFAULT_PASSWORD>";


    // error code
    public static final int STATE_ERROR = -1;
    /**
     * TrackDao counts a track as bought only when its order's state column equals 200, so orders
     * saved with any other state do not unlock it.
     */
    public static final int STATE_SUCCESS = 200;

    //最后播放的曲目id
    public static final String SP_KEY_LAST_TRACK_ID = "last_track_id";
    //SP保存的当前的Token
    public static final String SP_KEY_TOKEN = "token";
    //SP保存的刷新token
    public static final String SP_KEY_REFRESH_TOKEN = "refresh_token";
    //SP保存的域名
    public static final String SP_KEY_ROOT_URL = "root_url";
    public static final String SP_KEY_SHARE_URL = "share_url";
    //SP保存的下载路径
    public static final String SP_KEY_DOWNLOAD_PATH = "download_path";
    //SP保存的是否只允许使用WiFi下载
    public static final String SP_KEY_DOWNLOAD_ONLY_WIFI = "download_only_wifi";
    //sp保存的睡眠提醒的开关
    public static final String SP_KEY_SLEEP_NOTIFY = "sleep_notify";
    //sp保存的唤醒提醒的开关
    public static final String SP_KEY_MORNING_NOTIFY = "morning_notify";
    //SP保存的睡眠提醒的时间
    public static final String SP_KEY_BUZZER_HOUR = "hour";
    public static final String SP_KEY_BUZZER_MINUTE = "minute";
    public static final String INTENT_KEY_URL = "url";

    // SDCard不存在
    public final static int DOWN_LOAD_ERROR_MESSAGE_NO_SDCARD = 100;
    // 无网络错误
    public final static int DOWN_LOAD_ERROR_MESSAGE_NO_NETWORK = 101;
    // 无响应错误
    public final static int DOWN_LOAD_ERROR_MESSAGE_NO_HOST_RESPONSE = 102;
    // 默认状态
    public static final int DOWN_LOAD_STATE_WAITING = 0;
    // 开始下载
    public static final int DOWN_LOAD_STATE_STARTED = 1;
    // 下载中
    public static final int DOWN_LOAD_STATE_LOADING = 2;
    // 下载失败
    public static final int DOWN_LOAD_STATE_FAILURE = 3;
    // 取消下载
    public static final int DOWN_LOAD_STATE_CANCELLED = 4;
    // 下载成功
    public static final int DOWN_LOAD_STATE_SUCCESS = 5;
    //<editor-fold desc="User表">
    public static final String USER_TABLE_NAME = "User";
    /**
     * Same text as ORDER_MY_ACCOUNT, so the User and PurchaseOrder tables both name the account
     * column username.
     */
    public static final String USER_USER_NAME = "username";
    public static final String USER_PASSWORD = "password";
    public static final String USER_NICK_NAME = "nickname";
    public static final String USER_AVATAR = "avatar";
    public static final String USER_GENDER = "gender";
    public static final String USER_RANGE_AGE = "range_age";
    public static final String USER_RANGE_LOCATION = "range_location";
    /**
     * UserDao finds the current user by matching this column to true.
     */
    public static final String USER_ISLOGIN = "is_login";
    public static final String USER_CONTINUE_DAY_COUNT = "continue_day_count";
    public static final String USER_DURATION_COUNT = "duration_count";
    public static final String USER_COURSE_COUNT = "course_count";
    //</editor-fold>

    //<editor-fold desc="Track表">
    public static final String TRACK_TABLE_NAME = "Track";
    //曲目id
    public static final String _ID = "_id";
    /**
     * TrackDao treats the value 1 in this column as a free track that needs no order.
     */
    public static final String TRACK_NAME = "name";
    public static final String TRACK_FREE = "free";
    public static final String TRACK_DESCRIPTION = "description";
    public static final String TRACK_LENGTH = "length";
    public static final String TRACK_FILE_NAME = "file_name";
    public static final String TRACK_MD5 = "md5";
    //</editor-fold>

    //<editor-fold desc="Order表">
    public static final String ORDER_TABLE_NAME = "PurchaseOrder";
    public static final String ORDER_MY_ACCOUNT = "username";
    public static final String ORDER_SIGN = "sign";
    public static final String ORDER_LOCAL_PAY_TIME = "local_pay_time";
    public static final String ORDER_TOKEN = "token";
    public static final String ORDER_ORDER_NAME = "order_name";
    public static final String ORDER_ORDER_DESCRIPTION = "description";
    public static final String ORDER_BUY_PRICE = "buy_price";
    /**
     * TrackDao compares this column with Track's _id, so it must hold the same values as that id
     * for a purchase to match.
     */
    public static final String ORDER_TRACK_ID = "track_id";
    public static final String ORDER_STATE = "state";
    public static final String ORDER_CHANNEL = "channel";
    //</editor-fold>

    //<editor-fold desc="下载表">
    public static final String DOWNLOAD_TABLE_NAME = "DownLoadInfo";
    public static final String DOWNLOAD_CATID = "cat_id";
    public static final String DOWNLOAD_LEVEL = "level";
    /**
     * DownloadDao filters on this column with in lists, and TrackDao's downloaded filter compares
     * it with Track's _id.
     */
    public static final String DOWNLOAD_TRACK_ID = "track_id";
    public static final String DOWNLOAD_FILE_SIZE = "file_size";
    public static final String DOWNLOAD_BREAK_POINT = "break_point";
    public static final String DOWNLOAD_FILE_NAME = "file_name";
    public static final String DOWNLOAD_FILE_PATH = "file_path";
    public static final String DOWNLOAD_URL = "url";
    /**
     * Holds one of the DOWN_LOAD_STATE codes above; TrackDao treats a track as downloaded only
     * when this is 5, the success code.
     */
    public static final String DOWNLOAD_STATE = "state";
    public static final String DOWNLOAD_ERROR_CODE = "error_code";
    public static final String DOWNLOAD_MD5 = "md5";
    public static final String DOWNLOAD_NAME = "name";
    //</editor-fold>

    public static final String R_01 = "r_01";
    public static final String R_02 = "r_02";

    public static final String R_03 = "r_03";

    public static final String R_04 = "r_04";

    public static final String R_05 = "r_05";

    public static final String R_06 = "r_06";

    public static final String R_07 = "r_07";

    /**
     * Same text as the track folder that Config.DownloadConfig appends under the hidden app
     * folder.
     */
    public static final String MUSIC = "music/";
    public static final String MUSIC_PRODUCT_ID_SUFFIX = ".music";

    /**
     * Both arrays hold two entries, so taken by index, 0 gives deep_sleep with 8 and 1 gives
     * dive_quickly_and_deeply with 4.
     */
    public static final String[] INIT_TRACK_FILE_NAME = {"deep_sleep", "dive_quickly_and_deeply"};
    public static final String[] INIT_TRACK_ID = {"8", "4"};

}
