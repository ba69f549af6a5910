/*
 * Main screen: three fragments in a ViewPager (play, store, user) with a bottom tab bar that
 * follows the current page. Tab clicks move the pager, and page changes call switchTab, so index
 * and the highlighted tab stay in step whichever way the page changes. parserIntent reads an
 * optional page index and track id: it plays that track, or calls PlayerCenter.loadFile when there
 * is no id or play returns false. Pressing back twice within three seconds finishes the screen,
 * and onDestroy tells PlayerCenter to save its track data.
 */
package com.velvabex.sleeppillow.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.ui.fragment.PlayFragment;
import com.velvabex.sleeppillow.ui.fragment.StoreFragment;
import com.velvabex.sleeppillow.ui.fragment.UserFragment;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity {
    private LinearLayout productTab, playTab, meTab;
    private ViewPager mViewPager;
    private List<Fragment> mFragments;
    private Fragment productFragment, playFragment, meFragment;
    /**
     * Intent extra holding the page to show: 0 play, 1 store, 2 user.
     */
    public static final String SELECT_INDEX = "select_index";
    /**
     * Page currently shown; initViewAndListener uses it for the first tab highlight, and later
     * page changes update it.
     */
    private int index = 0;
    /**
     * Intent extra holding a track id to start playing.
     */
    public static final String PLAY_TRACK_ID = "play_track_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void parserIntent(Intent intent) {
        super.parserIntent(intent);
        int select_index = intent.getIntExtra(SELECT_INDEX, 0);
        // The page changes only once the pager exists; before that, index keeps its old value.
        if (select_index != index && mViewPager != null) {
            mViewPager.setCurrentItem(index = select_index);
        }
        String trackId = intent.getStringExtra(PLAY_TRACK_ID);
        if (!TextUtils.isEmpty(trackId)){
            // The track is looked up by id in the track DAO; if play returns false, loadFile is
            // called instead.
            if (!PlayerCenter.getInstance().play(TrackImpl.getInstance().getTrackDao().queryById(trackId))){
                PlayerCenter.getInstance().loadFile();
            }
        } else {
            PlayerCenter.getInstance().loadFile();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_main;
    }

    protected void initViewAndListener() {
        super.initViewAndListener();
        mViewPager = findViewById(R.id.main_viewpager);
        productTab = findViewById(R.id.main_bottom_product);
        playTab = findViewById(R.id.main_bottom_play);
        meTab = findViewById(R.id.main_bottom_me);

        mFragments = new ArrayList<>();
        productFragment = new StoreFragment();
        playFragment = new PlayFragment();
        meFragment = new UserFragment();

        // The order of this list sets the page positions: play 0, store 1, user 2; the tab click
        // cases rely on it.
        mFragments.add(playFragment);
        mFragments.add(productFragment);
        mFragments.add(meFragment);

        productTab.setOnClickListener(listener);
        playTab.setOnClickListener(listener);
        meTab.setOnClickListener(listener);

        // Pages come straight from mFragments, so the page count is always the size of that list.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        });
        switchTab(index);
        // Removes any page listener added earlier so that only the one below updates the tabs.
        mViewPager.clearOnPageChangeListeners();
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Stores the new page in index and highlights its tab, so swipes and tab taps end
                // in the same state.
                switchTab(index = position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.main_bottom_play:
                    mViewPager.setCurrentItem(0);
                    break;
                case R.id.main_bottom_product:
                    mViewPager.setCurrentItem(1);
                    break;
                case R.id.main_bottom_me:
                    mViewPager.setCurrentItem(2);
                    break;
            }
        }
    };

    /**
     * All three tabs are cleared first so that only one stays selected.
     */
    public void switchTab(int index) {
        meTab.setSelected(false);
        playTab.setSelected(false);
        productTab.setSelected(false);
        switch (index) {
            case 0:
                playTab.setSelected(true);
                break;
            case 1:
                productTab.setSelected(true);
                break;
            case 2:
                meTab.setSelected(true);
                break;
            // Any index outside 0 to 2 highlights the play tab.
            default:
                playTab.setSelected(true);
                break;
        }
    }

    @Override
    protected void initTitle() {
        super.initTitle();
    }

    /**
     * Time of the last back press that showed the hint; -1 means none yet, so the first press only
     * shows the toast.
     */
    long prevExit = -1;

    @Override
    public void onBackPressed() {
        // Example: a press at t shows the toast; another at t+2000 finishes, while one at t+3500
        // shows the toast again and restarts the window.
        if (System.currentTimeMillis() - prevExit < 3000) {
            finish();
        } else {
            Toast.makeText(this, R.string.finish_massege, Toast.LENGTH_SHORT).show();
            prevExit = System.currentTimeMillis();
        }
    }

    @Override
    protected void onDestroy() {
        // Track data is saved before the base onDestroy runs.
        PlayerCenter.getInstance().saveTrackData();
        super.onDestroy();
    }
}
