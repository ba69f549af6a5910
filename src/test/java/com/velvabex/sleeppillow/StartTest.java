package com.velvabex.sleeppillow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.velvabex.sleeppillow.ui.activity.MainActivity;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
    }

    @After
    public void tearDown() throws Exception {
        AppHost.reset();
    }

    @Test
    public void launcherOpensPlayTabWithBundledTracks() throws Exception {
        MainActivity main = AppHost.launch();
        assertTrue(main.findViewById(R.id.main_bottom_play).isSelected());
        RecyclerView list = AppHost.page(main, PlayFragment.class).findViewById(R.id.recycler_view);
        AppHost.waitFor(() -> list.getChildCount() > 0);
        assertEquals("深度睡眠", ((TextView) list.getChildAt(0).findViewById(R.id.track_name)).getText().toString());
    }
}
