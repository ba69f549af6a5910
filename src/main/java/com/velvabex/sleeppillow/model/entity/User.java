/*
 * Stored user row keyed by username, with a password and a login flag; the JSON factory fills only
 * the username.
 */
package com.velvabex.sleeppillow.model.entity;

import com.velvabex.sleeppillow.Constant;

import org.json.JSONObject;
import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * 用户
 */
@Table(name = Constant.USER_TABLE_NAME)
public class User {

    @Column(name = Constant.USER_USER_NAME, isId = true, autoGen = false)
    public String username;

    @Column(name = Constant.USER_PASSWORD)
    public String password;

    @Column(name = Constant.USER_ISLOGIN)
    public boolean isLogin;

    public static User create(JSONObject jsonObject) {
        User user = new User();
        // A missing key gives an empty username; password and isLogin keep their field defaults.
        user.username = jsonObject.optString(Constant.USER_USER_NAME);
        return user;
    }
}
