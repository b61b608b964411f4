/*
 * Handles the camera choice of a bottom sheet: it closes the sheet, asks for camera and storage
 * permissions, and only once they are granted opens the picture selector in camera mode, with a
 * crop that starts square but can be freely resized and with compression. The photo reaches the
 * activity's result handling under PictureConfig.CHOOSE_REQUEST, so EditInfoActivity must
 * recognise that request code. On denial only a toast is shown.
 */
package com.velvarel.baimo.view.login

import android.view.View
import com.blankj.utilcode.util.PermissionUtils
import com.callenia.utils.utils.showToast
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

/**
 * 相机
 */
class CameraClickListener(private val sheet: QMUIBottomSheet,private val activity:EditInfoActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        // The sheet is dismissed before the permission request, so it goes away whether or not
        // permissions are granted.
        sheet.dismiss()
        PermissionUtils.permission(
            "android.permission.CAMERA",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"
        )
            .callback(object : PermissionUtils.SimpleCallback {
                override fun onGranted() {
                    PictureSelector.create(activity)
                        .openCamera(PictureMimeType.ofImage()) //全部.PictureMimeType.ALL() / 图片 视频
                        .enableCrop(true)// 是否裁剪
                        .compress(true)// 是否压缩
                        .circleDimmedLayer(false)// 是否圆形裁剪
                        .showCropFrame(true)// 是否显示裁剪矩形边框
                        .showCropGrid(true)// 是否显示裁剪矩形网格
                        .withAspectRatio(1, 1)
                        .freeStyleCropEnabled(true)  //自由选择比例
                        .minimumCompressSize(100)// 小于xx kb的图片不压缩
                        .rotateEnabled(false)   //旋转
                        .synOrAsy(true)//同步true或异步false 压缩 默认同步
                        .scaleEnabled(true)   //缩放
                        .isDragFrame(false) //能不能拖动裁剪框
                        .forResult(PictureConfig.CHOOSE_REQUEST)
                }

                override fun onDenied() {
                    showToast("无法获取权限，请手动开启")
                }
            }).request()


    }
}
