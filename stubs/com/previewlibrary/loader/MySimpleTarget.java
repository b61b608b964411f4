package com.previewlibrary.loader;

import android.graphics.drawable.Drawable;

/** Stand-in for ZoomPreviewPicture's MySimpleTarget: the loader reports how loading one image ended. */
public interface MySimpleTarget {
    void onResourceReady();

    void onLoadFailed(Drawable errorDrawable);
}
