/*
 * Resets a forgotten password in two steps: an SMS code is sent to the phone number, then the code
 * is checked before the new password is saved. Tapping "get code" checks the number, asks
 * SMSCenter to send a code and starts a 60-second TimeCount that disables the button and shows the
 * seconds left. Submitting checks the code through SMSCenter.checkSMSCode and, only when that
 * succeeds, calls UserImpl.doChangePassword with the new password. The username field holds the
 * number captured at the code request, so a code must be requested before submitting. onDestroy
 * releases SMSCenter and stops the timer.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.UserImpl;
import com.velvabex.sleeppillow.widget.share.SMSCenter;

import org.json.JSONObject;

public class ForgetPasswordActivity extends BaseActivity {
    private EditText forgetUsername, forgetNewPassword, smsCode;
    private SMSCenter smsCenter;
    private TimeCount timeCount;
    private TextView getCode;
    /**
     * Set only when a code is requested; doSubmit uses this value, not what the username box holds
     * at submit time.
     */
    private String username;

    @Override
    protected int getContentView() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // smsCenter is built before the views get their listeners and is released and set to null
        // in onDestroy.
        smsCenter = new SMSCenter(this, "YOUR_SMS_APP_KEY", "YOUR_SMS_APP_SECRET");
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        forgetUsername = findViewById(R.id.forget_username);
        smsCode = findViewById(R.id.sms_code);
        getCode = findViewById(R.id.get_code);
        forgetNewPassword = findViewById(R.id.forget_new_password);
        findViewById(R.id.login_submit).setOnClickListener(listener);
        getCode.setOnClickListener(listener);
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_submit:
                    doSubmit();
                    break;
                case R.id.get_code:
                    username = forgetUsername.getText().toString();
                    // A number is accepted only if it has exactly 11 characters; the characters
                    // themselves are not checked.
                    if (TextUtils.isEmpty(username) || username.length() != 11) {
                        showToastMsg(R.string.phone_error);
                        return;
                    }
                    smsCenter.getSMSCode(username);
                    // Any running countdown is cancelled before a new one starts, so two timers
                    // never write to the button at once.
                    if (timeCount != null) {
                        timeCount.cancel();
                    }
                    // 60000 ms with 1000 ms ticks gives about one label update per second for one
                    // minute.
                    timeCount = new TimeCount(60000, 1000);
                    timeCount.start();
                    break;
            }
        }
    };

    @Override
    protected void initTitle() {
        super.initTitle();
        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_tv)).setText(R.string.forget_password);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void doSubmit() {
        String code = smsCode.getText().toString();
        final String password = forgetNewPassword.getText().toString();
        // An empty username means no code has been requested yet, and the form stops here.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(code)) {
            showToastMsg("用户名验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToastMsg("新密码不能为空");
            return;
        }
        showProgressDialog("正在提交", true);
        // The progress dialog stays open through both the code check and the password change; each
        // path that ends hides it.
        smsCenter.checkSMSCode(username, code, new SMSCenter.CheckSMSCode() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    // The password is changed only after the SMS code checks out.
                    UserImpl.getInstance().doChangePassword(username, password, new BaseLoadCallback.ViewCallback<JSONObject>() {
                        @Override
                        public void onResult(JSONObject result, int errorCode, String errorMsg) {
                            hideProgressDialog();
                            if (errorCode == 0) {
                                showToastMsg("重置成功");
                                finish();
                            } else {
                                showToastMsg(errorMsg);
                            }
                        }
                    });
                } else {
                    showToastMsg("获取验证码失败,请稍后再试");
                    hideProgressDialog();
                }
            }
        });

    }

    /**
     * The timer is cancelled so its onTick and onFinish do not update getCode after the screen is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsCenter != null) {
            smsCenter.onDestroy();
            smsCenter = null;
        }
        if (timeCount != null) {
            timeCount.cancel();
        }
    }

    /**
     * Counts down on the "get code" button: it is not clickable while ticks run and becomes
     * clickable again in onFinish.
     */
    private class TimeCount extends CountDownTimer {

        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            getCode.setText("重新发送");
            getCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCode.setClickable(false);
            // Integer division truncates, so 45500 ms left shows 45 seconds.
            getCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
        }
    }
}
