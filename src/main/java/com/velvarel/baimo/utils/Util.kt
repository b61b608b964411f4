/*
 * Shared UI helpers. An ImageView extension loads images with Glide, picking placeholder and error
 * drawables by type. A Fragment extension opens a gallery preview of albums, and video taps in it
 * start VideoPlayerDetailedActivity. A String extension builds a VipDialog1 whose texts,
 * backgrounds and target screens depend on the receiver and on the remaining view count. Two
 * createSheet functions build a payment bottom sheet that tracks the chosen method and hands its
 * code to a callback. The helpers share no state.
 */
package com.velvarel.baimo.utils

import android.content.Context
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.callenia.utils.utils.ActivityManager
import com.callenia.utils.utils.put
import com.velvarel.baimo.R
import com.velvarel.baimo.common.VipDialog1
import com.velvarel.baimo.model.Album
import com.velvarel.baimo.view.UserFragment
import com.velvarel.baimo.view.coninfo.ConInfoActivity
import com.velvarel.baimo.view.coninfo.VideoPlayerDetailedActivity
import com.velvarel.baimo.view.mine.AuthenticationActivity
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.previewlibrary.GPreviewBuilder
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

/**
 * Type 0 shows default_img while loading and error_img on failure or null. Type 1 uses
 * red_unlock_img for both, and any other type uses default_head. The http check looks anywhere in
 * the string, not only at its start. Non-String urls, such as resource ids, are passed on
 * unchanged.
 */
fun ImageView.glide1(url: Any?,type: Int = 0) {

    val load = when(type){
        0 -> R.drawable.default_img
        1 -> R.drawable.red_unlock_img
        else -> R.drawable.default_head
    }
    val error = when(type){
        0 -> R.drawable.error_img
        1 -> R.drawable.red_unlock_img
        else -> R.drawable.default_head
    }
    // Relative image paths are resolved against the image host; absolute http(s) urls load as they are
    Glide.with(this).load(if (url is String && !url.contains("http://") && !url.contains("https://")) "http://image.photos.example/$url" else url).apply(
        RequestOptions().placeholder(load).fallback(error)
            .error(error)).into(this)
}

/**
 * The position indexes into list and becomes the preview's starting page. Single fling is on,
 * dragging is off and the indicator shows page numbers.
 */
fun Fragment.gPreview(position: Int,list: List<Album>){
    GPreviewBuilder.from(this)
        .setData(list)
        .setUserFragment(UserFragment::class.java)
        .setCurrentIndex(position)
        .setSingleFling(true)
        .setDrag(false)
        .setOnVideoPlayerListener { url ->
            ActivityManager.startActivity(VideoPlayerDetailedActivity::class.java) {
                // The player screen reads the clicked video's address from the "url" extra.
                it.putExtra("url",url)
            }
        }
        .setType(GPreviewBuilder.IndicatorType.Number)
        .start()
}

/**
 * A receiver of "2" routes the top button to AuthenticationActivity and uses the videocert
 * backgrounds. Any other value routes to VipRechargeActivity and uses the vip backgrounds.
 */
fun String.newVipDialog(context:Context,times: Int,uuid:String): VipDialog1 {
    return VipDialog1(context).setTopText("查看用户信息").apply {
        if (this@newVipDialog == "2") setTop("视频认证 不限次数") {
            ActivityManager.startActivity(AuthenticationActivity::class.java)
        }
        else setTop("成为会员 不限次数") {
            ActivityManager.startActivity(VipRechargeActivity::class.java)
        }
        // A times value of -1 means no free views remain, so only the content text and the nomore
        // background are set, with no bottom button.
        if (times == -1) setContent("你今天免费查看用户的次数已经用完了喔!").setTopBg(
            if (this@newVipDialog == "2")
                R.drawable.dialog_videocert_nomore else R.drawable.dialog_vip_nomore
        )
        else {
            setBottomText(
                if (this@newVipDialog == "2") "视频认证成功后可以不限次数查看用户信息喔!" else "成为会员后可以不限次数查看用户信息喔!"
            )
            // The label embeds times; for example, 3 reads as three remaining views. The button
            // opens ConInfoActivity with uuid as "id".
            setBottom("立即查看（今天剩余${times}次查看机会）") {
                ActivityManager.startActivity(ConInfoActivity::class.java) {
                    it.put("id", uuid)
                }
            }.setTopBg(
                if (this@newVipDialog == "2")
                    R.drawable.dialog_videocert_bg else R.drawable.dialog_vip_bg
            )
        }
    }
}

/**
 * The JvmName keeps this plain function from clashing on the JVM with the Context extension below,
 * which compiles to the same static signature.
 */
@JvmName("createSheetOf")
fun createSheet(context: Context, price: Double?, msg: String, onClick: (String) -> Unit) = context.createSheet(price, msg, onClick)

fun Context.createSheet(price: Double? ,msg:String, onClick:(String) -> Unit): QMUIBottomSheet {
    // Both listeners capture this code. It starts as "1", so pressing pay without touching the
    // group reports "1".
    var zfbName = "1"

    val qmuiBottomSheet = QMUIBottomSheet(this)
    qmuiBottomSheet.setContentView(R.layout.pay_sheetbuttom)
    qmuiBottomSheet.contentView.apply {
        findViewById<RadioButton>(R.id.pay_zfb).text = "支付宝"
        findViewById<RadioButton>(R.id.pay_wx).text = "微信"
        findViewById<TextView>(R.id.con_tv).text = msg
        findViewById<TextView>(R.id.pat_num).text = price.toString()
        // The sheet is dismissed before the callback receives the selected code.
        findViewById<Button>(R.id.pay).setOnClickListener {
            qmuiBottomSheet.dismiss()
            onClick(zfbName)
        }
        findViewById<RadioGroup>(R.id.pay_group).setOnCheckedChangeListener { group, checkedId ->
            zfbName = when (checkedId) {
                R.id.pay_zfb -> "1"
                R.id.pay_wx -> "2"
                else -> "-1"
            }
        }

    }
    // The sheet is returned unshown, and the caller must show it.
    return qmuiBottomSheet
}
