/*
 * Sends and checks SMS verification codes through SmsGateway and delivers the check result to a
 * callback on the main thread.
 */
package com.velvabex.sleeppillow.widget.share;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import stub.sms.SmsGateway;

/**
 * 短信验证码: 发送与校验交给短信验证服务, 校验结果在主线程返回
 */
public class SMSCenter {

    private Handler handler = new Handler(Looper.getMainLooper());

    public SMSCenter(Context context, String appKey, String appSecret) {
    }

    public void getSMSCode(String phone) {
        SmsGateway.sendCode(phone);
    }

    public void checkSMSCode(final String phone, final String code, final CheckSMSCode callback) {
        // The check runs on the calling thread before anything is posted; only the callback moves
        // to the main thread.
        final boolean result = SmsGateway.checkCode(phone, code);
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(result);
            }
        });
    }

    public void onDestroy() {
        // Drops any pending callback so none runs after onDestroy.
        handler.removeCallbacksAndMessages(null);
    }

    public interface CheckSMSCode {
        void onResult(boolean result);
    }
}
