/*
 * Play-tab tests on the rain track, id 12. A tap on its state button downloads the track and a
 * second tap plays it. The progress ring follows the stored breakpoint, and taps stop or restart
 * the download. Each test starts from a launched MainActivity whose play list shows its three
 * rows.
 */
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

import com.velvabex.sleeppillow.widget.BaseEvent;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

import org.junit.Before;
import org.junit.Test;

public class PlayTabTest extends AppHost {
    private MainActivity main;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        main = launch();
        list = page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 3);
    }

    /**
     * Finds a row of the play list by its shown track name, using the host's lookup.
     */
    private View row(String name) {
        return row(list, name);
    }

    @Test
    public void tapDownloadsThenPlaysTheEncryptedFile() throws Exception {
        row("雨夜").findViewById(R.id.download_state_layout).performClick();
        waitFor(() -> TrackImpl.getInstance().getDownloadDao().queryById("12") != null
                && TrackImpl.getInstance().getDownloadDao().queryById("12").getState() == 5);
        DownLoadInfo info = TrackImpl.getInstance().getDownloadDao().queryById("12");
        // The backend wraps the audio in a 100-byte header and an 8-byte trailer. A file longer
        // than 108 bytes therefore holds audio beyond that framing.
        assertTrue(new File(info.getFilePath()).length() > 108);

        row("雨夜").findViewById(R.id.download_state_layout).performClick();
        waitFor(() -> PlayerCenter.getInstance().isPlay());
        assertEquals("12", PlayerCenter.getInstance().getPlayTrackId());
    }

    @Test
    public void ringFollowsProgressAndTapStopsOrRestarts() throws Exception {
        DownLoadInfo info = rainDownload(2);
        // A size of 1000 with a breakpoint of 400 should make the ring read 400 / 1000 = 40 once
        // the event for track 12 is posted.
        info.setFileSize(1000);
        info.setBreakPoint(400);
        TrackImpl.getInstance().getDownloadDao().replace(info);
        EventBus.getDefault().post(new BaseEvent(17, "12"));
        waitFor(() -> ((RoundProgressBar) row("雨夜").findViewById(R.id.download_progress)).getProgress() == 40);
        View button = row("雨夜").findViewById(R.id.download_state_layout);

        // The first tap is checked at once for state 4. The second is only waited for, because the
        // restarted download finishes later.
        button.performClick();
        assertEquals(4, TrackImpl.getInstance().getDownloadDao().queryById("12").getState());
        button.performClick();
        waitFor(() -> TrackImpl.getInstance().getDownloadDao().queryById("12").getState() == 5);
    }
}
