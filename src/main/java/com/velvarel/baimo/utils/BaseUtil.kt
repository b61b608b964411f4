/*
 * Shared extension helpers: QMUI dp/px conversion, comma-joined TypeModel ids, WeakReference
 * wrapping, common styling for option and time picker builders, and Qiniu file uploads. One upload
 * helper uses a token the caller supplies. The other fetches a token for a network path first.
 * Both report the upload's hash, or null on failure, through a single callback.
 */
package com.velvarel.baimo.utils

import android.content.Context
import android.graphics.Color

import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.callenia.utils.utils.asResColor
import com.callenia.utils.utils.removeLast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.network.model.TypeModel
import com.velvarel.network.network.DataRetrofit
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qmuiteam.qmui.util.QMUIDisplayHelper

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

import java.lang.ref.WeakReference

/**
 * Treats the receiver as pixels and converts it to dp.
 */
fun Int.toDp(context: Context) = QMUIDisplayHelper.px2dp(context, this)

/**
 * A null context falls back to App.app, so callers without a context can still convert.
 */
fun Int.toPx(context: Context?) = QMUIDisplayHelper.dp2px(context ?: App.app, this)

/**
 * Ids 3 and 7 first build "3,7," and removeLast is then applied to that string.
 */
fun ArrayList<TypeModel>.ids(): String {
    var ids = ""
    forEach {
        ids += "${it.id},"
    }
    return ids.removeLast()
}


fun <T> T.weak() = WeakReference(this)

/**
 * Without the rename, this compiles to the same static signature as the extension
 * setType(OptionsPickerBuilder, String) below. Java callers see it as setTypeOf.
 */
@JvmName("setTypeOf")
fun setType(builder: OptionsPickerBuilder, title: String) = builder.setType(title)

/**
 * Same rename as above, avoiding a clash with the static form of TimePickerBuilder.setType().
 */
@JvmName("setTypeOf")
fun setType(builder: TimePickerBuilder) = builder.setType()

/**
 * Calls apply in order, so the later setOutSideCancelable(true) overrides the earlier false.
 */
fun OptionsPickerBuilder.setType(title: String) = setCancelText("取消")
    .setSubmitText("确定")
    .setTitleSize(20)
    .setTitleText(title)
    .setOutSideCancelable(false)
    .setTitleColor(Color.BLACK)
    .setSubmitColor(R.color.colorMyApp.asResColor())
    .setCancelColor(R.color.black.asResColor())
    .isCenterLabel(false)
    .setCyclic(false, false, false)
    .setSelectOptions(1, 1, 1)
    .setOutSideCancelable(true)
    .isDialog(false)//是否显示为对话框样式
    .isRestoreItem(false)

fun TimePickerBuilder.setType() = setCancelText("取消")
    .setSubmitText("确定")
    .setTitleSize(20)
    .setTitleText("选择时间")
    .setOutSideCancelable(true)
    .isCyclic(true)
    .setTitleColor(Color.BLACK)
    .setSubmitColor(R.color.colorMyApp.asResColor())
    .setCancelColor(R.color.black.asResColor())


/**
 * Uploads the local file with a null key using the caller's token.
 */
fun UploadManager.upFile(
    token: String,
    path: String,
    onNext: (hash: String?) -> Unit,
    up: UploadOptions? = null
) {
    // Any non-OK response info yields null instead of a hash.
    put(path, null, token, { _, info, response ->
        if (info.isOK) {
            onNext(response.getString("hash"))
        } else onNext(null)
    }, up)
}

fun UploadManager.upFile(
    disposable: CompositeDisposable,
    netPath: String,
    path: String,
    onNext: (hash: String?) -> Unit,
    up: UploadOptions? = null
) {
    // The upload starts only after the token arrives. Clearing the disposable cancels the token
    // request, not an upload already started.
    DataRetrofit.qnToken(netPath).subscribe({ token ->
        put(path, null, token.qnToken, { _, info, response ->
            if (info.isOK) onNext(response.getString("hash"))
            else onNext(null)
        }, up)
    }, {
        // A token request error also reaches onNext as null, the same result as a failed upload.
        onNext(null)
    }).addTo(disposable)
}
