/*
 * Defines the LoadSir loading state. onCreateView supplies layout_loading, and a reload event
 * restarts the GIF held in iv_gif.
 */
package com.velvarel.base.layout

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View

import com.velvarel.base.R
import com.kingja.loadsir.callback.Callback

import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * LoadSir loading state whose layout holds an animated GIF in R.id.iv_gif.
 */
class LoadingCallback : Callback() {

    override fun onCreateView(): Int =R.layout.layout_loading

    /**
     * Finds the GifImageView in the state's view, casts its drawable to GifDrawable and starts
     * playback before reporting the event as handled.
     */
    override fun onReloadEvent(context: Context?, view: View?): Boolean {
        val ivGif = view?.findViewById<GifImageView>(R.id.iv_gif)
        val gifDrawable: Drawable? = ivGif?.drawable
        (gifDrawable as GifDrawable).start();

        return true
    }
}
