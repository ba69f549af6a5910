/*
 * Store screen that lists the track catalogue and marks each row as owned or not owned. On
 * creation it asks TrackImpl to refresh the catalogue from the server. When that callback fires,
 * with any result, it reloads the tracks from the database through BackgroudRunner, building the
 * set of purchased ids in the same pass. The result goes into the adapter, and the same reload
 * runs whenever an EventBus event with code 2 arrives. Tapping an owned track queues it for
 * download; tapping any other track opens the restore-code dialog.
 */
package com.velvabex.sleeppillow.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.model.impl.BaseLoadCallback;
import com.velvabex.sleeppillow.model.impl.TrackImpl;
import com.velvabex.sleeppillow.presenter.BackgroudRunner;
import com.velvabex.sleeppillow.presenter.BackgroundTask;
import com.velvabex.sleeppillow.service.download.DownLoadManager;
import com.velvabex.sleeppillow.ui.adapter.BaseRecyclerAdapter;
import com.velvabex.sleeppillow.utils.DialogUtil;
import com.velvabex.sleeppillow.widget.BaseEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 商店: 曲目目录, 已拥有的可下载, 未拥有的输入激活码
 */
public class StoreFragment extends Fragment {

    private StoreAdapter mAdapter = new StoreAdapter();
    /**
     * Written in call and read while binding rows. It is replaced as a whole, never changed in
     * place, and volatile so a reader sees the new set once it has been assigned.
     */
    private volatile Set<String> purchased = new HashSet<>();

    /**
     * 读取数据库中的目录并判断每首曲目是否已拥有
     */
    private BackgroundTask<List<Track>> loadTracks = new BackgroundTask<List<Track>>() {
        @Override
        public List<Track> call() {
            List<Track> tracks = TrackImpl.getInstance().getTrackDao().queryList();
            Set<String> ids = new HashSet<>();
            if (tracks != null) {
                for (Track track : tracks) {
                    if (TrackImpl.getInstance().isPurchase(track.id)) {
                        ids.add(track.id);
                    }
                }
            }
            // Assigned before the tracks are returned, so when onResult hands the list to the
            // adapter the ids it binds against already match it. A null query result leaves an
            // empty set.
            purchased = ids;
            return tracks;
        }

        @Override
        public void onResult(List<Track> tracks) {
            mAdapter.setDatas(tracks);
            mAdapter.notifyDataSetChanged();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not only while visible, and unregistered in
        // onDestroy.
        EventBus.getDefault().register(this);
        // 先从服务器更新目录(成功时写入数据库), 无论结果都从数据库读取
        TrackImpl.getInstance().loadProduct(new BaseLoadCallback.ViewCallback<List<Track>>() {
            @Override
            public void onResult(List<Track> result, int errorCode, String errorMsg) {
                // Creates a new runner for each load while reusing the same loadTracks object.
                new BackgroudRunner<>(loadTracks);
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_store, container, false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onRefresh(BaseEvent baseEvent) {
        if (baseEvent.code == 2) {
            // Only code 2 triggers a reload; all other events are ignored.
            new BackgroudRunner<>(loadTracks);
        }
    }

    private class StoreAdapter extends BaseRecyclerAdapter<Track> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses an anonymous subclass because RecyclerView.ViewHolder is abstract; child views
            // are looked up by id on every bind.
            return new RecyclerView.ViewHolder(View.inflate(parent.getContext(), R.layout.item_track, null)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final Track track = getItem(position);
            // Ownership is read from the set at bind time, so labels and click actions change only
            // after a reload's notifyDataSetChanged rebinds the rows.
            final boolean isPurchase = purchased.contains(track.id);
            ((TextView) holder.itemView.findViewById(R.id.track_name)).setText(track.name);
            ((TextView) holder.itemView.findViewById(R.id.track_title)).setText(isPurchase ? "已拥有" : "未拥有");
            ((TextView) holder.itemView.findViewById(R.id.track_description)).setText(track.description);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPurchase) {
                        DownLoadManager.AddDownLoad(false, track);
                    } else {
                        DialogUtil.showRestoreDialog(getActivity());
                    }
                }
            });
        }
    }
}
