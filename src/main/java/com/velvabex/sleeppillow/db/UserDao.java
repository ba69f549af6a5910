/*
 * Reads the user row marked as logged in.
 */
package com.velvabex.sleeppillow.db;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.model.entity.User;

public class UserDao extends BaseDaoImpl<User> {

    public UserDao() {
        super(User.class);
    }

    /**
     * 读取当前登录的用户
     */
    public User queryByLogin() {
        User user = null;
        try {
             // Returns the first user whose is_login is true, or null when none exists or the
             // query throws; errors are logged under the tag BaseDaoImpl.
             user = DaoManager.getInstance().getDbManager().selector(User.class)
                    .where(Constant.USER_ISLOGIN,"=",true).findFirst();
        } catch (Exception e) {
            XLog.e("BaseDaoImpl", "queryByLogin", e);
        }
        return user;
    }

}
