/*
 * Exercises the download stack: DownLoadManager adds jobs, the bound DownLoadService reacts to
 * storage and network broadcasts, DownLoadCenter stops and resumes everything, and the
 * downloaded-track list deletes what the user checks. Each test reads progress from the download
 * DAO, where state returns the record's state or -1 when no record exists, and the tests treat
 * state 5 as finished. held puts a track-12 record into the DAO and has the service load it, so a
 * test can start from any state. broadcast sends a system broadcast and idles the main looper so
 * the receivers run before the assertions.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.service.download.DownLoadCenter;
import com.velvabex.sleeppillow.service.download.DownLoadManager;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.UserFragment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The download service's rules and the downloaded-track list.
 */
public class DownloadTest extends AppHost {

    /**
     * -1 marks "no record" and is never a stored state, so tests can assert that a record was
     * removed.
     */
    private static int state(String trackId) {
        DownLoadInfo info = TrackImpl.getInstance().getDownloadDao().queryById(trackId);
        return info == null ? -1 : info.getState();
    }

    private static void download(String trackId) throws Exception {
        // The track comes from the local track table, so it must exist there.
        DownLoadManager.AddDownLoad(false, TrackImpl.getInstance().getTrackDao().queryById(trackId));
        // waitFor gives up after AppHost's 10 seconds if state 5 is never reached.
        waitFor(() -> state(trackId) == 5);
    }

    /**
     * A download of track 12 that the service holds in the given state.
     */
    private static void held(int state) {
        // replace overwrites any earlier row for id 12, so calling held twice in one test leaves
        // only the newest state.
        TrackImpl.getInstance().getDownloadDao().replace(rainDownload(state));
        downLoadService.getDownLoadInfo("12");
    }

