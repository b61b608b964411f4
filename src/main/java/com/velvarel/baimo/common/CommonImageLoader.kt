/*
 * Glide-backed media loader for the GPreviewActivity image preview screen. displayImage and
 * displayGifImage are identical apart from asBitmap versus asGif. Each listener reports to the
 * MySimpleTarget, and on failure it also shows a toast and closes the preview if that screen is on
 * top. Both listeners return false, so Glide still does its normal handling of the image view.
 * onStop and clearMemory simply forward to Glide.
 */
package com.velvarel.baimo.common

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.ActivityUtils
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.callenia.utils.utils.showToast
import com.previewlibrary.GPreviewActivity
import com.previewlibrary.loader.IZoomMediaLoader
import com.previewlibrary.loader.MySimpleTarget

class CommonImageLoader : IZoomMediaLoader {
    override fun displayImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) {

        // Glide.with(fragment) ties the request to the fragment's lifecycle.
        Glide.with(context)
            .asBitmap()
            .load(path)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    simpleTarget.onLoadFailed(null)
                    showToast("图片加载失败")
                    // Class names of the top activity are compared, so a failure finishes only the
                    // preview screen and never another activity.
                    if (ActivityUtils.getTopActivity().javaClass.name == GPreviewActivity::class.java.name)
                        ActivityUtils.getTopActivity().finish()
                    // Returning false lets Glide go on to its own failure handling for the target.
                    return false
                }

                override fun onResourceReady(resource: Bitmap?, model: Any?, target: Target<Bitmap>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Returning false lets Glide still put the bitmap into imageView.
                    simpleTarget.onResourceReady()
                    return false
                }
            }).into(imageView)
    }

    override fun displayGifImage(context: Fragment, path: String, imageView: ImageView, simpleTarget: MySimpleTarget) {

        Glide.with(context)
            .asGif()
            .load(path)
            .listener(object : RequestListener<GifDrawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<GifDrawable>?, isFirstResource: Boolean): Boolean {
                    simpleTarget.onLoadFailed(null)
                    showToast("图片加载失败")
                    if (ActivityUtils.getTopActivity().javaClass.name == GPreviewActivity::class.java.name)
                        ActivityUtils.getTopActivity().finish()
                    return false
                }

                override fun onResourceReady(resource: GifDrawable?, model: Any?, target: Target<GifDrawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    simpleTarget.onResourceReady()
                    return false
                }
            }).into(imageView)
    }

    override fun onStop(context: Fragment) {
        // Pauses this fragment's Glide requests.
        Glide.with(context).onStop()
    }

    override fun clearMemory(c: Context) {
        // Glide requires clearMemory to run on the main thread.
        Glide.get(c).clearMemory()

    }
}
