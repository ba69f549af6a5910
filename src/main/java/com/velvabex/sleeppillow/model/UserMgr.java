/*
 * Contract for account work. Login, registration, password change, logout, token refresh and order
 * loading all report through a ViewCallback, while login state, the logged-in name and the user
 * DAO are read directly.
 */
package com.velvabex.sleeppillow.model;

import com.velvabex.sleeppillow.db.UserDao;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;

import org.json.JSONObject;

import java.util.List;

/**
 * 用户数据处理
 */
public interface UserMgr {

    boolean isLogin();

    void clearUserInfo();

    /**
     * 登录, 成功后读取用户信息
     */
    void doLogin(String username, String password, String platform, BaseLoadCallback.ViewCallback<User> callback);

    /**
     * The callback is a raw type, so the compiler does not check its result type.
     */
    void refreshToken(BaseLoadCallback.ViewCallback callback);

    void doRegister(String username, String password, String nickname, String platform,
                    BaseLoadCallback.ViewCallback<JSONObject> callback);

    void doChangePassword(String username, String password, BaseLoadCallback.ViewCallback<JSONObject> callback);

    UserDao getUserDao();

    String getLoginUserName();

    /**
     * 登出
     */
    void doLogout(BaseLoadCallback.ViewCallback<JSONObject> callback);

    void loadOrders(BaseLoadCallback.ViewCallback<List<Order>> callback);
}
