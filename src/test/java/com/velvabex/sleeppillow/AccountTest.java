/*
 * Drives sign-in, registration, password reset and change, logout and token refresh through the
 * real activities and UserImpl, against the stub backend that AppHost starts before each test.
 * Each test takes an unused number from newPhone, so accounts created by one test never collide
 * with another's. The SMS-form tests rely on the backend writing each code it sends to the
 * "SmsGateway" log, from which smsCode reads it back. Several tests finish by signing in directly
 * through UserImpl and checking for error code 0, which these tests treat as success, to prove
 * what the UI changed on the server.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.velvabex.sleeppillow.model.entity.HttpParams;
import com.velvabex.sleeppillow.model.entity.Order;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.model.impl.UserImpl;
import com.velvabex.sleeppillow.service.LazyService;
import com.velvabex.sleeppillow.ui.activity.ChangePasswordActivity;
import com.velvabex.sleeppillow.ui.activity.LoginActivity;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.ui.fragment.UserFragment;
import com.velvabex.sleeppillow.utils.SpUtil;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Login, register, forgotten and changed password, logout and token refresh against the backend.
 */
public class AccountTest extends AppHost {

    /**
     * The cast fails with ClassCastException if the id names a view that is not an EditText.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static int login(String phone, String password) throws Exception {
        // AppHost.call blocks until doLogin's callback fires, and only the error code is kept, so
        // callers compare it with 0 for success or with anything else for refusal.
        return AppHost.<User>call(cb -> UserImpl.getInstance().doLogin(phone, password, "android_app", cb)).errorCode;
    }

    /**
     * The code the SMS service last sent to the phone (it writes it to the log).
     */
    private static String smsCode(String phone) {
        // Only the newest entry counts, so this must run after get_code has been clicked; with no
        // entry yet, logs.get throws IndexOutOfBoundsException.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SmsGateway");
        String message = logs.get(logs.size() - 1).msg;
        // Checking the phone in the prefix makes a code that was sent to another test's number
        // fail here instead of being typed in.
        assertTrue(message.startsWith("code for " + phone + ": "));
        // The code is the last space-separated word, so "code for 13900000001: 123456" yields
        // "123456".
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    /**
     * Fills the SMS form (register and forgotten password share it) and submits it.
     */
    private static void submitSmsForm(Activity form, String phone, String code, String password) {
        type(form, R.id.forget_username, phone);
        form.findViewById(R.id.get_code).performClick();
        // A non-null code is typed as given so a test can submit a wrong one; with null, the code
        // is read only after get_code was clicked.
        type(form, R.id.sms_code, code == null ? smsCode(phone) : code);
        type(form, R.id.forget_new_password, password);
        form.findViewById(R.id.login_submit).performClick();
    }

    @Test
    public void loginKeepsTokensShowsAccountAndLoadsOrders() throws Exception {
        MainActivity main = launch();
        String phone = newPhone();
        loginAs(phone, "secret");
        // Registers a restore code with the backend and redeems it, so the account owns an order
        // for track 15 on the server.
        server.addRestoreCode("LOGIN-15", "15");
        assertEquals(0, AppHost.<List<Order>>call(cb -> TrackImpl.getInstance().restore("LOGIN-15", cb)).errorCode);
        // Local orders and user info are wiped, so whatever appears after the UI login must come
        // back from the backend.
        TrackImpl.getInstance().getOrderDao().deleteAll();
        UserImpl.getInstance().clearUserInfo();

        main.findViewById(R.id.main_bottom_me).performClick();
        TextView username = page(main, UserFragment.class).findViewById(R.id.username);
        // While signed out, the username view shows the login_or_register text, and clicking it
        // opens LoginActivity.
        assertEquals(main.getString(R.string.login_or_register), username.getText().toString());
        username.performClick();
        LoginActivity login = next(main);
        type(login, R.id.login_username, phone);
        type(login, R.id.login_password, "secret");
        login.findViewById(R.id.login_submit).performClick();
        // A successful login closes LoginActivity, so its finishing is the signal to go on.
        waitFor(login::isFinishing);

        assertFalse(SpUtil.getInstance().getStringValue(Constant.SP_KEY_TOKEN, "").isEmpty());
        assertFalse(SpUtil.getInstance().getStringValue(Constant.SP_KEY_REFRESH_TOKEN, "").isEmpty());
        assertEquals(phone, UserImpl.getInstance().getLoginUserName());
        assertEquals("手机用户", username.getText().toString());
        // Robolectric only records a started service without running it, so the test builds
        // LazyService from the recorded intent and calls onStartCommand itself.
        Intent lazy = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(LazyService.class, lazy).create().startCommand(0, 1);
        // the service's worker thread is done once its orders are stored
        waitFor(() -> TrackImpl.getInstance().isPurchase("15"));
        RecyclerView playList = page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        waitFor(() -> playList.getAdapter().getItemCount() == 4);
    }

    @Test
    public void loginRefusesEmptyFieldsAndWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_submit).performClick();
        // The empty-fields toast is checked without waiting, because it is shown before any
        // request is made.
        assertEquals("用户名密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.login_username, newPhone());
        type(login, R.id.login_password, "nope");
        login.findViewById(R.id.login_submit).performClick();
        // The wrong-password toast arrives only after the backend answers, hence waitFor; the
        // number from newPhone was never registered.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerChecksTheSmsCodeThenCreatesTheAccount() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_register).performClick();
        Activity register = next(login);
        String phone = newPhone();

        // A code the backend does not accept leaves the form open with a failure toast, so the
        // same form is filled again below.
        submitSmsForm(register, phone, "000000x", "secret");
        waitFor(() -> "获取验证码失败,请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
        // The second try uses the real code from the log; registration success closes the form.
        submitSmsForm(register, phone, null, "secret");
        waitFor(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // Signing in directly with the chosen password proves the account exists on the server.
        assertEquals(0, login(phone, "secret"));
    }

    @Test
    public void forgottenPasswordIsResetAfterTheSmsCode() throws Exception {
        String phone = newPhone();
        // Registering with "old" first gives the reset a known password to replace.
        loginAs(phone, "old");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forget).performClick();
        Activity forget = next(login);
        submitSmsForm(forget, phone, null, "new");
        waitFor(forget::isFinishing);
        assertEquals("重置成功", ShadowToast.getTextOfLatestToast());
        // After the reset the old password must be refused and the new one accepted.
        assertNotEquals(0, login(phone, "old"));
        assertEquals(0, login(phone, "new"));
    }

    @Test
    public void changePasswordFromMeTab() throws Exception {
        MainActivity main = launch();
        String phone = newPhone();
        loginAs(phone, "old");
        main.findViewById(R.id.main_bottom_me).performClick();
        page(main, UserFragment.class).findViewById(R.id.change_password).performClick();
        ChangePasswordActivity change = next(main);
        // This form is filled with only the phone and the new password; no SMS code is typed.
        type(change, R.id.forget_username, phone);
        type(change, R.id.forget_new_password, "new");
        change.findViewById(R.id.login_submit).performClick();
        waitFor(change::isFinishing);
        assertEquals(0, login(phone, "new"));
    }

    @Test
    public void logoutTellsServerAndShowsLoginAgain() throws Exception {
        MainActivity main = launch();
        loginAs(newPhone(), "secret");
        main.findViewById(R.id.main_bottom_me).performClick();
        TextView username = page(main, UserFragment.class).findViewById(R.id.username);
        // Waiting for the logged-in name first makes sure the page shows the signed-in state
        // before logout is clicked.
        waitFor(() -> "手机用户".equals(username.getText().toString()));
        page(main, UserFragment.class).findViewById(R.id.logout).performClick();
        waitFor(() -> !UserImpl.getInstance().isLogin());
        assertEquals(main.getString(R.string.login_or_register), username.getText().toString());
        // With the stored refresh token blanked, a refresh must fail.
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_REFRESH_TOKEN, "");
        assertNotEquals(0, AppHost.<User>call(cb -> UserImpl.getInstance().refreshToken(cb)).errorCode);
    }

    @Test
    public void unauthorizedCallRefreshesTokenOrOpensLogin() throws Exception {
        loginAs(newPhone(), "secret");
        // A stale access token with a still-valid refresh token: the first loadOrders is answered
        // as unauthorized, the app refreshes, and its own answer is ignored.
        HttpParams.getInstance().setToken("stale");
        AppHost.<List<Order>>call(cb -> UserImpl.getInstance().loadOrders(cb));
        String refreshed = SpUtil.getInstance().getStringValue(Constant.SP_KEY_TOKEN, "");
        // The refresh must have stored a new access token, which the next call then uses
        // successfully.
        assertNotEquals("stale", refreshed);
        assertEquals(0, AppHost.<List<Order>>call(cb -> UserImpl.getInstance().loadOrders(cb)).errorCode);

        HttpParams.getInstance().setToken("stale");
        // With a refresh token the backend does not know, the refresh fails; the callback gets the
        // timeout message and the app starts LoginActivity.
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_REFRESH_TOKEN, "unknown");
        assertEquals("登录超时,请重新登录", AppHost.<List<Order>>call(cb -> UserImpl.getInstance().loadOrders(cb)).errorMsg);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
    }
}
