package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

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
    private View content;
    private boolean atEnd;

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

    // Unbounded (inside a scrolling parent), it takes its content's whole height, as the library does; SwipeRefreshLayout alone would be
    // 0 px high, and a list told the space left on screen would lay out only that much.
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            measureChild(content, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(content.getMeasuredHeight() + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // The content child: added after the spinner, which later moves to the front.
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        content = getChildAt(getChildCount() - 1);
    }

    // Looks at the content before each frame, so the app's own scroll listener on it replaces nothing: once it overflows and
    // comes to its end, load-more runs, until finished.
    private final ViewTreeObserver.OnPreDrawListener watchEnd = () -> {
        boolean wasAtEnd = atEnd;
        atEnd = !content.canScrollVertically(1) && content.canScrollVertically(-1);
        if (atEnd && !wasAtEnd && loadMoreListener != null && enableLoadMore && !loadingMore && !noMoreData && !isRefreshing()) {
            loadingMore = true;
            loadMoreListener.onLoadMore(this);
        }
        return true;
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnPreDrawListener(watchEnd);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnPreDrawListener(watchEnd);
        super.onDetachedFromWindow();
    }
}
