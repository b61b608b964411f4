/*
 * Lets the user write a post and attach images, then publishes it. Picked images live in
 * selectList, shown in a three-column grid whose last entry is an empty LocalMedia that acts as
 * the add tile. Publishing copies the real images into uploadList and fetches an upload token.
 * upImg then uploads the images one at a time, collects their hashes in img, and finally calls
 * addDynamic. If the server answers with a price instead, a dialog offers paid publishing: the
 * order is paid through Alipay on a worker thread, and myHandler calls upImg again to retry the
 * publish.
 */
package com.velvarel.baimo.view.dynamic

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ItemDecoration
import androidx.recyclerview.widget.RecyclerView.State

import com.alipay.sdk.app.PayTask
import com.blankj.utilcode.util.PermissionUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.getTxt
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.logE
import com.callenia.utils.utils.removeLast
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.MyDialog
import com.velvarel.baimo.common.VipDialog1
import com.velvarel.baimo.utils.createSheet
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.utils.upFile
import com.velvarel.baimo.view.mine.AuthenticationActivity
import com.velvarel.baimo.view.main.MainActivity
import com.velvarel.baimo.view.mine.VipRechargeActivity
import com.velvarel.network.network.DataRetrofit
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.tools.PictureFileUtils
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import kotlinx.android.synthetic.main.activity_push_dynamic.*
import org.greenrobot.eventbus.EventBus

