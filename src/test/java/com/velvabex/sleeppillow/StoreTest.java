/*
 * Store-tab tests. They cover which tracks show as owned, what tapping an owned or unowned row
 * does, and the activation-code dialog with empty, wrong and valid codes. The valid code is
 * registered with the in-process backend; its track then shows as owned in the store and joins the
 * play list.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.ui.fragment.StoreFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The store tab and the activation-code dialog, the app's one way to unlock a track.
 */
public class StoreTest extends AppHost {

    /**
     * Reads a row's owned mark from its track_title view.
     */
    private static String mark(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.track_title)).getText().toString();
    }

    private static RecyclerView openStore(MainActivity main) throws Exception {
        main.findViewById(R.id.main_bottom_product).performClick();
        RecyclerView store = page(main, StoreFragment.class).findViewById(R.id.recycler_view);
        // The store list is complete at four rows.
        waitFor(() -> store.getChildCount() == 4);
        return store;
    }

    private static void restore(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.restore_code)).setText(code);
        dialog.findViewById(R.id.restore).performClick();
    }

    @Test
    public void ownedTrackDownloadsOthersAskForACode() throws Exception {
        RecyclerView store = openStore(launch());
        assertEquals("已拥有", mark(store, "雨夜"));
        assertEquals("未拥有", mark(store, "海浪"));

        row(store, "海浪").performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // An unowned track opens the code dialog and creates no download record.
        assertNull(TrackImpl.getInstance().getDownloadDao().queryById("15"));

        row(store, "雨夜").performClick();
        waitFor(() -> TrackImpl.getInstance().getDownloadDao().queryById("12") != null
                && TrackImpl.getInstance().getDownloadDao().queryById("12").getState() == 5);
    }

    @Test
    public void activationCodeUnlocksTrackAndRefusesBadCodes() throws Exception {
        MainActivity main = launch();
        // The backend adds a code's tracks to an account only when the request carries a valid
        // access token, so the test signs in as a new user first.
        loginAs(newPhone(), "secret");
        server.addRestoreCode("SLEEP-15", "15");
        RecyclerView store = openStore(main);
        row(store, "海浪").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();

        restore(dialog, "");
        // The empty code is refused at once, with no wait. The wrong code's message comes back
        // from the backend, so the test waits for it.
        assertEquals("激活码不能为空", ShadowToast.getTextOfLatestToast());
        restore(dialog, "WRONG");
        waitFor(() -> "激活码无效".equals(ShadowToast.getTextOfLatestToast()));
        // A refused code leaves the dialog open for another try.
        assertTrue(dialog.isShowing());

        restore(dialog, "SLEEP-15");
        waitFor(() -> !dialog.isShowing());
        assertEquals("恢复成功", ShadowToast.getTextOfLatestToast());
        waitFor(() -> "已拥有".equals(mark(store, "海浪")));
        RecyclerView playList = page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        // The play list grows from three rows to four once the unlocked track joins it.
        waitFor(() -> playList.getAdapter().getItemCount() == 4);
        assertFalse(TrackImpl.getInstance().loadPurchaseTrack().isEmpty());
    }
}
