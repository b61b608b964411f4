package com.scwang.smartrefresh.layout.listener;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

/** Stand-in for SmartRefreshLayout 1.x OnRefreshListener (it receives the layout itself). */
public interface OnRefreshListener {
    void onRefresh(SmartRefreshLayout refreshLayout);
}
