/*
 * Extension helpers for Android views and list adapters. Click listeners on views, adapter items,
 * item children and nine-grid images all pass through one shared time gate. A paging helper ends
 * the SmartRefreshLayout animation and feeds a BaseQuickAdapter, and small helpers load images
 * with Glide, read trimmed text and inflate layouts. Because clickTime is shared, a click accepted
 * on any listener blocks all the others for 333 ms.
 */
package com.callenia.utils.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.jaeger.ninegridimageview.NineGridImageView
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import java.io.File

/**
 * Time in milliseconds of the last accepted click, shared by every debounced listener here and
 * updated only when a click passes.
 */
var clickTime: Long = 0

/**
 * 点击事件，避免快速重复点击
 */
fun View.isFastDoubleClick(click: (view: View) -> Unit) {
    this.setOnClickListener { v ->
        val time = System.currentTimeMillis()
        val elapsed = Math.abs(time - clickTime)
        // A click runs only when more than 333 ms have passed since the last accepted one; with
        // clickTime at 1000, a click at 1200 is dropped and one at 1400 runs.
        if (0L > elapsed || 333 < elapsed) {
            clickTime = time
            click(this)
        }
    }
}

/**
 * 点击事件，避免快速重复点击
 */
fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.isFastDoubleClick(click: (adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) -> Unit) {
    this.setOnItemClickListener { adapter, view, position ->
        val time = System.currentTimeMillis()
        val elapsed = Math.abs(time - clickTime)
        if (0L > elapsed || 333 < elapsed) {
            clickTime = time
            click(adapter as BaseQuickAdapter<Any, BaseViewHolder>, view, position)
        }
    }
}

/**
 * 点击事件，避免快速重复点击
 */
fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.isChildFastDoubleClick(click: (adapter: BaseQuickAdapter<Any, BaseViewHolder>, view: View, position: Int) -> Unit) {
    this.setOnItemChildClickListener { adapter, view, position ->
        val time = System.currentTimeMillis()
        val elapsed = Math.abs(time - clickTime)
        if (0L > elapsed || 333 < elapsed) {
            clickTime = time
            click(adapter as BaseQuickAdapter<Any, BaseViewHolder>, view, position)
        }
    }
}

/**
 * 设置RV数据，显示空布局
 */
fun <T, K : BaseViewHolder> BaseQuickAdapter<T, K>.refResh(
    list: List<T>?, isRefresh: Boolean,
    srl: SmartRefreshLayout, rv: RecyclerView,
    @LayoutRes intRes: Int
) {
    // The animation is ended first, so it stops even when list is null and nothing else happens.
    if (isRefresh) srl.finishRefresh() else srl.finishLoadMore()
    list?.also {
        if (isRefresh) {
            // A refresh replaces all items, and the intRes empty view shows in rv when the new
            // list is empty.
            setNewData(it)
            setEmptyView(intRes, rv)
        } else {
            if (it.isEmpty()) {
                // An empty load-more page marks the end of data; a non-empty page is appended
                // instead.
                srl.finishLoadMoreWithNoMoreData()
                srl.setNoMoreData(true)
            } else {
                addData(it)
            }
        }
    }
}

/**
 * 点击事件，避免快速重复点击
 */
fun <T> NineGridImageView<T>.isFastDoubleClick(click: (context: Context, imageView: ImageView, index: Int, list: List<T>) -> Unit) {
    this.apply {
        setItemImageClickListener { context, imageView, index, list ->
            val time = System.currentTimeMillis()
            val elapsed = Math.abs(time - clickTime)
            if (0L > elapsed || 333 < elapsed) {
                clickTime = time
                click(context, imageView, index, list)
            }
        }
    }
}

/**
 * Glide加载图片工具方法 自适应类型
 */
fun ImageView.glide(path: Any?) {
    path?.also {
        // Each supported type goes to Glide's matching load overload, an Int being a resource id;
        // a null path does nothing and other types are only logged.
        when (path) {
            is Uri -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            is String -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            is Bitmap -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            is Int -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            is File -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            is Drawable -> {
                Glide.with(this)
                    .load(path)
                    .into(this)
            }
            else -> {
                "不是正确参数".logE("error")
            }
        }
    }
}

fun TextView.getTxt(): String {
    // A field holding only spaces yields an empty string.
    return this.text.toString().trim()
}

/**
 * 绑定布局
 */
fun Context.asView(intRes: Int): View {
    // With no parent, the root's XML layout params are not applied until the view is added to a
    // parent.
    return LayoutInflater.from(this).inflate(intRes, null)
}
