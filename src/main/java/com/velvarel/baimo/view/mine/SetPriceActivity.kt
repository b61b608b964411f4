/*
 * Lets the user set a price for a photo or video and submit it, either repricing an existing album
 * item received as the "data" extra or uploading a new local file received as the "path" extra. An
 * empty path selects the existing-item mode, and a non-empty path selects upload mode. In upload
 * mode images go straight to Qiniu, while videos are first compressed on an io thread and then
 * uploaded. The hash returned by Qiniu is passed to loadData, which sends it with the type and
 * price to the album endpoint. Both requests in loadData post NeedRefrsh on EventBus and close the
 * activity whatever their result.
 */
package com.velvarel.baimo.view.mine

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.bumptech.glide.Glide
import com.dueeeke.videocontroller.StandardVideoController
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.gson
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.MyDialog
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.setType
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.model.AlbumTargetVo
import com.velvarel.network.network.DataRetrofit
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions
import com.hw.videoprocessor.VideoProcessor
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import kotlinx.android.synthetic.main.activity_set_price.*
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import java.io.File

class SetPriceActivity : BaseActivity() {
    var bar: ProgressBar? = null
    private var data: AlbumTargetVo? = null
    private var dialog: MyDialog? = null
    var path = ""
    var compressedPath: String? = null
    /**
     * Read from the "isImg" extra; false switches the display to the video player and the upload
     * to the compress-then-upload route.
     */
    private var isImg = true
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top.setTitle("红包照片")
        top.addLeftBackImageButton().setOnClickListener { finish() }
        path = intent.getStringExtra("path") ?: ""
        isImg = intent.getBooleanExtra("isImg", true)
        // Only the existing-item mode reads the "data" extra, so an empty path needs that extra to
        // be present and of this type.
        if (path.isEmpty()) data = intent.getSerializableExtra("data") as AlbumTargetVo
        if (path.isEmpty()) {
            photoView2.glide1(data!!.url)
            // The stored price is shown truncated to a whole number, e.g. 3.0 shows as "3", while
            // picker choices show with a 元 suffix.
            price.text = data!!.price.toInt().toString()
            priceNum = data!!.price
        } else {
            photoView2.glide(path)
        }
        lin.setRadiusAndShadow(5.toPx(this), 0, 0.8f)
        lin.setOnClickListener { choicePrice() }
        sub.setOnClickListener {
            if (path.isEmpty()) {
                loadData("")
            } else {
                loadImg()
            }
        }
        if (!isImg) {
            // data is set only when path is empty, so an existing video streams from the CDN
            // prefix plus its stored url, and a new one plays from the local file.
            if (data != null) {
                initPlayer("http://video.cdn.example/" + data!!.url!!)
            } else {
                initPlayer(path)
            }
            videoView.visibility = View.VISIBLE
            photoView2.visibility = View.GONE
        } else {
            videoView.visibility = View.GONE
            photoView2.visibility = View.VISIBLE
        }
    }

    /**
     * An existing item's price, or 1.0 for a new one, until the picker is used.
     */
    private var priceNum = 1.0
    /**
     * Filled lazily with "0" through "10", so a picker index equals its price, e.g. index 4 gives
     * "4元" and priceNum 4.0.
     */
    private val priceList = ArrayList<String>()
    private fun choicePrice() {
        if (priceList.isEmpty()) {
            for (i in 0..10) {
                priceList.add(i.toString())
            }
        }
        // The picker is built once and reused; its listener writes both the visible text and
        // priceNum.
        if (pricePickerView == null) {
            pricePickerView = setType(OptionsPickerBuilder(this@SetPriceActivity, OnOptionsSelectListener { options1, option2, options3, v ->
                price.text = priceList[options1] + "元"
                priceNum = priceList[options1].toDouble()
            })
                    .setSelectOptions(0), "选择价格")
                    .setLabels("元", "", "")
                    .build()
        }
        pricePickerView!!.setPicker(priceList)
        pricePickerView!!.show()
    }

    /**
     * 处理红包上传
     */
    fun loadData(s: String) {
        if (s.isEmpty()) {
            //不需上传照片，说明本来就是照片
            showTipDialog()
            // The refresh event and finish happen even when the result is null; only the success
            // toast depends on it.
            onResult(DataRetrofit.price(data!!.id, priceNum)) {
                hideTipDialog()
                if (it != null) {
                    showToast("设置成功")
                }
                EventBus.getDefault().post(NeedRefrsh())
                finish()
            }
        } else {
            val model = UpImgModel()
            model.url = s
            // 2 marks a video and 1 an image, following isImg.
            model.type = if (!isImg) 2 else 1
            model.price = priceNum
            // Serialized to JSON with the fields url (the Qiniu hash), type and price.
            val body = RequestBody.create(MediaType.parse("application/json"), model.gson())
            onResult(DataRetrofit.album(body)) {
                hideTipDialog()
                if (it != null) {
                    showToast("上传成功")
                }
                EventBus.getDefault().post(NeedRefrsh())
                finish()
            }
        }
    }

    private var pricePickerView: OptionsPickerView<String>? = null

    /**
     * Posted after either request in loadData so listeners can reload their data.
     */
    class NeedRefrsh {
        var isNeed = true
    }

    /**
     * 处理上传
     */
    private fun loadImg() {
        if (path.isEmpty()) {
            showToast("图片错误")
            finish()
            return
        }
        if (isImg) {
            //图片
            showTipDialog("上传中")
            //获取七牛云上传Token
            onResult(DataRetrofit.qnToken("bmlg_img")) {
                if (it == null) {
                    hideTipDialog()
                    return@onResult
                }
                //上传图片
                uploadManager.put(path, null, it.qnToken, UpCompletionHandler { key, info, res ->
                    //res包含hash、key等信息，具体字段取决于上传策略的设置
                    if (info.isOK) {
                        hideTipDialog()
                        val hash = res.getString("hash")
                        loadData(hash)
                    } else {
                        hideTipDialog()
                        showToast("上传失败")
                    }
                }, null)
            }
        } else {
            //视频
            subVideo()
        }
    }

    private var tv: TextView? = null
    /**
     * Built from the app-wide upload configuration and shared by the image and video uploads.
     */
    val uploadManager = UploadManager(App.app.config)
    /**
     * tv and bar are assigned only while null, so they keep the views of the first dialog
     * inflated; callers store the result in dialog so one dialog serves both compression and
     * upload.
     */
    private fun dialog(): MyDialog {
        var dialog = MyDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar, null, false)
        dialog.setContentView(view, 257)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        tv = tv ?: view.findViewById(R.id.pro_title)
        bar = bar ?: view.findViewById(R.id.pro_bar)
        return dialog
    }

    private fun subVideo() {

        // A fixed folder under external storage named after the package; mkdirs also creates any
        // missing parent folders.
        var dir = Environment.getExternalStorageDirectory().absolutePath + "/" + App.app.packageName + "/" + "videoProcessor/"
        var file = File(dir)
        if (!file.exists()) {
            //创建文件夹
            file.mkdirs()
        }
        dialog = dialog ?: dialog()
        bar!!.max = 100
        bar!!.progress = 0
        tv!!.text = "压缩中"
        dialog!!.show()
        // The fixed file name means each compression overwrites the previous output, and onDestroy
        // deletes this file.
        compressedPath = dir + "video.mp4"
        // Compression runs on an io thread, and the result is handled on the main thread. The
        // emitted value is ignored, because upVideo reads compressedPath.
        onResult(Observable.just(this).subscribeOn(Schedulers.io())
                //耗时操作，在子线程执行
                .map {
                    //处理过程代码
                    VideoProcessor.processor(it)
                            .input(path)
                            .output(compressedPath)
                            .progressListener({ progress ->
                                bar!!.progress = (progress * 100).toInt()
                            })
                            .process()
                    path
                }
                .observeOn(AndroidSchedulers.mainThread())) { //更新UI
            //处理结果代码
            dialog?.dismiss()
            // Runs only after process() has returned, so the compressed file is complete before
            // the upload starts.
            upVideo()
        }
    }

    /**
     * Scales the upload fraction by 100 for the bar, e.g. 0.5 sets 50.
     */
    class Bar(private val bar: ProgressBar) : UpProgressHandler {
        override fun progress(key: String?, percent: Double) {
            bar.progress = (percent * 100).toInt()
        }
    }

    private fun upVideo() {
        dialog = dialog ?: dialog()
        dialog!!.show()
        // Reuses the compression dialog, with the same bar reset to zero for upload progress.
        tv!!.text = "上传中"
        bar!!.max = 100
        bar!!.progress = 0
        //上传视频
        onResult(DataRetrofit.qnToken("bmlg_video")) {
            if (it != null) {
                // The compressed file at compressedPath is uploaded, not the original path.
                uploadManager.put(compressedPath, null, it.qnToken, UpCompletionHandler { key, info, res ->
                    dialog?.dismiss()
                    // The dialog is dismissed before the outcome is checked, so a failure leaves
                    // only a toast and the user can submit again.
                    if (info.isOK) {
                        val hash = res.getString("hash")
                        loadData(hash)
                    } else {
                        showToast("上传异常，请重试")
                    }
                }, UploadOptions(null, null, false, Bar(bar!!), null))
            } else {
                dialog?.dismiss()
                showToast("上传异常，请重试")
            }
        }
    }

    private fun initPlayer(url: String) {
        val controller = StandardVideoController(this)
        // Glide loads the same url as a bitmap into the controller's thumbnail, giving a preview
        // before playback.
        Glide.with(controller.thumb).asBitmap().load(url).into(controller.thumb)
        videoView.setUrl(url)
        videoView.setVideoController(controller)
    }

    override fun getContextViewId(): Int = R.layout.activity_set_price
    override fun onBackPressed() {
        try {
            // If the player does not handle back, the default handling runs once; either way it
            // returns. An exception from the player falls through to the default handling.
            if (!videoView.onBackPressed()) {
                super.onBackPressed()
            }
            return
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Reached only when the player call threw.
        super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Playback pauses with the activity and resumes in onResume.
        videoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        videoView?.resume()
    }


    override fun onDestroy() {
        super.onDestroy()
        videoView?.release()
        // Removes the compressed copy so uploads leave no file behind; the original file at path
        // is left as it is.
        compressedPath?.apply {
            val file = File(this)
            if (file.exists()) {
                file.delete()
            }
        }
        // Clearing these drops the references to the dialog and its views once the activity is
        // gone.
        dialog = null
        bar = null
        tv = null
        compressedPath = null
    }

    /**
     * Request body for the album endpoint; the defaults 0 and 0.0 are replaced in loadData before
     * sending.
     */
    class UpImgModel {
        var url = ""
        var type = 0
        var price = 0.0
    }
}
