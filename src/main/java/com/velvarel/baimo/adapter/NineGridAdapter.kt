/*
 * Feeds Album items to the nine-grid image view, passing each item's url to glide1 on its
 * ImageView and skipping null items.
 */
package com.velvarel.baimo.adapter

import android.content.Context
import android.widget.ImageView

import com.jaeger.ninegridimageview.NineGridImageViewAdapter
import com.velvarel.baimo.model.Album
import com.velvarel.baimo.utils.glide1

class NineGridAdapter:NineGridImageViewAdapter<Album> (){

    override fun onDisplayImage(context: Context, imageView: ImageView, t: Album?) {
        t?.let { imageView.glide1(it.url) }
    }
}
