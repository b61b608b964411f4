/*
 * Photo-preview page that saves the shown picture on long press. A long press opens a bottom
 * sheet, and tapping its colose_tv view makes Glide load the bean's url as a Bitmap. When the
 * bitmap is ready, the sheet closes and ImgUtils writes the image to the gallery. A toast then
 * reports the result.
 */
package com.velvarel.baimo.view

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.callenia.utils.utils.showToast
import com.velvarel.baimo.R
import com.velvarel.baimo.utils.ImgUtils
import com.previewlibrary.view.BasePhotoFragment
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet

class UserFragment : BasePhotoFragment() {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val beanViewInfo = getBeanViewInfo()
        imageView?.setOnLongClickListener {
            val sheet = QMUIBottomSheet(activity)
            sheet.setContentView(R.layout.layout_save_img_bottom)
            sheet.contentView.findViewById<TextView>(R.id.colose_tv).setOnClickListener {
                // 下载图片并保存到相册
                Glide.with(imageView!!).asBitmap().load(beanViewInfo.url)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap?>?) {
                            // The sheet closes only when the bitmap arrives. If loading fails,
                            // this callback never runs and the sheet stays open.
                            sheet.dismiss()
                            if (ImgUtils.saveImageToGallery(activity!!, resource))
                                showToast("保存成功")
                            else
                                showToast("保存失败")
                        }
                    })
            }
            sheet.show()
            // false leaves the long press unconsumed.
            false
        }
    }
}
