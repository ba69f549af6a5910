/*
 * Manages the user session. It reads login state from the UserDao row flagged as logged in, and
 * runs login, register, password change, logout, token refresh and order loading over HTTP. Login
 * chains two requests: the token response stores the access and refresh tokens, then after()
 * starts getUserInfo and the background service and holds back delivery. The caller's ViewCallback
 * therefore receives the saved User or the error from getUserInfo. The access token lives in
 * HttpParams and the refresh token in SpUtil; clearUserInfo wipes both and posts BaseEvent(1).
 */
package com.velvabex.sleeppillow.model.impl;

import android.content.Intent;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.db.UserDao;
import com.velvabex.sleeppillow.model.UserMgr;
import com.velvabex.sleeppillow.model.entity.HttpParams;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.service.LazyService;
import com.velvabex.sleeppillow.ui.activity.LoginActivity;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.x;

/**
 * <p>
 * 用户处理具体实现类，直接与UserDao交互
 * </p>
 */
public class UserImpl implements UserMgr {
    private static final String TAG = "UserImpl";

    public static UserImpl mInstance;

    public static UserImpl getInstance() {
        if (mInstance == null) {
            synchronized (UserImpl.class) {
                if (mInstance == null) {
                    mInstance = new UserImpl();
                }
            }
        }
        return mInstance;
    }

    /**
     * Single UserDao that every method here uses, also exposed through getUserDao.
     */
    private UserDao userDao;

    private UserImpl() {
        userDao = new UserDao();
    }

    /**
     * 判断当前是否处于登录状态
     *
     * @return true: 已经登录
     */
    @Override
    public boolean isLogin() {
        // Logged in means queryByLogin finds a row; a row whose flag was cleared by clearUserInfo
        // does not count.
        User user = userDao.queryByLogin();
        return user != null;
    }

    /**
     * 清除用户相关信息
     */
    @Override
    public void clearUserInfo() {
        User user = userDao.queryByLogin();
        if (user != null) {
            // The user row is kept with its login flag cleared, so its stored fields remain.
            user.isLogin = false;
            userDao.insert(user);
        }
        // Tokens are cleared and the event is posted even when no logged-in row exists.
        HttpParams.getInstance().setToken("");
        SpUtil.getInstance().remove(Constant.SP_KEY_REFRESH_TOKEN);
        EventBus.getDefault().post(new BaseEvent(1));
    }

