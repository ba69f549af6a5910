/*
 * Turns xUtils string HTTP callbacks into one ViewCallback result. On success, the raw body is
 * parsed by the overridable DbCallback, and after() then decides whether that result is delivered
 * with error code 0. Failures, cancellations and parse exceptions all end in onResult with a null
 * result, an error code and a user-facing message. A 401 goes to UserImpl.refreshToken with the
 * same ViewCallback instead of being reported here. Subclasses override DbCallback to parse and
 * persist, and after() to hold back or chain delivery.
 */
package com.velvabex.sleeppillow.model.impl;

import android.text.TextUtils;

import com.sum.xlog.core.XLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xutils.common.Callback;
import org.xutils.ex.HttpException;

public class BaseLoadCallback<T> implements Callback.CommonCallback<String> {
    /**
     * 读取数据后的回调方法
     */
    private ViewCallback<T> callback;
    /**
     * Log tag for this request, given by the caller.
     */
    private String TAG;

    /**
     * 构造方法
     *
     * @param callback 读取数据后的回调方法
     * @param tag      当前上下文的Tag
     */
    public BaseLoadCallback(ViewCallback<T> callback, String tag) {
        this.callback = callback;
        TAG = tag;
    }

    /**
     * 处理返回的数据
     *
     * @param result 返回的原始数据
     * @return 以"["开头的数据返回JSONArray对象；
     * 其他则返回JSONObject对象
     * @throws Exception 处理时产生的异常
     */
    @SuppressWarnings("unchecked")
    protected T DbCallback(String result) throws Exception {
        XLog.d(TAG, "Result:%s", result);
        // A body whose first character is '[' becomes a JSONArray and any other body a JSONObject;
        // for example "  [1]" with a leading space is parsed as an object, throws, and ends in
        // onError. The cast is unchecked, so subclasses whose T is another type override this
        // method.
        return result.startsWith("[") ? (T) new JSONArray(result) : (T) new JSONObject(result);
    }

    /**
     * 处理完毕数据后的扩展点
     */
    protected boolean after() {
        // Returning false stops onSuccess from calling the ViewCallback; UserImpl.doLogin uses
        // this to chain a second request that delivers the final result.
        return true;
    }

    @Override
    public void onSuccess(String result) {
        T data;
        // Every Throwable raised while parsing, in after() or inside callback.onResult goes to
        // onError, so a callback that throws on success is called a second time with an error.
        try {
            data = DbCallback(result);
            if (after() && callback != null) {
                callback.onResult(data, 0, null);
            }
        } catch (Throwable e) {
            onError(e, false);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
        XLog.e(TAG, ex);
        // 999 is the fallback code; only a parsable 400 body can replace it.
        int errorCode = 999;
        String msg;
        if (ex instanceof HttpException) {
            HttpException httpException = (HttpException) ex;
            switch (httpException.getCode()) {
                case 401:
                    // No result is delivered here; refreshToken reports to the same callback once
                    // the refresh finishes.
                    UserImpl.getInstance().refreshToken(callback);
                    return;
                case 403:
                    msg = "网络请求失败, 请稍后再试";
                    break;
                case 400:
                    try {
                        // The server's error body supplies the message and code; for example
                        // {"message":"m","error_code":1113} gives errorCode 1113 and msg "m". A
                        // body that is not JSON keeps 999 and the generic text.
                        JSONObject jsonObject = new JSONObject(httpException.getResult());
                        msg = jsonObject.optString("message", "网络请求失败，请稍后再试");
                        errorCode = jsonObject.optInt("error_code", errorCode);
                    } catch (Exception e) {
                        msg = "网络请求失败，请稍后再试";
                    }
                    break;
                case 500:
                    msg = "服务器出现了一点问题,请稍后再试";
                    break;
                default:
                    // Other status codes use the exception's own message, and the generic text if
                    // that is empty.
                    msg = httpException.getMessage();
                    if (TextUtils.isEmpty(msg)) {
                        msg = "网络请求失败，请稍后再试";
                    }
                    break;
            }
        } else {
            msg = "网络请求失败，请稍后再试";
        }
        // On failure the result is always null and errorCode is non-zero.
        if (callback != null) callback.onResult(null, errorCode, msg);
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
        XLog.w(TAG, "用户中断请求");
        // A cancelled request is reported exactly like a network failure, with 999 and the generic
        // message.
        if (callback != null) {
            callback.onResult(null, 999, "网络请求失败，请稍后再试");
        }
    }

    @Override
    public void onFinished() {
    }

    /**
     * Success is signalled by errorCode 0 with a null message; failures pass a null result.
     */
    public interface ViewCallback<T> {
        /**
         * 回调结果给调用者做处理
         *
         * @param result    处理后的结果
         * @param errorCode 错误码，若没有错误则0
         * @param errorMsg  错误信息，若没错误则为null
         */
        void onResult(T result, int errorCode, String errorMsg);
    }
}
