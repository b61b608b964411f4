/*
 * Shows the user's album as a three-column grid padded to nine slots, where empty slots act as add
 * buttons. Loaded items come from DataRetrofit.myList() into the adapter, and a NeedRefrsh event
 * from SetPriceActivity triggers a reload. Tapping an empty slot opens a bottom sheet that picks
 * one file from the gallery or camera, and its result is forwarded to SetPriceActivity. Tapping a
 * filled slot opens SetPriceActivity with that item. Delete calls the server and then restores the
 * slot count with a placeholder.
 */
package com.velvarel.baimo.view.mine

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.PermissionUtils
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.callenia.utils.utils.glide
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.base.BaseActivity
import com.velvarel.baimo.utils.glide1
import com.velvarel.baimo.utils.toPx
import com.velvarel.network.model.AlbumTargetVo
import com.velvarel.network.network.DataRetrofit
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.luck.picture.lib.tools.PictureFileUtils
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet
import java.io.Serializable
import kotlinx.android.synthetic.main.activity_album.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class AlbumActivity : BaseActivity() {
    private var sheet: QMUIBottomSheet? = null
    private lateinit var adapter: Adapter
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        top.setTitle("相册")
        top.addLeftBackImageButton().setOnClickListener { finish() }
        // Three items per row, so the nine padded slots form a 3×3 grid.
        rv.layoutManager = GridLayoutManager(this, 3)
        adapter = Adapter()
        rv.adapter = adapter
        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                // Horizontal gaps of 3 and a top gap of 5 go through toPx. No bottom offset is
                // set.
                outRect.left = 3.toPx(this@AlbumActivity)
                outRect.right = 3.toPx(this@AlbumActivity)
                outRect.top = 5.toPx(this@AlbumActivity)
            }

        })
        initData()
        initListener()
        // Registered last and unregistered in onDestroy, so info() only runs while the activity
        // exists.
        EventBus.getDefault().register(this)
    }




    @Subscribe(threadMode = ThreadMode.MAIN)
    fun info(info: SetPriceActivity.NeedRefrsh) {
        // Fired by SetPriceActivity.NeedRefrsh. It reloads the list on the main thread, so the
        // grid reflects changes made on that screen.
        loadData()
    }

    override fun getContextViewId(): Int = R.layout.activity_album

    override fun initData() {
        super.initData()
        // The first lambda is the reload action passed to replaceView. The second receives the
        // loaded list and fills the adapter.
        rv.replaceView<List<AlbumTargetVo>>({ loadData() }) {
            loadService.showSuccess()
            adapter.setNewData(it)
            // 不足9个时用空项补齐，空项显示为添加按钮
            if (it.size < 9) {
                // Pads up to nine slots. For example, 4 items run i = 5..9 and add 5 placeholders,
                // for 9 slots in total. A list of 9 or more gets no padding.
                for (i in it.size + 1..9) {
                    val info = AlbumTargetVo()
                    info.url = null
                    adapter.addData(info)
                }
            }

        }
        loadData()

    }

    private fun loadData() {
        // The response goes to loadService.showWithConvertor instead of straight to the adapter.
        onResult(DataRetrofit.myList()) {
            loadService.showWithConvertor(it)
        }
    }

    override fun initListener() {
        super.initListener()
        adapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.img -> {
                    // A null url marks a placeholder slot, so tapping it starts adding a new item
                    // instead of editing one.
                    if (adapter.data[position].url != null) {
                        startActivity(SetPriceActivity::class.java) {
                            it.putExtra("data", adapter.data[position] as Serializable)
                            // Type 2 items are passed with isImg=false. Other types leave the
                            // extra unset.
                            if (adapter.data[position].type == 2) {
                                it.putExtra("isImg", false)
                            }
                        }
                    } else {
                        getImg()
                    }

                }
                R.id.delete -> {
                    showChoiseAlertDialog("删除", "确定删除吗？", "确定", "取消") {
                        showTipDialog("删除中")
                        // The position is the one captured at the click, and it is used again
                        // inside the server callback to remove the row.
                        onResult(DataRetrofit.albumDelete(adapter.data[position].id)) {
                            hideTipDialog()
                            // A null response leaves the list untouched, so the row stays on
                            // screen.
                            if (it != null) {
                                adapter.data.removeAt(position)
                                val info = AlbumTargetVo()
                                info.url = null
                                // Each removed item is replaced by a placeholder at the end, so
                                // the slot count stays the same, for example 9 before and 9 after.
                                adapter.addData(info)
                                adapter.notifyDataSetChanged()
                                showToast("删除成功")
                            }
                        }
                    }
                }
            }
        }
    }


    @SuppressLint("WrongConstant")
    fun getImg() {
        // The sheet is built on the first call only and reused after that, so its click listeners
        // are set up just once.
        sheet = sheet ?: QMUIBottomSheet(this@AlbumActivity).apply {
            setContentView(R.layout.sheet_choise)
            contentView.findViewById<TextView>(R.id.picture).setOnClickListener {
                dismiss()
                // Storage permissions are required before the gallery opens. If they are denied,
                // only a toast is shown.
                PermissionUtils.permission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            // Any media type may be chosen, with exactly one selection. The result
                            // comes back in onActivityResult under CHOOSE_REQUEST.
                            PictureSelector.create(this@AlbumActivity)
                                .openGallery(PictureMimeType.ofAll())// 全部PictureMimeType.ofImage() 图片
                                .theme(R.style.picture_style)// 主题样式设置
                                .maxSelectNum(1)// 最大图片选择数量
                                .minSelectNum(1)
                                .glideOverride(480, 800)// glide 加载宽高
                                .imageSpanCount(4)// 每行显示个数
                                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选
                                .previewImage(false)// 是否可预览图片
                                .isCamera(false)// 是否显示拍照按钮
                                .isZoomAnim(false)// 图片列表点击 缩放效果
                                .videoMaxSecond(15)
                                .videoMinSecond(3)
                                .compress(true)// 是否压缩
                                .synOrAsy(true)
                                .minimumCompressSize(100)// 小于多少kb的图片不压缩
                                .forResult(PictureConfig.CHOOSE_REQUEST)
                        }

                        override fun onDenied() {
                            showToast("无法获取权限，请手动开启")
                        }

                    }).request()
            }

            contentView.findViewById<TextView>(R.id.photo).setOnClickListener {
                dismiss()
                // The camera path also needs the CAMERA permission. It captures images only, with
                // no cropping.
                PermissionUtils.permission(
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
                )
                    .callback(object : PermissionUtils.SimpleCallback {
                        override fun onGranted() {
                            PictureSelector.create(this@AlbumActivity)
                                .openCamera(PictureMimeType.ofImage())
                                .enableCrop(false)
                                .compress(true)
                                .minimumCompressSize(100)
                                .synOrAsy(true)
                                .forResult(PictureConfig.CHOOSE_REQUEST)
                        }

                        override fun onDenied() {
                            showToast("无法获取权限，请手动开启")
                        }

                    }).request()
            }
            contentView.findViewById<TextView>(R.id.cancel).setOnClickListener {
                dismiss()
            }

        }
        sheet?.show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed picks fall through and do nothing.
        when (resultCode) {
            RESULT_OK -> {
                when (requestCode) {
                    // The gallery and the camera both use request code PictureConfig.CHOOSE_REQUEST and share this branch.
                    PictureConfig.CHOOSE_REQUEST -> {
                        val selectList = PictureSelector.obtainMultipleResult(data)
                        startActivity(SetPriceActivity::class.java) {
                            // Only the first selection is used. Both pickers are limited to one
                            // file.
                            val it1 = selectList[0]
                            // A compressed result passes compressPath with no isImg extra. An
                            // uncompressed one passes its raw path and isImg=false.
                            if (it1.isCompressed) {
                                it.putExtra("path", it1.compressPath)

                            } else {
                                it.putExtra("path", it1.path)
                                it.putExtra("isImg", false)

                            }
                        }
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Clears the picker's cache directory once the activity is gone.
        PictureFileUtils.deleteAllCacheDirFile(this)
    }

    /**
     * Binds AlbumTargetVo rows, where both real items and url-null placeholders share one layout.
     */
    class Adapter : BaseQuickAdapter<AlbumTargetVo, BaseViewHolder>(R.layout.item_ablum) {
        override fun convert(helper: BaseViewHolder?, item: AlbumTargetVo?) {
            if (item == null) return
            val img = helper!!.getView<ImageView>(R.id.img)
            val delete = helper.getView<View>(R.id.delete)
            val play = helper.getView<View>(R.id.play)
            val vImg = helper.getView<View>(R.id.v_img)
            // The price is converted with toInt() before display. The img and delete children are
            // registered here so the activity's item-child listener receives their taps.
            helper.setText(R.id.price, with(item.price.toInt()) { toString() })
                .addOnClickListener(R.id.img)
                .addOnClickListener(R.id.delete)
            // Placeholder slots show the add icon with delete, play and the video marker hidden.
            if (item.url == null) {
                img.glide(R.drawable.add_phtot)
                delete.visibility = View.GONE
                play.visibility = View.GONE
                vImg.visibility = View.GONE
            } else {
                // Type 1 goes through glide1. Any other type loads a bitmap frame from a URL built
                // by prefixing item.url with the video host, and shows the v_img marker.
                if (item.type == 1) {
                    img.glide1(item.url)
                    vImg.visibility = View.GONE
                } else {
                    Glide.with(img).asBitmap().load("http://video.example/${item.url}").into(img)
                    vImg.visibility = View.VISIBLE
                }
                // Real items always show delete and play, whatever their type.
                delete.visibility = View.VISIBLE
                play.visibility = View.VISIBLE
            }
        }

    }
}
