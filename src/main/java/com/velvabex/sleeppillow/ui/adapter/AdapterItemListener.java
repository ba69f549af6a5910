/*
 * Callback for item clicks, carrying the clicked object, its position and an integer type.
 */
package com.velvabex.sleeppillow.ui.adapter;

public interface AdapterItemListener {
     void onItemClickListener(Object obj, int position, int type);
}
