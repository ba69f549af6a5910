/*
 * RecyclerView adapter that lists tracks with a download or play control on each row. Each bound
 * row's holder is stored in downloadMap under its track id, so onRefreshProgressByTrackId can
 * redraw one row's progress from DownLoadCenter without rebinding; onViewRecycled removes the
 * entry. The row control reads the track's DownLoadInfo state to stop, restart or start a
 * download, or to play a finished track through PlayerCenter. A play-state change rebinds every
 * row.
 */
package com.velvabex.sleeppillow.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sum.xlog.core.XLog;
import com.velvabex.sleeppillow.Constant;
import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.service.download.DownLoadCenter;
import com.velvabex.sleeppillow.service.download.DownLoadManager;
import com.velvabex.sleeppillow.service.player.PlayerCenter;
import com.velvabex.sleeppillow.widget.RoundProgressBar;

import java.util.HashMap;

public class DownloadAdapter extends BaseRecyclerAdapter<Track> {

    /**
     * Maps a track id to the holder showing it. Only rows that are bound and not yet recycled are
     * present.
     */
    private HashMap<String, DownloadHolder> downloadMap;
    private static final String TAG = "DownloadAdapter";

    public DownloadAdapter() {
        // The field has no initializer, so it is always null here and the map is always created.
        if (downloadMap == null) {
            downloadMap = new HashMap<>();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_track, null);
        return new DownloadHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Track track = getItem(position);
        if (holder instanceof DownloadHolder) {
            DownloadHolder downloadHolder = (DownloadHolder) holder;
            // The divider is hidden only on the last row.
            downloadHolder.bottomLine.setVisibility(holder.getAdapterPosition() == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            downloadHolder.refreshTrackInfo(track);
            downloadHolder.refreshDownloadInfo();
            // If this holder showed another track earlier, that track's key may still point here.
            // A refresh for that key then redraws this holder's current track, because
            // refreshDownloadInfo reads holder.track.
            downloadMap.put(track.id, downloadHolder);
        }
    }

    /**
     * Does nothing for tracks whose rows are not bound; those rows read the current state on their
     * next bind.
     */
    public void onRefreshProgressByTrackId(String trackId) {
        if (downloadMap != null) {
            if (downloadMap.containsKey(trackId)) {
                DownloadHolder downloaderHolder = downloadMap.get(trackId);
                if (downloaderHolder != null) {
                    downloaderHolder.refreshDownloadInfo();
                }
            }
        }
    }

    public void onRefreshPlayState(String trackId, boolean isPlay) {
        // Both arguments are unused. Every row rebinds and reads the play state again in
        // refreshDownloadInfo.
        notifyDataSetChanged();
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        if (holder instanceof DownloadHolder) {
            DownloadHolder downloadHolder = (DownloadHolder) holder;
            if (downloadHolder.track != null) {
                // The entry is removed under the track last bound to this holder.
                downloadMap.remove(downloadHolder.track.id);
            }
        }
    }

    /**
     * Row holder. track is set at bind time and read by both the click handler and
     * refreshDownloadInfo.
     */
    private class DownloadHolder extends RecyclerView.ViewHolder {
        private TextView trackName;
        private TextView trackTitle;
        private TextView trackDescription;
        private View downloadState;
        private View downloadLayout;
        private RoundProgressBar progressBar;
        private View bottomLine;

        private Track track;

        private DownloadHolder(View itemView) {
            super(itemView);
            this.trackName = itemView.findViewById(R.id.track_name);
            this.trackTitle = itemView.findViewById(R.id.track_title);
            this.trackDescription = itemView.findViewById(R.id.track_description);
            this.downloadState = itemView.findViewById(R.id.download_state);
            this.downloadLayout = itemView.findViewById(R.id.download_state_layout);
            this.progressBar = itemView.findViewById(R.id.download_progress);
            this.bottomLine = itemView.findViewById(R.id.bottom_line);
            downloadLayout.setOnClickListener(onClickListener);
        }

        private void refreshTrackInfo(Track track) {
            this.track = track;
            trackName.setText(track.name);
            trackDescription.setText(track.description);
        }

        /**
         * Hides the progress bar and picks the state icon from isPlay. It is reached only for
         * finished downloads.
         */
        private void refreshPlayState(boolean isPlay) {
            progressBar.setVisibility(View.GONE);
            downloadState.setVisibility(View.VISIBLE);
            downloadState.setBackgroundResource(isPlay ? R.mipmap.icon_downloading : R.mipmap.icon_play);
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (track == null) {
                    XLog.w(TAG, "=== 刷新进度失败 Track 为空 ===");
                    return;
                }
                DownLoadInfo downLoadInfo = DownLoadCenter.getInstance().getDownLoadInfo(track.id);
                if (downLoadInfo != null) {
                    switch (downLoadInfo.getState()) {
                        // in progress: stop the download
                        case Constant.DOWN_LOAD_STATE_WAITING:
                        case Constant.DOWN_LOAD_STATE_STARTED:
                        case Constant.DOWN_LOAD_STATE_LOADING:
                            DownLoadCenter.getInstance().stopDownLoadItem(downLoadInfo);
                            progressBar.setVisibility(View.GONE);
                            downloadState.setVisibility(View.VISIBLE);
                            downloadState.setBackgroundResource(R.mipmap.icon_download);
                            break;
                        // not running: (re)start the download
                        case Constant.DOWN_LOAD_STATE_FAILURE:
                        case Constant.DOWN_LOAD_STATE_CANCELLED:
                            DownLoadCenter.getInstance().addDownLoadItem(downLoadInfo);
                            progressBar.setVisibility(View.VISIBLE);
                            downloadState.setVisibility(View.VISIBLE);
                            downloadState.setBackgroundResource(R.mipmap.icon_downloading);
                            break;
                        // finished: play the track
                        case Constant.DOWN_LOAD_STATE_SUCCESS:
                            PlayerCenter.getInstance().play(track);
                            break;
                    }
                } else {
                    // With no DownLoadInfo yet, a new download is queued through DownLoadManager
                    // with false as the first argument, and the in-progress icon is shown at once.
                    DownLoadManager.AddDownLoad(false, track);
                    progressBar.setVisibility(View.VISIBLE);
                    downloadState.setVisibility(View.VISIBLE);
                    downloadState.setBackgroundResource(R.mipmap.icon_downloading);
                    XLog.w(TAG, "=== 刷新进度失败 Download 为空 ===");
                }
            }
        };

        /**
         * Redraws the row from DownLoadCenter: the progress bar with getProgreed for waiting,
         * started or loading; the download icon for failure or cancelled; the play-state icon for
         * success.
         */
        private void refreshDownloadInfo() {
            if (track == null) {
                XLog.w(TAG, "=== 刷新进度失败 Track 为空 ===");
                return;
            }
            DownLoadInfo downLoadInfo = DownLoadCenter.getInstance().getDownLoadInfo(track.id);
            if (downLoadInfo != null) {
                switch (downLoadInfo.getState()) {
                    case Constant.DOWN_LOAD_STATE_WAITING:
                    case Constant.DOWN_LOAD_STATE_STARTED:
                    case Constant.DOWN_LOAD_STATE_LOADING:
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setProgress(downLoadInfo.getProgreed());
                        downloadState.setVisibility(View.VISIBLE);
                        downloadState.setBackgroundResource(R.mipmap.icon_downloading);
                        break;
                    case Constant.DOWN_LOAD_STATE_FAILURE:
                    case Constant.DOWN_LOAD_STATE_CANCELLED:
                        progressBar.setVisibility(View.GONE);
                        downloadState.setVisibility(View.VISIBLE);
                        downloadState.setBackgroundResource(R.mipmap.icon_download);
                        break;
                    case Constant.DOWN_LOAD_STATE_SUCCESS:
                        // True only when this track is the one PlayerCenter reports and it is
                        // playing. A finished track that is paused or not current counts as not
                        // playing.
                        boolean isPlay =  track.id.equals(PlayerCenter.getInstance().getPlayTrackId()) && PlayerCenter.getInstance().isPlay();
                        refreshPlayState(isPlay);
                        break;
                }
            } else {
                // With no DownLoadInfo, the row's views are left as they were.
                XLog.w(TAG, "=== 刷新进度失败 Download 为空 ===");
            }
        }
    }
}