    /**
     * 从网络登录用户账号
     * {@link UserMgr#doLogin}
     */
    @Override
    public void doLogin(final String username, final String password, final String platform, final BaseLoadCallback.ViewCallback<User> callback) {
        XLog.startMethod(TAG, "doLogin");
        x.http().request(null, HttpParams.getInstance().getLoginParams(username, password), new BaseLoadCallback<User>(callback, "doLogin") {
            @Override
            public User DbCallback(String rawData) throws Exception {
                XLog.d(TAG, "doLogin Result received");
                JSONObject jsonObject = new JSONObject(rawData);
                // Missing token keys are stored as empty strings. Returning null is harmless
                // because after() blocks delivery of this result.
                HttpParams.getInstance().setToken(jsonObject.optString("access_token", ""));
                SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_REFRESH_TOKEN, jsonObject.optString("refresh_token", ""));
                return null;
            }

            @Override
            protected boolean after() {
                // after() runs only once token parsing has succeeded. getUserInfo gets the same
                // callback and delivers either the User or its error, while the service starts
                // without waiting for it.
                getUserInfo(callback, password);
                MyApp.getInstance().startService(new Intent(MyApp.getInstance(), LazyService.class));
                return false;
            }
        });
    }

    private void getUserInfo(final BaseLoadCallback.ViewCallback<User> callback, final String password) {
        x.http().request(null, HttpParams.getInstance().getUserInfoParams(), new BaseLoadCallback<User>(callback, "getUserInfo") {
            @Override
            protected User DbCallback(String result) throws Exception {
                XLog.d(TAG, "getUserInfo Result:%s", result);
                User user = User.create(new JSONObject(result));
                // Stores the login password on the row, and the login flag makes this the row that
                // queryByLogin returns.
                user.password = password;
                user.isLogin = true;
                userDao.replace(user);
                // Listeners are notified before the caller's callback receives the User.
                EventBus.getDefault().post(new BaseEvent(1));
                return user;
            }
        });
    }

    @Override
    public void refreshToken(final BaseLoadCallback.ViewCallback callback) {
        XLog.startMethod(TAG, "refreshToken");
        // Wrapper callback that turns the refresh outcome into a result for the original callback.
        // For example, a refresh answered with 400 and error_code 1113 gives the caller 999 with
        // the login-timeout text and opens LoginActivity. A successful refresh arrives here as
        // code 0, and the caller still gets 999 with the generic text.
        x.http().request(null, HttpParams.getInstance().getRefreshTokenParams(), new BaseLoadCallback<JSONObject>(new BaseLoadCallback.ViewCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, int errorCode, String errorMsg) {
                if (callback != null) {
                    callback.onResult(null, 999, errorCode == 1113 ? "登录超时,请重新登录" : "网络请求失败，请稍后再试");
                }
                if (errorCode == 1113) {
                    // NEW_TASK is required when starting an activity from the application context.
                    // SINGLE_TOP with CLEAR_TOP reuses an existing login screen and removes the
                    // activities above it.
                    MyApp.getInstance().startActivity(new Intent(MyApp.getInstance(), LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                }
            }
        }, "refreshToken") {
            @Override
            public JSONObject DbCallback(String rawData) throws Exception {
                XLog.d(TAG, "refreshToken Result received");
                JSONObject jsonObject = new JSONObject(rawData);
                // Stores new tokens the same way doLogin does.
                HttpParams.getInstance().setToken(jsonObject.optString("access_token", ""));
                SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_REFRESH_TOKEN, jsonObject.optString("refresh_token", ""));
                return null;
            }
        });
    }

    @Override
    public void doRegister(String username, String password, String nickname, String platform,
                           BaseLoadCallback.ViewCallback<JSONObject> callback) {
        XLog.startMethod(TAG, "doRegister");
        // No override, so BaseLoadCallback's default parsing delivers the body as JSON.
        x.http().request(null, HttpParams.getInstance().getRegisterParams(username, password, nickname),
                new BaseLoadCallback<JSONObject>(callback, "doRegister"));
    }

    @Override
    public void doChangePassword(String username, String password, BaseLoadCallback.ViewCallback<JSONObject> callback) {
        XLog.startMethod(TAG, "doChangePassword");
        x.http().request(null, HttpParams.getInstance().getChangePasswordParams(username, password),
                new BaseLoadCallback<JSONObject>(callback, "doChangePassword"));
    }

    @Override
    public UserDao getUserDao() {
        return userDao;
    }

    /**
     * 获取当前登录用户名
     *
     * @return 当前登录用户名, 没登录则为null
     */
    @Override
    public String getLoginUserName() {
        User user = userDao.queryByLogin();
        // Null when no row is flagged as logged in.
        return user != null ? user.username : null;
    }

    /**
     * 登出用户
     * {@link UserMgr#doLogout}
     */
    @Override
    public void doLogout(final BaseLoadCallback.ViewCallback<JSONObject> callback) {
        XLog.startMethod(TAG, "doLogout");
        x.http().request(null, HttpParams.getInstance().getLogoutParams(),
                new BaseLoadCallback<JSONObject>(callback, "doLogout") {
                    @Override
                    protected JSONObject DbCallback(String result) throws Exception {
                        XLog.d(TAG, "doLogout Result:%s", result);
                        // Runs only after a successful logout response and before the body is
                        // parsed, so a non-object body still leaves the session cleared but
                        // reports an error.
                        clearUserInfo();
                        return new JSONObject(result);
                    }
                });
    }

    /**
     * 加载Order列表
     */
    @Override
    public void loadOrders(final BaseLoadCallback.ViewCallback<List<Order>> callback) {
        XLog.startMethod(TAG, "loadOrders");
        x.http().request(null, HttpParams.getInstance().getOrdersParams(), new BaseLoadCallback<List<Order>>(callback, "loadOrders") {
            @Override
            protected List<Order> DbCallback(String result) throws Exception {
                XLog.d(TAG, "doLogout Result:%s", result);
                JSONArray jsonArray = new JSONArray(result);
                List<Order> orders = new ArrayList<>();
                // Null when nobody is logged in, so the orders are created with a null user name.
                String username = getLoginUserName();
                JSONObject jsonObject;
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    orders.add(Order.create(jsonObject.getString("pid"), username, jsonObject.getString("name")));
                }
                // Stored through TrackImpl's OrderDao with insert, while restore uses replace; the
                // event then lets listeners refresh.
                TrackImpl.getInstance().getOrderDao().insert(orders);
                EventBus.getDefault().post(new BaseEvent(2));
                return orders;
            }
        });
    }

}
