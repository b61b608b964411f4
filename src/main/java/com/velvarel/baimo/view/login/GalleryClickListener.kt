/*
 * Handles the album choice of the same bottom sheet: it closes the sheet, asks for storage read
 * and write permission, and on grant opens the picture selector's gallery with no camera tile and
 * no preview, cropped and compressed much like the camera path. The chosen image reaches the
 * activity under PictureConfig.CHOOSE_REQUEST, the same request code the camera listener uses, so
 * one result handler serves both sources.
 */
package com.velvarel.baimo.view.login

import android.view.View
import com.blankj.utilcode.util.PermissionUtils
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

/**
 * 相册
 */
class GalleryClickListener(private val sheet: QMUIBottomSheet,private val activity:EditInfoActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The sheet is closed before anything else, so it goes away even when permission is
        // denied.
        sheet.dismiss()
        PermissionUtils.permission(
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        )
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {   //将Act实例传给pictureSelector
                    // maxSelectNum(1), minSelectNum(1) and SINGLE mode together limit each pick to
                    // exactly one image.
                    PictureSelector.create(activity).openGallery(PictureMimeType.ofImage()) //全部.PictureMimeType.ALL() / 图片 视频
                        .theme(R.style.picture_style)
                        .maxSelectNum(1)
                        .minSelectNum(1)// 最少选择数
                        .glideOverride(480, 800) //最大 宽、高
                        .imageSpanCount(4)// 每行显示个数
                        .selectionMode(PictureConfig.SINGLE)
                        .previewImage(false)// 预览图片
                        .isCamera(false)
                        .imageFormat(PictureMimeType.PNG)
                        .isZoomAnim(true)  // 图片列表点击 缩放效果 默认true
                        .enableCrop(true)// 是否裁剪
                        .compress(true)// 是否压缩
                        .freeStyleCropEnabled(true)  //自由选择比例
                        .circleDimmedLayer(false)// 是否圆形裁剪
                        .showCropFrame(true)// 是否显示裁剪矩形边框
                        .showCropGrid(true)// 是否显示裁剪矩形网格
                        .withAspectRatio(1, 1)
                        .minimumCompressSize(100)// 小于xx kb的图片不压缩
                        .synOrAsy(true)//同步true或异步false 压缩 默认同步
                        .rotateEnabled(false)   //旋转
                        .scaleEnabled(true)   //缩放
                        .isDragFrame(false) //能不能拖动裁剪框
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                }

                // On denial only a toast is shown, the gallery is not opened, and the sheet stays
                // closed.
                override fun onDenied() {
                    showToast("无法获取权限，请手动开启")
                }
            }).request()




    }
}