    /**
     * sendBroadcast only queues the delivery; idling the main looper runs the receivers before the
     * caller asserts.
     */
    private static void broadcast(String action, Uri data) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action, data));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadedListShowsSizesAndDeletesAllButTheBundledTrack() throws Exception {
        MainActivity main = launch();
        download("12");
        main.findViewById(R.id.main_bottom_me).performClick();
        page(main, UserFragment.class).findViewById(R.id.download_track).performClick();
        Activity list = next(main);
        RecyclerView tracks = list.findViewById(R.id.recycler_view);
        // The list shows three rows once track 12 has been downloaded.
        waitFor(() -> tracks.getChildCount() == 3);
        DownLoadInfo rain = TrackImpl.getInstance().getDownloadDao().queryById("12");
        // The size column must match the display size the download record computes.
        assertEquals(rain.getDisplayFileSize(), ((TextView) row(tracks, "雨夜").findViewById(R.id.track_size)).getText().toString());

        // The first toolbar click enters selection mode and shows the checkboxes; the second
        // deletes the checked rows.
        list.findViewById(R.id.toolbar_more_tv).performClick();
        waitFor(() -> row(tracks, "雨夜").findViewById(R.id.checkbox).isShown());
        row(tracks, "雨夜").findViewById(R.id.checkbox).performClick();
        row(tracks, "快速深度入睡").findViewById(R.id.checkbox).performClick();
        list.findViewById(R.id.toolbar_more_tv).performClick();
        waitFor(() -> tracks.getChildCount() == 2);
        assertNull(row(tracks, "雨夜"));
        // Deleting removes the downloaded file as well as the row.
        assertFalse(new File(rain.getFilePath()).exists());
        // The bundled track was checked too but keeps its record in state 5.
        assertEquals(5, state("4"));
    }

    @Test
    public void deletingOnlyTheBundledTrackKeepsIt() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.main_bottom_me).performClick();
        page(main, UserFragment.class).findViewById(R.id.download_track).performClick();
        Activity list = next(main);
        RecyclerView tracks = list.findViewById(R.id.recycler_view);
        waitFor(() -> tracks.getChildCount() == 2);
        list.findViewById(R.id.toolbar_more_tv).performClick();
        waitFor(() -> row(tracks, "快速深度入睡").findViewById(R.id.checkbox).isShown());
        row(tracks, "快速深度入睡").findViewById(R.id.checkbox).performClick();
        list.findViewById(R.id.toolbar_more_tv).performClick();
        // With only the bundled track checked, a dialog appears and closes; the wait ends once it
        // is no longer showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(2, tracks.getChildCount());
        assertEquals(5, state("4"));
    }

    @Test
    public void checkedRowKeepsItsTrackWhenRowsAreReused() throws Exception {
        MainActivity main = launch();
        // Forty extra tracks, 100 to 139, each with a finished download, make the list long enough
        // that rows must be recycled.
        for (int i = 100; i < 140; i++) {
            Track track = new Track();
            track.id = String.valueOf(i);
            track.name = "曲目" + i;
            track.isFree = true;
            TrackImpl.getInstance().getTrackDao().insert(track);
            DownLoadInfo info = new DownLoadInfo();
            info.set_id(track.id);
            info.setTrackId(track.id);
            info.createFilePathFormId();
            info.setStateSuccess();
            TrackImpl.getInstance().getDownloadDao().replace(info);
        }
        main.findViewById(R.id.main_bottom_me).performClick();
        page(main, UserFragment.class).findViewById(R.id.download_track).performClick();
        Activity list = next(main);
        RecyclerView tracks = list.findViewById(R.id.recycler_view);
        // 40 new items plus the two already listed give 42.
        waitFor(() -> tracks.getAdapter().getItemCount() == 42);
        list.findViewById(R.id.toolbar_more_tv).performClick();
        waitFor(() -> row(tracks, "曲目100").findViewById(R.id.checkbox).isShown());
        row(tracks, "曲目100").findViewById(R.id.checkbox).performClick();
        // Scrolling to the end and back recycles the row views, so the check must stay with track
        // 100 and not with a reused view.
        tracks.scrollBy(0, 100000);
        tracks.scrollBy(0, -100000);
        list.findViewById(R.id.toolbar_more_tv).performClick();
        waitFor(() -> tracks.getAdapter().getItemCount() == 41);
        assertEquals(-1, state("100"));
        // Exactly one record was deleted, leaving 41 of the 42.
        assertEquals(41, TrackImpl.getInstance().getDownloadDao().queryList().size());
    }

    @Test
    public void lowSpaceAsksThenDownloadsAnyway() throws Exception {
        launch();
        // The root path points at a directory that was never created, which the test expects to
        // bring up the low-space question.
        Config.DownloadConfig.setDownLoadRootPath(new File(Environment.getExternalStorageDirectory(), "unmounted").getPath());
        DownLoadManager.AddDownLoad(false, TrackImpl.getInstance().getTrackDao().queryById("12"));
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // No record exists while the dialog waits for an answer.
        assertEquals(-1, state("12"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> state("12") == 5);
    }

    @Test
    public void storageLostPausesAllAndMediaScanRestarts() throws Exception {
        held(2);
        Uri storage = Uri.fromFile(Environment.getExternalStorageDirectory());
        // Losing the storage moves the running download from state 2 to 4 and shows the
        // sd_card_error toast.
        broadcast(Intent.ACTION_MEDIA_UNMOUNTED, storage);
        assertEquals(4, state("12"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.sd_card_error), ShadowToast.getTextOfLatestToast());

        held(4);
        // A finished media scan restarts a download held in state 4, and it then completes.
        broadcast(Intent.ACTION_MEDIA_SCANNER_FINISHED, storage);
        waitFor(() -> state("12") == 5);
    }

    @Test
    public void mobileDataStopsDownloadsWhenWifiOnly() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi disconnected and mobile data connected is the network the service should refuse to
        // download on.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        held(1);
        // Connectivity broadcasts carry no data Uri.
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION, null);
        assertEquals(4, state("12"));
    }

    @Test
    public void stopAllAndResumeAll() throws Exception {
        DownLoadCenter.getInstance().bindService();
        // The binding completes on the main looper, so the looper is idled before using
        // DownLoadCenter.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        held(0);
        DownLoadCenter.getInstance().stopAll();
        assertEquals(4, state("12"));
        // After stopAll, the center reports no downloads at all, not an empty list.
        assertTrue(DownLoadCenter.getInstance().getDownLoadInfoAll() == null);

        held(3);
        // resumeAll picks up the record held in state 3 and carries it to 5.
        DownLoadCenter.getInstance().resumeAll();
        waitFor(() -> state("12") == 5);
    }
}
