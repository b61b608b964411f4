/*
 * Lets the user pick or record a short video, compress it, upload it to Qiniu storage and send the
 * stored file's hash to the server as video verification. onCreate wires the buttons and loads the
 * verification status through getData, then shows or hides sections according to that status.
 * choise opens the picker once storage permission is granted, and onActivityResult stores the
 * chosen path. subVideo compresses on an io thread into a fixed file, then upVideo gets a token,
 * uploads that file and reports the hash. One progress dialog, with its title and bar, is built
 * lazily and shared by both stages, and onDestroy deletes the compressed file.
 */
package com.velvarel.baimo.view.mine

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.blankj.utilcode.util.PermissionUtils
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.App
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.common.MyDialog
import com.velvarel.baimo.model.Cache
import com.velvarel.baimo.utils.toPx
import com.velvarel.baimo.view.main.fragment.MineFragment
import com.velvarel.network.model.VideoCodeVo
import com.velvarel.network.network.DataRetrofit
import com.hw.videoprocessor.VideoProcessor
import com.hw.videoprocessor.util.VideoProgressListener
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.qiniu.android.storage.UpCompletionHandler
import com.qiniu.android.storage.UpProgressHandler
import com.qiniu.android.storage.UploadManager
import com.qiniu.android.storage.UploadOptions

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_authentication.*
import org.greenrobot.eventbus.EventBus

class AuthenticationActivity : BaseActivity() {
    /**
     * Filled only by dialog() from the dialog layout; subVideo and upVideo dereference tv and bar
     * with !!, so each first runs dialog ?: dialog() to make sure they exist.
     */
    private var tv: TextView? = null
    var bar: ProgressBar? = null
    val uploadManager = UploadManager(App.app.config)
    /**
     * An empty string means no video is chosen; subVideo refuses to start on it, and the delete
     * button resets it.
     */
    var inputVideoPath = ""
    var dialog: MyDialog? = null
    /**
     * Output of compression, input of the upload, and the file removed in onDestroy; stays null
     * until subVideo runs.
     */
    var path: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        top.setTitle("视频认证")
        top.addLeftBackImageButton().setOnClickListener { finish() }
        back.setOnClickListener { finish() }
        lin1.setRadiusAndShadow(10.toPx(this), 1.toPx(this), 1f)
        lin2.setRadiusAndShadow(10.toPx(this), 1.toPx(this), 1f)
        lin3.setRadiusAndShadow(10.toPx(this), 1.toPx(this), 1f)
        sub.setOnClickListener { subVideo() }
        img.setOnClickListener { choise() }
        delete_photo.setOnClickListener {
            inputVideoPath = ""
            img.glide(R.drawable.add_phtot)
        }

