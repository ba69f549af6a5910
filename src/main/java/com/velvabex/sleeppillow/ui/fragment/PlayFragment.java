/*
 * Shows the purchased tracks in a list next to a morning reminder switch with hour and minute
 * pickers. Tracks are loaded through a BackgroudRunner running a BackgroundTask. The result fills
 * a DownloadAdapter that is created once in onCreate, and the tracks are loaded again when an
 * EventBus event with code 2 arrives. Player callbacks arrive through
 * PlayerService.PlayerInterface only between onStart and onStop. Those callbacks and code 17
 * events update per-track play state and progress in the adapter.
 */
package com.velvabex.sleeppillow.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.presenter.BackgroudRunner;
import com.velvabex.sleeppillow.presenter.BackgroundTask;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.service.player.PlayerService;
import com.velvabex.sleeppillow.ui.activity.SettingAlarmActivity;
import com.velvabex.sleeppillow.ui.adapter.DownloadAdapter;
import com.velvabex.sleeppillow.utils.CommonUtils;
import com.velvabex.sleeppillow.utils.ReminderUtils;
import com.velvabex.sleeppillow.utils.SpUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;
import com.velvabex.sleeppillow.widget.TimePicker;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PlayFragment extends Fragment implements PlayerService.PlayerInterface {
    private static final String TAG = "PlayFragment";

    private RecyclerView recyclerView;
    private TimePicker hourPicker;
    private TimePicker minutePicker;
    private CheckBox timerBox;

    private DownloadAdapter mAdapter;

    /**
     * Shared by onCreate and the code 2 event handler, so every load runs the same query and ends
     * in the same onResult.
     */
    BackgroundTask<List<Track>> loadPurchaseTrack = new BackgroundTask<List<Track>>() {
        @Override
        public List<Track> call() {
            return TrackImpl.getInstance().loadPurchaseTrack();
        }

        @Override
        public void onResult(List<Track> result) {
            // When CommonUtils.isListEmpty reports the result empty, the adapter keeps whatever
            // data it already had and only a log line is written.
            if (!CommonUtils.isListEmpty(result)) {
                mAdapter.setDatas(result);
                // Before onCreateView the list view is still null; the data already sits in the
                // adapter and shows once onCreateView attaches it.
                if (recyclerView != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                XLog.d(TAG, "=== 加载购买曲目失败, 数据为空 ===");
            }
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is made once per fragment instance, so data loaded earlier survives the view
        // being rebuilt.
        if (mAdapter == null) {
            mAdapter = new DownloadAdapter();
        }
        // The runner is not kept; the tracks come back through loadPurchaseTrack.onResult.
        new BackgroudRunner<>(loadPurchaseTrack);

        // Registered for the fragment's whole life, paired with unregister in onDestroy.
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_play, container, false);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        hourPicker = view.findViewById(R.id.time_hour);
        minutePicker = view.findViewById(R.id.time_minute);
        timerBox = view.findViewById(R.id.timer);

        // The saved state is set before the change listener is attached, so restoring it neither
        // re-arms the reminder nor opens SettingAlarmActivity.
        timerBox.setChecked(SpUtil.getInstance().getBooleanValue(Constant.SP_KEY_MORNING_NOTIFY, false));
        // timer_off shows while checked and timer_on while unchecked, the same mapping the
        // listener applies.
        timerBox.setText(timerBox.isChecked() ? R.string.timer_off : R.string.timer_on);

        timerBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    timerBox.setText(R.string.timer_off);

                    // 22:30 is used when the hour cannot be parsed; if only the minute fails, the
                    // parsed hour is kept, e.g. hour "7" and a bad minute give 7:30.
                    int hour = 22, minute = 30;
                    try {
                        hour = Integer.valueOf(hourPicker.getSelected());
                        minute = Integer.valueOf(minutePicker.getSelected());
                    } catch (Exception e) {
                        XLog.e(TAG, "=== 获取时间出错 ====", e);
                    }
                    // The request code is MORNING_NOTIFY here and SLEEP_NOTIFY in UserFragment.
                    ReminderUtils.setBuzzer(true, hour, minute, ReminderUtils.MORNING_NOTIFY);
                    startActivity(new Intent(getActivity(), SettingAlarmActivity.class));
                } else {
                    timerBox.setText(R.string.timer_on);
                    // Turning off uses the same MORNING_NOTIFY code as arming, with hour and
                    // minute 0.
                    ReminderUtils.setBuzzer(false, 0, 0, ReminderUtils.MORNING_NOTIFY);
                }
                // Saved in both branches so the next onCreateView restores the box to this state.
                SpUtil.getInstance().saveBoolenTosp(Constant.SP_KEY_MORNING_NOTIFY, isChecked);
            }
        });

        // The pickers start from the keys hour2 and minute2, or 6:30 when absent; this is separate
        // from the 22:30 parse fallback.
        hourPicker.setSelected(SpUtil.getInstance().getIntValue("hour2", 6));
        minutePicker.setSelected(SpUtil.getInstance().getIntValue("minute2", 30));

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only a started fragment receives player callbacks; onStop clears the interface again.
        PlayerCenter.getInstance().setPlayerInterface(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PlayerCenter.getInstance().setPlayerInterface(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefreshProgress(BaseEvent baseEvent) {
        // Code 17 carries a track id String in data and refreshes that track's progress; code 2
        // reloads the purchased tracks.
        if (baseEvent.code == 17) {
            if (mAdapter != null) {
                mAdapter.onRefreshProgressByTrackId((String) baseEvent.data);
            }
        } else if (baseEvent.code == 2) {
            new BackgroudRunner<>(loadPurchaseTrack);
        }
    }

    @Override
    public void onDecodeProgress(int position, int duration) {

    }

    @Override
    public void onError() {
        XLog.e(TAG, "=== 播放曲目失败 ===");
        // Only this no-argument onError tells the user; the two-argument variant below does
        // nothing.
        Toast.makeText(getActivity(), "播放曲目失败", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlayStarted() {
        // new Handler() uses the looper of the calling thread, so the adapter update is queued and
        // runs after this callback returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mAdapter.onRefreshPlayState(PlayerCenter.getInstance().getPlayTrackId(), false);
            }
        });
    }

    @Override
    public void onPaused() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Same as onPlayStarted except that it passes true as the flag.
                mAdapter.onRefreshPlayState(PlayerCenter.getInstance().getPlayTrackId(), true);
            }
        });
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onError(int what, int extra) {

    }

    @Override
    public void onCompletion() {

    }

}