class PushDynamicActivity : BaseActivity() {
    override fun getContextViewId(): Int {
        return R.layout.activity_push_dynamic
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top.addLeftBackImageButton()
            .setOnClickListener { finish() }

        top.setTitle(R.string.push)
        adapter= Adapter()

        rv.layoutManager= GridLayoutManager(this,3)
        rv.adapter=adapter

        // Starts with only the placeholder. An entry with no compressPath is drawn as the add tile
        // and is never uploaded.
        selectList.add(LocalMedia())
        adapter.setNewData(selectList)

        rv.addItemDecoration(object : ItemDecoration(){
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: State
            ) {
                // Puts a gap of 3 on each side and 9 above every cell, converted with toPx.
                outRect.left=3.toPx(this@PushDynamicActivity)
                outRect.right=3.toPx(this@PushDynamicActivity)
                outRect.top=9.toPx(this@PushDynamicActivity)

            }
        })
        initListener()
    }

    override fun initListener() {
        super.initListener()
        push.setOnClickListener {
            if(edit.getTxt().isEmpty()){
                showToast("内容不能为空")
                return@setOnClickListener
            }

            // The placeholder always trails the real images, so a null compressPath at index 0
            // means nothing was picked.
            if(selectList[0].compressPath==null){
                showToast("未选择图片")
                return@setOnClickListener
            }

            // Resets state from an earlier attempt, because img accumulates hashes and upImg
            // empties uploadList as it goes.
            img = ""
            uploadList.clear()
            uploadList.addAll(selectList)
            // Drops the add tile so only real files are queued for upload.
            if(uploadList.last().compressPath==null){
                uploadList.remove(uploadList.last())
            }
            // len keeps the image count at publish time so the progress bar can be split per file.
            len= uploadList.size
            // The progress dialog is built once and reused on later taps.
            dialog= dialog ?: dialog()
            dialog!!.show()

            onResult(DataRetrofit.qnToken("bmlg_img")) {
                if (it != null) {
                    upImg(it.qnToken)
                } else {
                    // Without a token nothing can be uploaded, so the progress dialog closes.
                    dialog?.dismiss()
                    showToast("上传异常，请重试")
                }
            }
        }
        adapter.setOnItemClickListener { _, _, position ->
            if(adapter.data[position].compressPath==null){
                getImg()
            }
        }
        adapter.setOnItemChildClickListener { _, view, position ->
           try {
               if(view.id==R.id.closed){
                   adapter.data.removeAt(position)

                   // After a picture is removed, an add tile is appended only if the list does not
                   // already end with one, so there is a single trailing placeholder.
                   if(adapter.data.last().compressPath != null)
                   adapter.data.add(LocalMedia())
                   adapter.notifyDataSetChanged()

               }

           }catch (e:Exception){
               e.printStackTrace()
           }
        }

        edit.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                s?.let {
                    // Past 150 characters only a toast is shown and the counter stops updating;
                    // the text is neither cut nor blocked.
                    if(it.length>150)
                        showToast("不能在输入了")
                    else
                        num.text = it.length.toString() + "/150"
                }
            }
        })
    }
    var dialog:MyDialog?= null
    /**
     * Qiniu uploader built from the app config and used by upFile for each image.
     */
    private val uploadManager = UploadManager(App.app.config)

    /**
     * img collects each uploaded hash followed by a comma.
     */
    var img=""
    var len=0
    // 逐张上传图片，全部上传后发布动态
    fun upImg(qn: String){
        // Base case of the recursion: no images remain in the queue, so the post itself is sent.
        if(uploadList.size<1){
            logE(img,"removeLast")

            // An empty token only comes from the payment-success handler. By then uploadList is
            // already empty, so this branch just publishes and uses the tip dialog instead of the
            // progress dialog.
            if(qn.isEmpty())
                showTipDialog()

            // commonInfo is fetched first to prepare vipDialog, which is needed if the publish
            // call comes back asking for payment.
            onResult(DataRetrofit.commonInfo().flatMap {
                // The dialog is created once. Its background and top button depend on permission:
                // "2" points to video authentication, while "1" or any other value points to VIP
                // recharge.
                vipDialog= vipDialog ?: VipDialog1(this)
                    .setTopText("发布动态")
                    .setTopBg(if (it.permission=="2")R.drawable.dialog_videocert_bg else R.drawable.dialog_vip_bg)

                if (it.permission=="1") vipDialog?.setTop("开通会员 立即查看") {
                    startActivity(this,VipRechargeActivity::class.java)
                } else if(it.permission=="2") vipDialog?.setTop("视频认证 立即查看") {
                    startActivity(this,AuthenticationActivity::class.java)
                }else{
                    vipDialog?.setTop("开通会员 立即查看") {
                        startActivity(this,VipRechargeActivity::class.java)
                    }
                }
               // Empty text or an empty hash string is sent to the server as null.
               return@flatMap DataRetrofit.addDynamic(if (edit.getTxt().isEmpty())null else edit.getTxt(),if (img.isEmpty())null else img.removeLast())
            }){
                // Closes whichever dialog this path opened: the tip dialog on the payment retry,
                // and the progress dialog otherwise.
                if(qn.isEmpty())
                    hideTipDialog()
                else
                    dialog?.dismiss()

                // A null result counts as a published post. A non-null result carries the price
                // for a paid post; for example, 5.0 is shown as 5元/次 because toInt drops the
                // fraction.
                if(it==null){
                    showToast("上传成功")
                    // The main screen turns to the square and reloads it, so the new post shows.
                    EventBus.getDefault().post(MainActivity.Notif())
                    finish()
                }else{
                    vipDialog?.setBottom("付费发布（${it.personalActivityPrice.toInt()}元/次）") {
                        showSheet(it.personalActivityPrice)
                    }
                    vipDialog?.show()

                }
            }

            return
        }

        // Uploads the head of the queue. On success its hash is appended, the file is removed and
        // upImg recurses, so files go strictly one after another.
        val path =uploadList[0].compressPath

      uploadManager.upFile(qn,path,{ hash->
          if(hash!=null){
              img = "$img$hash,"
              uploadList.removeAt(0)
              upImg(qn)
          }else{
              // A failed file stops the chain. The next tap on push resets img and rebuilds the
              // queue from selectList.
              dialog?.dismiss()
              hideTipDialog()
              showToast("上传失败")
          }
      },UploadOptions(null, null, false, UpProgressHandler { key, percent ->
          if(percent>=1){
             // Each finished file adds its share of the bar. With len 3, 1.0*100/3 truncates to
             // 33, so three files bring the bar to 99.
             bar!!.progress += (percent*100/len).toInt()
          }
      }, null))


    }

    private var tv: TextView?= null
    private var bar: ProgressBar?= null
    /**
     * Builds the non-cancellable progress dialog. tv and bar are filled only the first time, which
     * matches the single cached dialog.
     */
    fun dialog():MyDialog{
        val dialog = MyDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar, null, false)
        dialog.setContentView(view, 257)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)

        view.findViewById<TextView>(R.id.pro_title).text = "上传中"
        tv = tv ?: view.findViewById(R.id.pro_title)
        bar = bar ?: view.findViewById(R.id.pro_bar)

        return dialog
    }

    @SuppressLint("HandlerLeak")
    private val myHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 200) {
                upImg("")

            }else if(msg.what ==401){
                showToast("支付失败")

            }
        }
    }

    var vipDialog: VipDialog1?=null
    private var sheet: QMUIBottomSheet?=null
    fun showSheet(price:Double){
        // The sheet is built once, so the price captured on the first call is also used by later
        // calls.
        sheet=sheet ?: createSheet(this,price,"发布动态") { type ->
            onResult(DataRetrofit.orderDynamic(price.toString())
                .flatMap { DataRetrofit.pay(it.orderNo, type) }) {
                if (it != null) {
                   wakezfb(it.payOrder)
                }
            }
        }

        sheet!!.show()
    }

    fun wakezfb(orderno:String){
        // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a new thread. A
        // resultStatus of 9000 is taken as success.
        val runnable = Runnable {
            val map = PayTask(this).payV2(orderno, true)
            if (map["resultStatus"] == "9000") {
                myHandler.sendEmptyMessage(200)
            } else
                myHandler.sendEmptyMessage(401)

        }
        Thread(runnable).start()
    }

    val selectList= arrayListOf<LocalMedia>()
    val uploadList= arrayListOf<LocalMedia>()
    private lateinit var adapter: Adapter
    @SuppressLint("WrongConstant")
    private fun getImg() {
        // Removes the add tile so the picker receives only real images as its current selection.
        if(selectList.last().compressPath==null)
            selectList.remove(selectList.last())
        PermissionUtils.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA).callback(object : PermissionUtils.SimpleCallback {
            override fun onGranted() {

                // Opens a picker for up to nine compressed images with a camera entry; the result
                // arrives in onActivityResult under CHOOSE_REQUEST.
                PictureSelector.create(this@PushDynamicActivity)
                    .openGallery(PictureMimeType.ofImage())
                    .theme(R.style.picture_style)
                    .maxSelectNum(9)
                    .minSelectNum(1)
                    .glideOverride(480,800)
                    .imageSpanCount(4)
                    .selectionMode(PictureConfig.MULTIPLE)
                    .previewImage(false)
                    .isCamera(true)
                    .isZoomAnim(false)// 图片列表点击 缩放效果
                    .compress(true)// 是否压缩 true or false
                    .minimumCompressSize(100)
                    .synOrAsy(true)
                    .selectionMedia(selectList)
                    .forResult(PictureConfig.CHOOSE_REQUEST)

            }

            override fun onDenied() {
            showToast("无法获取权限，请手动开启")
                // The picker never opens, so the add tile removed above is restored here.
                selectList.add(LocalMedia())
                adapter.notifyDataSetChanged()
            }
        }).request()
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            // 图片选择结果回调
            val result:List<LocalMedia> = PictureSelector.obtainMultipleResult(data)

            // The picker returns the whole selection, so it replaces the list rather than adding
            // to it.
            selectList.clear()
            selectList.addAll(result)

        }
        // Also runs on cancel, which restores the add tile that getImg removed.
        if(selectList.size<1 || selectList.last().compressPath!=null)
            selectList.add(LocalMedia())
        adapter.notifyDataSetChanged()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Deletes the picker's cache directory files when the screen is destroyed.
        PictureFileUtils.deleteAllCacheDirFile(this)
    }
    /**
     * Grid cell that shows a picked image with its close button, or the add drawable with the
     * close button hidden for the placeholder.
     */
    class Adapter:BaseQuickAdapter<LocalMedia,BaseViewHolder>(R.layout.item_ablum){
        override fun convert(helper: BaseViewHolder?, item: LocalMedia?) {
            item?.let {
                val view=helper!!.getView<ImageView>(R.id.content)
               val close= helper.getView<View>(R.id.closed)

                helper.getView<View>(R.id.name).visibility=View.GONE
                // Registers the close button so its taps reach setOnItemChildClickListener.
                helper.addOnClickListener(R.id.closed)

                if(it.compressPath==null){
                    close.visibility=View.GONE
                    view.glide(R.drawable.add_phtot)

                }else{
                    view.glide(it.compressPath)
                    close.visibility=View.VISIBLE
                }
            }
        }
    }
}
