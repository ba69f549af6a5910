/*
 * Shows the account screen: a user label, a sleep reminder switch, and entries that open password,
 * download, login and restore screens or dial a number. A single click listener dispatches on the
 * view id for every entry. The user label and the visibility of the password and logout entries
 * come from the stored logged-in User. That record is read when the view is built and again on
 * EventBus events with code 1. Third-party accounts are told apart by a platform name inside the
 * username. Logout runs through UserImpl behind a progress dialog that the callback dismisses.
 */
package com.velvabex.sleeppillow.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.UserImpl;
import com.velvabex.sleeppillow.ui.activity.ChangePasswordActivity;
import com.velvabex.sleeppillow.ui.activity.DownloadListActivity;
import com.velvabex.sleeppillow.ui.activity.LoginActivity;
import com.velvabex.sleeppillow.utils.DialogUtil;
import com.velvabex.sleeppillow.utils.ReminderUtils;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class UserFragment extends Fragment {

    private View changePassword;
    private CheckBox sleepNotifySwitch;
    private TextView usernameTv;
    private View logout;

    /**
     * Kept as a field so the logout callback can dismiss the dialog that doLogout showed.
     */
    Dialog dialog;

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.logout:
                    // Logout only acts for a logged-in user, although the button is also hidden
                    // while logged out.
                    if (UserImpl.getInstance().isLogin()) {
                        doLogout();
                    }
                    break;
                case R.id.username:
                    // Tapping the name opens login only when logged out; when logged in it does
                    // nothing.
                    if (!UserImpl.getInstance().isLogin()) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                    break;
                case R.id.change_password:
                    startActivity(new Intent(getActivity(), ChangePasswordActivity.class));
                    break;
                case R.id.restore_track:
                    DialogUtil.showRestoreDialog(getActivity());
                    break;
                case R.id.download_track:
                    startActivity(new Intent(getActivity(), DownloadListActivity.class));
                    break;
                case R.id.sleep_notify:
                    // Tapping the row flips the switch, which fires the switch's change listener
                    // and so sets or clears the reminder and saves the state.
                    sleepNotifySwitch.setChecked(!sleepNotifySwitch.isChecked());
                    break;
                case R.id.contact:
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
                    // rather than placing the call.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("tel:01234567890"))
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        changePassword = view.findViewById(R.id.change_password);
        sleepNotifySwitch = view.findViewById(R.id.sleep_notify_switch);
        usernameTv = view.findViewById(R.id.username);
        logout = view.findViewById(R.id.logout);

        changePassword.setOnClickListener(listener);
        view.findViewById(R.id.restore_track).setOnClickListener(listener);
        view.findViewById(R.id.download_track).setOnClickListener(listener);
        view.findViewById(R.id.sleep_notify).setOnClickListener(listener);
        view.findViewById(R.id.contact).setOnClickListener(listener);
        logout.setOnClickListener(listener);
        usernameTv.setOnClickListener(listener);

        // The saved state is set before the listener is attached, so restoring it does not call
        // setBuzzer again.
        sleepNotifySwitch.setChecked(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_SLEEP_NOTIFY, false));
        sleepNotifySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The sleep time comes from the keys hour1 and minute1, or 0:00 when never stored;
                // this fragment only reads them.
                int hour1 = SpUtil.getInstance().getIntValue("hour1", 0);
                int minute1 = SpUtil.getInstance().getIntValue("minute1", 0);
                // SLEEP_NOTIFY keeps this reminder apart from the morning one armed in
                // PlayFragment.
                ReminderUtils.setBuzzer(isChecked, hour1, minute1, ReminderUtils.SLEEP_NOTIFY);
                SpUtil.getInstance().saveBoolenTosp(Constant.SP_KEY_SLEEP_NOTIFY, isChecked);
            }
        });

        // A null event takes the refresh path, so the labels match the stored login before the
        // view is returned.
        onRefreshUserInfo(null);
        return view;
    }

    private void doLogout() {
        // Indeterminate and cancelable, so back dismisses it without stopping the logout call.
        dialog = ProgressDialog.show(getActivity(), null, "正在退出登录...", true,
                true);

        UserImpl.getInstance().doLogout(new BaseLoadCallback.ViewCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result, int errorCode, String errorMsg) {
                if (dialog != null) {
                    dialog.dismiss();
                }

                // Success shows only as an empty errorMsg, and nothing here refreshes the labels;
                // they change on a code 1 event or when the view is next built.
                if (!TextUtils.isEmpty(errorMsg)) {
                    Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshUserInfo(BaseEvent baseEvent) {
        // Null means the direct call from onCreateView, and every other event code is ignored.
        if (baseEvent == null || baseEvent.code == 1) {
            User user = UserImpl.getInstance().getUserDao().queryByLogin();
            // No stored login, or a record whose isLogin is false, shows the login prompt and
            // hides the password and logout entries.
            if (user == null || !user.isLogin) {
                usernameTv.setText(R.string.login_or_register);
                changePassword.setVisibility(View.GONE);
                logout.setVisibility(View.GONE);
            } else {
                String username = user.username;
                // A username containing QQ.NAME, SinaWeibo.NAME or Wechat.NAME counts as
                // third-party, e.g. one containing Wechat.NAME shows 第三方用户 and hides
                // change_password; any other shows 手机用户 with change_password visible.
                if (!username.contains(QQ.NAME) && !username.contains(SinaWeibo.NAME)
                        && !username.contains(Wechat.NAME)) {
                    usernameTv.setText("手机用户");

                    changePassword.setVisibility(View.VISIBLE);
                } else {
                    usernameTv.setText("第三方用户");

                    changePassword.setVisibility(View.GONE);
                }

                logout.setVisibility(View.VISIBLE);
            }
        }

    }

}
