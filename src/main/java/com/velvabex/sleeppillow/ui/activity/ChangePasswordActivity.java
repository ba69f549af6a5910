/*
 * Screen for changing an account password from a username and a new password. The layout is
 * inflated through getContentView, and initViewAndListener binds the two text fields and the
 * submit button. Submitting checks that both fields are non-empty, shows a progress dialog and
 * hands both values to UserImpl.doChangePassword. That call's callback closes the dialog and
 * either finishes the screen or shows the returned error text. initTitle sets up a toolbar whose
 * back arrow also finishes the screen.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.UserImpl;

import org.json.JSONObject;

public class ChangePasswordActivity extends BaseActivity {
    private EditText forgetUsername, forgetNewPassword;

    @Override
    protected int getContentView() {
        return R.layout.activity_change_password;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void initViewAndListener() {
        super.initViewAndListener();
        forgetUsername = findViewById(R.id.forget_username);
        forgetNewPassword = findViewById(R.id.forget_new_password);
        findViewById(R.id.login_submit).setOnClickListener(listener);
    }

    /**
     * Shared click handler; only the submit button is registered, so the switch has one case.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.login_submit:
                    doChangePassword();
                    break;
            }
        }
    };

    /**
     * No SMS check happens here: the username and new password go straight to the change call.
     */
    private void doChangePassword() {
        String username = forgetUsername.getText().toString();
        String newPassword = forgetNewPassword.getText().toString();
        // Both values are taken as typed, without trimming, so a field holding only spaces passes
        // this check.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(newPassword)) {
            showToastMsg("用户名密码不能为空");
            return;
        }
        // The dialog opened here stays up until the callback below hides it, on success and on
        // error alike.
        showProgressDialog(getString(R.string.loading), true);
        UserImpl.getInstance().doChangePassword(username, newPassword, new BaseLoadCallback.ViewCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, int errorCode, String errorMsg) {
                hideProgressDialog();
                // An errorCode of 0 means success; any other code shows errorMsg, which comes from
                // UserImpl.
                if (errorCode == 0) {
                    showToastMsg("修改成功!");
                    finish();
                } else {
                    showToastMsg(errorMsg);
                }
            }
        });
    }

    @Override
    protected void initTitle() {
        super.initTitle();
        Toolbar toolbar = findView(R.id.toolbar);
        toolbar.setTitle("");
        ((TextView) findViewById(R.id.toolbar_title_tv)).setText(R.string.change_password);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.icon_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
