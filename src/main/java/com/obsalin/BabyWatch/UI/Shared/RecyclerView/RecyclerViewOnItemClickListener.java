/*
 * Receives a row click from RecyclerViewAdapter, with the clicked view and the row's adapter
 * position.
 */
package com.obsalin.BabyWatch.UI.Shared.RecyclerView;

import android.view.View;

public interface RecyclerViewOnItemClickListener {
    void onItemClick(View v, int position);
}
