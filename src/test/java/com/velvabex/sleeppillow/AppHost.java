package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvabex.sleeppillow.db.DaoManager;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.User;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.UserImpl;
import com.velvabex.sleeppillow.service.download.DownLoadService;
import com.velvabex.sleeppillow.service.player.PlayerService;
import com.velvabex.sleeppillow.utils.SpUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import stub.backend.BackendServer;

/**
 * What the device gives the app under Robolectric: the stub backend on 127.0.0.1 named by the
 * root_url setting, the app's services created when it binds them, a media player that plays any
 * source, and a fresh start for the app's singletons in each test.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public abstract class AppHost {

    public static BackendServer server;
    public static PlayerService playerService;
    public static DownLoadService downLoadService;

    @Before
    public void start() throws Exception {
        if (server == null) {
            server = BackendServer.start(0, new File("stubs/backend"), new File("src/main/assets/icon.apk"));
        }
        SpUtil.getInstance().saveStringToSp(Constant.SP_KEY_ROOT_URL, server.rootUrl());
        File storage = Environment.getExternalStorageDirectory();
        storage.mkdirs();
        Config.DownloadConfig.setDownLoadRootPath(storage.getPath());
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        playerService = bind(PlayerService.class);
        downLoadService = bind(DownLoadService.class);
    }

    private static <T extends Service> T bind(Class<T> type) {
        T service = Robolectric.setupService(type);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type),
                new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /**
     * Clears what the app keeps in static fields, so the next test starts like a new process.
     */
    @After
    public void reset() throws Exception {
        // background tasks the test started end before the app they use is taken down
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> tasks.getActiveCount() == 0);
        if (getStatic(DaoManager.class, "mInstance") != null) {
            DaoManager.getInstance().getDbManager().close();
        }
        // xUtils keeps the first application it is given; the next test's MyApp hands it its own
        setStatic(Class.forName("org.xutils.x$Ext"), "app", null);
        for (String name : new String[]{"db.DaoManager", "model.impl.TrackImpl", "model.impl.UserImpl",
                "model.impl.DownloadImpl", "service.player.PlayerCenter", "service.download.DownLoadCenter"}) {
            setStatic(Class.forName("com.velvabex.sleeppillow." + name), "mInstance", null);
        }
        MyApp.activitys = null;
        setStatic(EventBus.class, "defaultInstance", null);
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper until the condition holds, while background threads and the backend
     * do their part.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in 10 s");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Opens the activity that the given one started last, as the system would.
     */
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (T) Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * The manifest's launcher activity, on to the screen it opens when it is done.
     */
    public static <T extends Activity> T launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity welcome = Robolectric.buildActivity(type, launcher).setup().get();
        waitFor(welcome::isFinishing);
        return next(welcome);
    }

    /**
     * The view of MainActivity's page that shows the given fragment.
     */
    public static View page(FragmentActivity main, Class<? extends Fragment> type) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Delivers a broadcast PendingIntent to the manifest receiver that it names, as the system does.
     */
    public static void deliver(PendingIntent pendingIntent) throws Exception {
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(intent.getComponent().getClassName())
                .getDeclaredConstructor().newInstance();
        receiver.onReceive(RuntimeEnvironment.getApplication(), intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The answer the app's callback got: result, error code and message.
     */
    public static class Answer<T> {
        public T result;
        public int errorCode = -1;
        public String errorMsg;
    }

    /**
     * Makes an app request and waits for the answer to reach its callback.
     */
    public static <T> Answer<T> call(Consumer<BaseLoadCallback.ViewCallback<T>> request) throws Exception {
        Answer<T> answer = new Answer<>();
        request.accept((result, errorCode, errorMsg) -> {
            answer.result = result;
            answer.errorCode = errorCode;
            answer.errorMsg = errorMsg;
        });
        waitFor(() -> answer.errorCode != -1);
        return answer;
    }

    private static int users;

    /**
     * A phone number not yet registered on the backend.
     */
    public static String newPhone() {
        return String.format("139%08d", System.currentTimeMillis() % 10000000 * 10 + users++ % 10);
    }

    /**
     * Registers the account on the backend and logs the app into it.
     */
    public static void loginAs(String phone, String password) throws Exception {
        assertEquals(0, AppHost.<JSONObject>call(cb -> UserImpl.getInstance().doRegister(phone, password, null, "android_app", cb)).errorCode);
        assertEquals(0, AppHost.<User>call(cb -> UserImpl.getInstance().doLogin(phone, password, "android_app", cb)).errorCode);
    }

    /**
     * The list row that shows the named track, or null.
     */
    public static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.track_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * A download record of track 12 from the backend, in the given state.
     */
    public static DownLoadInfo rainDownload(int state) {
        DownLoadInfo info = new DownLoadInfo();
        info.set_id("12");
        info.setTrackId("12");
        info.setUrl(server.rootUrl() + "tracks/12");
        info.createFilePathFormId();
        info.setState(state);
        return info;
    }
}