        // Status 0 and 3 show tv1 with the code and the submit area, and 3 also shows a toast; 1
        // shows lin and collapses scroll; 2 marks the cached user as verified, posts VideoCert and
        // swaps the upload sections for lin4. Any other status changes nothing.
        scroll.replaceView<VideoCodeVo>({
            getData()
        }) {
            when (it.status) {
                0 -> {
                    tv1.text = "百陌 " + it.videoCode
                    lin.visibility = View.GONE
                    lin4.visibility = View.GONE
                    scroll.visibility = View.VISIBLE
                }
                1 -> {
                    lin.visibility = View.VISIBLE
                    // scroll stays VISIBLE but gets new params copied from its current ones with
                    // height 0, so it takes no space.
                    val params = FrameLayout.LayoutParams(scroll.layoutParams)
                    params.height = 0
                    scroll.layoutParams = params
                }
                2 -> {
                    Cache.userInfo!!.isVideoCert = 1
                    EventBus.getDefault().post(MineFragment.VideoCert())
                    scroll.visibility = View.VISIBLE
                    lin2.visibility = View.GONE
                    lin3.visibility = View.GONE
                    sub.visibility = View.GONE
                    lin4.visibility = View.VISIBLE
                }
                3 -> {
                    "认证失败请重新认证".showToast()
                    tv1.text = "百陌 " + it.videoCode
                    lin.visibility = View.GONE
                    lin4.visibility = View.GONE
                    scroll.visibility = View.VISIBLE
                }
            }
        }
        // getData is handed to replaceView and also called here, so a request goes out as soon as
        // the screen is created.
        getData()
    }

    private fun getData() {
        DataRetrofit.videoCode().onResult {
            // The response is not read here; loadService receives it.
            loadService.showWithConvertor(it)
        }
    }

    @SuppressLint("WrongConstant")
    private fun choise() {
        // The picker opens only after READ_EXTERNAL_STORAGE is granted; a denial shows a toast and
        // nothing else.
        PermissionUtils.permission("android.permission.READ_EXTERNAL_STORAGE").callback(object : PermissionUtils.SimpleCallback {
            override fun onDenied() {
                "无法获取权限，请手动开启".showToast()
            }

            // Single selection of one video, camera allowed, recordings limited to 3 to 15
            // seconds; the choice comes back through onActivityResult with CHOOSE_REQUEST.
            override fun onGranted() {
                //自由配置选项
                PictureSelector.create(this@AuthenticationActivity)
                        .openGallery(PictureMimeType.ofVideo())
                        .theme(R.style.picture_style)
                        .maxSelectNum(1)
                        .minSelectNum(1)
                        .glideOverride(480, 800)
                        .imageSpanCount(4)
                        .selectionMode(PictureConfig.SINGLE)
                        .previewImage(false)
                        .isCamera(true)
                        .isZoomAnim(false)
                        .videoQuality(15)
                        .videoMaxSecond(15)
                        .videoMinSecond(3)
                        .synOrAsy(true)
                        .forResult(PictureConfig.CHOOSE_REQUEST)
            }
        }).request()
    }

    private fun subVideo() {
        if (inputVideoPath.isEmpty()) {
            "请选择视频".showToast()
            return
        }
        val externalStorageDirectory = Environment.getExternalStorageDirectory()
        // Output folder under external storage, named after the package; it is created when
        // missing.
        val dir = "${externalStorageDirectory.absolutePath}/${App.app.packageName}/videoProcessor/"
        val file = File(dir)
        if (!file.exists()) {
            file.mkdirs()
        }
        // The dialog is reused across submissions, so the bar is reset to 0 of 100 each time.
        dialog = dialog ?: dialog()
        bar!!.max = 100
        bar!!.progress = 0
        tv!!.text = "压缩中"
        dialog!!.show()
        // A fixed file name, so each submission overwrites the previous compressed video.
        path = dir + "video.mp4"
        // just(this) only starts the chain; map runs the blocking compression on an io thread and
        // emits path, and the result is handled on the main thread. A fraction of 0.42 shows as 42
        // on the bar.
        Observable.just(this)
                .subscribeOn(Schedulers.io())
                .map {
                    VideoProcessor.processor(this@AuthenticationActivity)
                            .input(inputVideoPath)
                            .output(path)
                            .progressListener(object : VideoProgressListener {
                                override fun onProgress(fraction: Float) {
                                    bar!!.progress = (fraction * 100).toInt()
                                }

                            })
                            .process()
                    path
                }.observeOn(AndroidSchedulers.mainThread())
                .onResult {
                    // Upload starts only after compression finishes; upVideo shows the same dialog
                    // again with a new title.
                    dialog?.dismiss()
                    upVideo()
                }
    }

    private fun dialog(): MyDialog {
        val dialog = MyDialog(this)
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_progressbar, null, false)
        dialog.setContentView(view, 257)
        // The dialog cannot be closed by back or an outside touch, so the user waits for each
        // stage to finish.
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        // The elvis keeps the views found the first time, which match the one dialog that is then
        // reused.
        tv = tv ?: view.findViewById(R.id.pro_title)
        bar = bar ?: view.findViewById(R.id.pro_bar)
        return dialog
    }

    private fun upVideo() {
        dialog = dialog ?: dialog()
        dialog!!.show()
        tv!!.text = "上传中"
        bar!!.max = 100
        bar!!.progress = 0
        DataRetrofit.qnToken("bmlg_video").onResult {
            // Without a token, or when the upload fails, the dialog closes and the user is told.
            if (it == null) {
                dialog?.dismiss()
                "上传异常，请重试".showToast()
            }
            it?.let {
                // The key is null; on success the "hash" field of the response JSON goes to
                // DataRetrofit.video, and a non-null reply closes this screen. A null reply only
                // dismisses the dialog.
                uploadManager.put(path, null, it.qnToken, UpCompletionHandler { key, info, response ->
                    if (info.isOK) {
                        DataRetrofit.video(response.getString("hash")).onResult {
                            dialog?.dismiss()
                            if (it != null) {
                                finish()
                                "上传成功".showToast()
                            }
                        }
                    } else {
                        dialog?.dismiss()
                        "上传异常，请重试".showToast()
                    }
                }, UploadOptions(null, null, false, UpProgressHandler { key, percent ->
                    bar!!.progress = (percent * 100).toInt()
                }, null))
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only successful results from the video picker are handled; a cancelled pick leaves the
        // earlier choice in place.
        if (resultCode == RESULT_OK && requestCode == PictureConfig.CHOOSE_REQUEST) {
            val selectList = PictureSelector.obtainMultipleResult(data)
            if (selectList.size > 0) {
                delete_photo.visibility = View.VISIBLE
            } else {
                delete_photo.visibility = View.GONE
            }
            // The picker allows only one item, so the first entry is the chosen video and its path
            // becomes the compression input.
            img.glide(selectList[0].path)
            inputVideoPath = selectList[0].path
        }
    }

    override fun getContextViewId() = R.layout.activity_authentication

    override fun onDestroy() {
        super.onDestroy()
        // Removes the compressed file if subVideo ever set path; otherwise nothing is deleted.
        path?.let { File(it).delete() }
    }
}
