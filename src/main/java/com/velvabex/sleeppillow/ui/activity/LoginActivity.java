/*
 * Login screen that reads the username and password fields and rejects empty input. Otherwise it
 * calls UserImpl.doLogin with the platform "android_app" behind a cancelable progress dialog. On
 * success the screen closes itself; on failure it shows the returned message. The other two
 * buttons open the register and forgot-password screens.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.UserImpl;

public class LoginActivity extends BaseActivity {
    private EditText usernameEt, passwordEt;

    @Override
    protected int getContentView() {
        return R.layout.activity_login;
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        usernameEt = findView(R.id.login_username);
        passwordEt = findView(R.id.login_password);
        findViewById(R.id.login_submit).setOnClickListener(listener);
        findViewById(R.id.login_register).setOnClickListener(listener);
        findViewById(R.id.login_forget).setOnClickListener(listener);
    }

    /**
     * One listener serves all three buttons and dispatches by view id. As a field initializer it
     * runs at construction, before onCreate, so it exists when initViewAndListener attaches it.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_submit:
                    doLogin();
                    break;
                case R.id.login_register:
                    startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
                    break;
                case R.id.login_forget:
                    startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
                    break;
            }
        }
    };

    private void doLogin() {
        String username = usernameEt.getText().toString();
        String password = passwordEt.getText().toString();
        // Only emptiness is checked, so whitespace-only input is still sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            showToastMsg("用户名密码不能为空");
            return;
        }
        showProgressDialog(getString(R.string.loading), true);
        UserImpl.getInstance().doLogin(username, password, "android_app", new BaseLoadCallback.ViewCallback<User>() {
            @Override
            public void onResult(User result, int errorCode, String errorMsg) {
                hideProgressDialog();
                // errorCode 0 means success; any other value keeps the screen open and shows
                // errorMsg.
                if (errorCode == 0) {
                    finish();
                } else {
                    showToastMsg(errorMsg);
                }
            }
        });
    }
}
