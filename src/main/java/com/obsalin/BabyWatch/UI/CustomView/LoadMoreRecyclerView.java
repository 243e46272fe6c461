package com.obsalin.BabyWatch.UI.CustomView;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView (with a LinearLayoutManager) asking its listener for more rows once the last row
 * is visible. The owner ends each load with notifyMoreFinish.
 */
public class LoadMoreRecyclerView extends RecyclerView {

    public interface LoadMoreListener {
        void onLoadMore();
    }

    private LoadMoreListener loadMoreListener;
    private boolean hasMore = true;
    private boolean isLoading = false;

    public LoadMoreRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    // Ends the running load; the adapter's data may have been swapped without notifying.
    public void notifyMoreFinish(boolean hasMore) {
        this.hasMore = hasMore;
        isLoading = false;
        getAdapter().notifyDataSetChanged();
    }

    // It is also called with (0, 0) after a layout that changed the visible range.
    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
        if (loadMoreListener != null && hasMore && !isLoading
                && layoutManager.findLastVisibleItemPosition() == getAdapter().getItemCount() - 1) {
            isLoading = true;
            loadMoreListener.onLoadMore();
        }
    }
}
