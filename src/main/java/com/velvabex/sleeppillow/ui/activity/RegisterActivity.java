/*
 * Registers a new account by phone number after an SMS verification code check. Tapping get_code
 * checks that the number has 11 characters, asks SMSCenter to send a code and starts a 60-second
 * TimeCount that locks the button. Tapping login_submit runs doSubmit, which checks the code
 * through SMSCenter and calls UserImpl.doRegister only if that check passes. The username field
 * holds the number captured at the last get_code tap and is shared by the listener and doSubmit.
 * onDestroy releases SMSCenter and cancels the countdown.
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

public class RegisterActivity extends BaseActivity {

    /**
     * Created in onCreate; released and set to null in onDestroy.
     */
    private SMSCenter smsCenter;
    /**
     * Countdown for the resend button, replaced on each get_code tap that passes the length check.
     */
    private TimeCount timeCount;
    private EditText forgetUsername;
    private EditText smsCode;
    private EditText forgetNewPassword;
    /**
     * Phone number captured when get_code is tapped. doSubmit registers with this value, not the
     * field's current text, so it stays empty until a code has been requested.
     */
    private String username;

    private TextView getCode;

    @Override
    protected int getContentView() {
        return R.layout.activity_forget_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        smsCenter = new SMSCenter(this, "YOUR_SMS_APP_KEY", "YOUR_SMS_APP_SECRET");
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        forgetUsername = findViewById(R.id.forget_username);
        smsCode = findViewById(R.id.sms_code);
        getCode = findViewById(R.id.get_code);

        forgetNewPassword = findViewById(R.id.forget_new_password);
        forgetNewPassword.setHint("请输入登录密码");

        // Both clickable views share one listener, which dispatches on the view id.
        findViewById(R.id.login_submit).setOnClickListener(listener);
        getCode.setOnClickListener(listener);
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setTitle("");
        TextView toolbarTitle = findViewById(R.id.toolbar_title_tv);
        toolbarTitle.setText(R.string.register);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.get_code:
                    username = forgetUsername.getText().toString();
                    // Only the length is checked, so exactly 11 characters are accepted whatever
                    // they are, while a 10-character entry shows phone_error.
                    if (TextUtils.isEmpty(username) || username.length() != 11) {
                        showToastMsg(R.string.phone_error);
                        return;
                    }
                    smsCenter.getSMSCode(username);
                    // Cancelling the previous countdown before replacing it keeps two timers from
                    // writing to getCode at the same time.
                    if (timeCount != null) {
                        timeCount.cancel();
                    }
                    // 60000 ms in total with 1000 ms ticks, so the button label counts down about
                    // once a second for one minute.
                    timeCount = new TimeCount(60000, 1000);
                    timeCount.start();
                    break;
                case R.id.login_submit:
                    doSubmit();
                    break;
            }
        }
    };

    private void doSubmit() {
        String code = smsCode.getText().toString();
        final String password = forgetNewPassword.getText().toString();
        // An empty username also covers the case where get_code was never tapped with a valid
        // number.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(code)) {
            showToastMsg("用户名验证码不能为空");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            showToastMsg("密码不能为空");
            return;
        }
        // The dialog stays up across both asynchronous steps and is hidden at each end point: a
        // failed code check or the registration callback.
        showProgressDialog("正在注册", true);
        smsCenter.checkSMSCode(username, code, new SMSCenter.CheckSMSCode() {
            @Override
            public void onResult(boolean isCheck) {
                if (isCheck) {
                    // Registration runs only after the code check passes, with null and
                    // "android_app" fixed as the third and fourth arguments.
                    UserImpl.getInstance().doRegister(username, password, null, "android_app", new BaseLoadCallback.ViewCallback<JSONObject>() {
                        @Override
                        public void onResult(JSONObject jsonObject, int errorCode, String errorMsg) {
                            hideProgressDialog();
                            // errorCode 0 closes the activity. Any other code shows errorMsg and
                            // keeps the form open for another try.
                            if (errorCode == 0) {
                                showToastMsg("注册成功");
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (smsCenter != null) {
            smsCenter.onDestroy();
            smsCenter = null;
        }
        if (timeCount != null) {
            // Cancelling stops onTick and onFinish from touching getCode after the activity is
            // gone.
            timeCount.cancel();
        }
    }

    /**
     * Resend countdown that drives getCode's label and whether it can be clicked.
     */
    private class TimeCount extends CountDownTimer {
        /**
         * @param millisInFuture    The number of millis in the future from the call
         * to {@link #start()} until the countdown is done and {@link #onFinish()}
         * is called.
         * @param countDownInterval The interval along the way to receive
         * {@link #onTick(long)} callbacks.
         */
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // At the end of the countdown the button can be clicked again and shows the resend
            // label without a count.
            getCode.setText("重新发送");
            getCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            getCode.setClickable(false);
            // Integer division truncates, so 59400 ms remaining shows as 59.
            getCode.setText("重新发送(" + millisUntilFinished / 1000 + "秒)");
        }
    }
}
