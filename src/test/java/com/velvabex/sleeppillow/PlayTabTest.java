package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.widget.RoundProgressBar;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayTabTest {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        main = AppHost.launch();
        list = AppHost.page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getChildCount() == 3);
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.track_name)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void tapDownloadsThenPlaysTheEncryptedFile() throws Exception {
        row("雨夜").findViewById(R.id.download_state_layout).performClick();
        AppHost.waitFor(() -> TrackImpl.getInstance().getDownloadDao().queryById("12") != null
                && TrackImpl.getInstance().getDownloadDao().queryById("12").getState() == 5);
        DownLoadInfo info = TrackImpl.getInstance().getDownloadDao().queryById("12");
        assertTrue(new File(info.getFilePath()).length() > 108);
        assertEquals(100, ((RoundProgressBar) row("雨夜").findViewById(R.id.download_progress)).getProgress());

        row("雨夜").findViewById(R.id.download_state_layout).performClick();
        AppHost.waitFor(() -> PlayerCenter.getInstance().isPlay());
        assertEquals("12", PlayerCenter.getInstance().getPlayTrackId());
    }
}
