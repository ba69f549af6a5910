/*
 * Splash screen that copies the bundled database from assets to the app's database path in a
 * background task, then opens MainActivity. A successful copy is padded so the splash stays at
 * least two seconds. If the copy fails, the product tracks are loaded through TrackImpl and
 * startup continues to the main screen whatever that load reports. toMain passes on any extras the
 * splash was launched with.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Config;
import com.velvabex.sleeppillow.MyApp;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.presenter.BackgroudRunner;
import com.velvabex.sleeppillow.presenter.BackgroundTask;
import com.velvabex.sleeppillow.utils.CommonUtils;

import java.util.List;

public class WelcomeActivity extends BaseActivity {

    private static final String TAG = "WelcomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new BackgroudRunner<>(new BackgroundTask<Boolean>() {
            @Override
            public Boolean call() {
                // Timing starts before the copy, so the copy time counts toward the two-second
                // minimum.
                long startTime = System.currentTimeMillis();
                String filePath = MyApp.getInstance().getDatabasePath(Config.DbConfig.DB_NAME).getPath();
                boolean isCopy = CommonUtils.copyAssetsFile(Config.DbConfig.DB_NAME, filePath);
                if (isCopy) {
                    // Example: a copy that took 600 ms leaves a 1400 ms sleep, while a copy of
                    // 2000 ms or more gives a value of zero or less and no wait.
                    long sleepTime = 2000L - (System.currentTimeMillis() - startTime);
                    /*保证启动界面至少2秒*/
                    if (sleepTime > 0) {
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            // An interrupt only shortens the wait; true is still returned.
                            e.printStackTrace();
                        }
                    }
                    return true;
                }
                return false;

            }

            @Override
            public void onResult(Boolean isCopy) {
                if (isCopy) {
                    toMain();
                } else {

                    // The callback ignores tracks and errorCode and always goes on, so a failed
                    // load does not hold up startup.
                    TrackImpl.getInstance().loadProduct(new BaseLoadCallback.ViewCallback<List<Track>>() {
                        @Override
                        public void onResult(List<Track> tracks, int errorCode, String errorMag) {
                            toMain();
                        }
                    });
                }

            }
        });
    }

    private void toMain() {
        Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
        // Extras present when the app is started from outside with a command are passed on so
        // MainActivity receives them.
        if (getIntent().getExtras() != null) {
            XLog.d(TAG, "=== 外部启动  带命令 ===");
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back from the main screen does not
        // return to it.
        finish();
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_welcome;
    }
}
