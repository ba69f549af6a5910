/*
 * Robolectric tests of the main screen. Each test launches MainActivity through the shared host
 * and checks one behaviour: how the bottom tab marks follow the view pager, the double back press
 * that exits, or the contact entry that opens the dialler with a tel: link. The play tab's list
 * fills after launch, so the tests wait for the row count before they read any row.
 */
package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.ui.fragment.UserFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppHost {

    @Test
    public void launcherOpensPlayTabWithBundledTracks() throws Exception {
        MainActivity main = launch();
        assertTrue(main.findViewById(R.id.main_bottom_play).isSelected());
        RecyclerView list = page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        // The three rows are the bundled tracks. Once they are there, the first row's name is read
        // from its track_name view.
        waitFor(() -> list.getChildCount() == 3);
        assertEquals("深度睡眠", ((TextView) list.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
        // the bundled catalogue is where the app's database opens, with its downloaded tracks
        assertEquals(Constant.DOWN_LOAD_STATE_SUCCESS, TrackImpl.getInstance().getDownloadDao().queryById("4").getState());
    }

    @Test
    public void tabsAndSwipeSwitchPagesAndMarks() throws Exception {
        MainActivity main = launch();
        ViewPager pager = main.findViewById(R.id.main_viewpager);
        // Tab clicks and pager swipes both move the marks. The me tab maps to page 2, and page 1
        // marks the product tab; each move clears the previous mark.
        main.findViewById(R.id.main_bottom_me).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.main_bottom_me).isSelected());
        assertFalse(main.findViewById(R.id.main_bottom_play).isSelected());
        pager.setCurrentItem(1);
        assertTrue(main.findViewById(R.id.main_bottom_product).isSelected());
        assertFalse(main.findViewById(R.id.main_bottom_me).isSelected());
    }

    @Test
    public void backOnceHintsTwiceExits() throws Exception {
        MainActivity main = launch();
        // The first back press only shows the finish hint toast and leaves the activity running.
        // The second press, made right after, finishes it.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.finish_massege), ShadowToast.getTextOfLatestToast());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void contactOpensDialScreen() throws Exception {
        MainActivity main = launch();
        main.findViewById(R.id.main_bottom_me).performClick();
        page(main, UserFragment.class).findViewById(R.id.contact).performClick();
        // The click starts an activity rather than dialling, so the intent is read from the
        // shadow's queue of started activities.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:01234567890", dial.getDataString());
    }
}
