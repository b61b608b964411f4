package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;

/** Stand-in for SmartRefreshLayout 1.x on AndroidX SwipeRefreshLayout: pull (or autoRefresh) to refresh; load-more when its content is scrolled to the end. */
public class SmartRefreshLayout extends SwipeRefreshLayout {
    // Named in full: inside this class the plain name is SwipeRefreshLayout's own OnRefreshListener.
    private com.scwang.smartrefresh.layout.listener.OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableLoadMore = true;
    private boolean loadingMore;
    private boolean noMoreData;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Hidden from Kotlin, so a lambda passed to setOnRefreshListener is not ambiguous.
    @kotlin.Deprecated(message = "use setOnRefreshListener(OnRefreshListener)", level = kotlin.DeprecationLevel.HIDDEN)
    @Override
    public void setOnRefreshListener(OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
    }

    public void setOnRefreshListener(com.scwang.smartrefresh.layout.listener.OnRefreshListener listener) {
        refreshListener = listener;
        super.setOnRefreshListener(this::refresh);
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    // A refresh starts the list over, so it may load more again.
    private void refresh() {
        noMoreData = false;
        refreshListener.onRefresh(this);
    }

    public void autoRefresh() {
        if (isEnabled() && !isRefreshing()) {
            setRefreshing(true);
            refresh();
        }
    }

    public void finishRefresh() {
        setRefreshing(false);
    }

    public void finishLoadMore() {
        loadingMore = false;
    }

    public void finishLoadMoreWithNoMoreData() {
        loadingMore = false;
        noMoreData = true;
    }

    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
    }

    public void setEnableRefresh(boolean enable) {
        setEnabled(enable);
    }

    public void setEnableLoadMore(boolean enable) {
        enableLoadMore = enable;
    }

    // Watches the content child (added after the spinner): once it overflows and is scrolled to its end, load-more runs, until finished.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(getChildCount() - 1).setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            if (loadMoreListener != null && enableLoadMore && !loadingMore && !noMoreData && !isRefreshing()
                    && !v.canScrollVertically(1) && v.canScrollVertically(-1)) {
                loadingMore = true;
                loadMoreListener.onLoadMore(this);
            }
        });
    }
}
