/*
 * Track list with optional checkboxes for picking tracks, showing each track's name and download
 * size. When editModel is true, binding shows a checkbox on each row, and checking or unchecking
 * it adds or removes the row's adapter position and track id in checkMap. getCheckTrack returns
 * the checked ids and clearAll empties the selection.
 */
package com.velvabex.sleeppillow.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvabex.sleeppillow.R;
import com.velvabex.sleeppillow.model.entity.DownLoadInfo;
import com.velvabex.sleeppillow.model.entity.Track;
import com.velvabex.sleeppillow.utils.CommonUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DownloadOptionAdapter extends BaseRecyclerAdapter<Track> {

    private static final String TAG = "DownloadOptionAdapter";

    /**
     * Maps the adapter position of each checked row to the track id bound there when it was
     * checked. LinkedHashMap keeps insertion order, so getCheckTrack returns ids in the order the
     * rows were checked.
     */
    private Map<Integer, String> checkMap = new LinkedHashMap<>();

    /**
     * Read only at bind time, so a change shows on visible rows only after they are bound again.
     */
    public boolean editModel;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(parent.getContext(), R.layout.item_option_track, null);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof TrackHolder) {
            final Track track = getItem(position);
            TrackHolder trackHolder = (TrackHolder) holder;
            if (editModel) {
                trackHolder.checkbox.setVisibility(View.VISIBLE);
                // The previous binding's listener is dropped first, so setChecked cannot record
                // that binding's track under this position.
                trackHolder.checkbox.setOnCheckedChangeListener(null);
                // The checked state comes from checkMap by position, so a reused checkbox shows
                // this row's selection rather than the previous row's.
                trackHolder.checkbox.setChecked(checkMap.containsKey(holder.getAdapterPosition()));
                trackHolder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            checkMap.put(holder.getAdapterPosition(), track.id);
                        } else {
                            checkMap.remove(holder.getAdapterPosition());
                        }
                    }
                });
            } else {
                trackHolder.checkbox.setVisibility(View.GONE);
            }
            trackHolder.trackName.setText(track.name);
            DownLoadInfo downLoadInfo = track.getDownloadInfo();
            // Shows "0MB" when the track has no download info.
            trackHolder.trackSize.setText(downLoadInfo == null ? "0MB" : downLoadInfo.getDisplayFileSize());
        }
    }

    public void clearAll() {
        // Views are not rebound here, so boxes already checked on screen stay checked until their
        // next bind.
        if(checkMap != null){
            checkMap.clear();
        }
    }

    public List<String> getCheckTrack() {
        // Returns null rather than an empty list when nothing is checked.
        if(CommonUtils.isListEmpty(checkMap)){
            return null;
        }
        List<String> checkTrack = new ArrayList<>();
        for(Map.Entry<Integer, String> entry : checkMap.entrySet()){
            checkTrack.add(entry.getValue());
        }
        return checkTrack;
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        private CheckBox checkbox;
        private TextView trackName;
        private TextView trackSize;


        private TrackHolder(View itemView) {
            super(itemView);
            this.checkbox = itemView.findViewById(R.id.checkbox);
            this.trackName = itemView.findViewById(R.id.track_name);
            this.trackSize = itemView.findViewById(R.id.track_size);
        }
    }
}
