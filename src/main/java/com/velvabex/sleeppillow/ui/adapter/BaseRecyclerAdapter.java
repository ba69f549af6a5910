/*
 * Adapter base that holds the item list and answers count and position lookups; subclasses create
 * and bind the views.
 */
package com.velvabex.sleeppillow.ui.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<T> datas = new ArrayList<>();

    public void setDatas(List<T> datas) {
        // A null list is replaced by an empty one, so getItemCount returns 0.
        this.datas = datas != null ? datas : new ArrayList<T>();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public int getItemCount() {
        return datas.size();
    }
}
