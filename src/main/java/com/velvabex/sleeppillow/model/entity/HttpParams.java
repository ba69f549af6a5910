/*
 * Builds the xUtils RequestParams for each server endpoint through one private factory. The
 * factory sets the full URL under Constant.ROOT, the HTTP method, the shared timeouts, retry count
 * and charset, and, for endpoints that need it, a bearer Authorization header. The access token
 * goes through SpUtil into SharedPreferences, so a token saved by setToken is used by every later
 * create call. Each endpoint method only adds its own body fields.
 */
package com.velvabex.sleeppillow.model.entity;

import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.utils.SpUtil;

import org.xutils.http.HttpMethod;
import org.xutils.http.RequestParams;

/**
 * 各接口的请求参数
 */
public class HttpParams {

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static HttpParams mInstance;

    public static HttpParams getInstance() {
        if (mInstance == null) {
            synchronized (HttpParams.class) {
                if (mInstance == null) {
                    mInstance = new HttpParams();
                }
            }
        }
        return mInstance;
    }

    /**
     * 保存当前的Token, 代表用户的请求都会带上它
     */
    public void setToken(String token) {
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_TOKEN, token);
    }

    public RequestParams getLoginParams(String username, String password) {
        // Login, refresh, register, password change and the track list are sent without the
        // Authorization header because withToken is false.
        RequestParams params = create(HttpMethod.POST, "user/login", false);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        return params;
    }

    public RequestParams getUserInfoParams() {
        return create(HttpMethod.GET, "user/info", true);
    }

    public RequestParams getRefreshTokenParams() {
        RequestParams params = create(HttpMethod.POST, "user/refresh", false);
        // Sends the stored refresh token, or an empty string when none has been saved.
        params.addBodyParameter("refresh_token", SpUtil.getInstance().getStringValue(Constant.SP_KEY_REFRESH_TOKEN, ""));
        return params;
    }

    public RequestParams getRegisterParams(String username, String password, String nickname) {
        RequestParams params = create(HttpMethod.POST, "user/register", false);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        // nickname is optional and is left out of the body when null.
        if (nickname != null) {
            params.addBodyParameter("nickname", nickname);
        }
        return params;
    }

    public RequestParams getChangePasswordParams(String username, String password) {
        RequestParams params = create(HttpMethod.POST, "user/password", false);
        params.addBodyParameter("username", username);
        params.addBodyParameter("password", password);
        return params;
    }

    public RequestParams getLogoutParams() {
        return create(HttpMethod.POST, "user/logout", true);
    }

    public RequestParams getOrdersParams() {
        return create(HttpMethod.GET, "orders", true);
    }

    public RequestParams getRestoreParams(String code) {
        RequestParams params = create(HttpMethod.POST, "orders/restore", true);
        params.addBodyParameter("code", code);
        return params;
    }

    public RequestParams getTrackListParams() {
        return create(HttpMethod.GET, "tracks", false);
    }

    /**
     * The header value is read once, when the params are built. If no token is saved, the header
     * is "Bearer " followed by nothing, and a token saved later does not change params that
     * already exist.
     */
    private RequestParams create(HttpMethod method, String path, boolean withToken) {
        RequestParams params = new MethodParams(Constant.ROOT + path, method);
        params.setConnectTimeout(Config.HttpConfig.HTTP_DEFAULT_TIME_OUT);
        params.setReadTimeout(Config.HttpConfig.HTTP_DEFAULT_SO_TIME_OUT);
        params.setMaxRetryCount(Config.HttpConfig.HTTP_DEFAULT_RETRY);
        params.setCharset(Config.HttpConfig.PARAMS_CHARSET);
        if (withToken) {
            params.addHeader("Authorization", "Bearer " + SpUtil.getInstance().getStringValue(Constant.SP_KEY_TOKEN, ""));
        }
        return params;
    }

    /**
     * 调用方以 x.http().request(null, ...) 发起请求, 为null的method不覆盖参数自带的method
     */
    private static class MethodParams extends RequestParams {

        /**
         * The endpoint's method is fixed here at construction. The override below then keeps it
         * whenever a caller passes null.
         */
        private MethodParams(String uri, HttpMethod method) {
            super(uri);
            super.setMethod(method);
        }

        @Override
        public void setMethod(HttpMethod method) {
            if (method != null) {
                super.setMethod(method);
            }
        }
    }
}
