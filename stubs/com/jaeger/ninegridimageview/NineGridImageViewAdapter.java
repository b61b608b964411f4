package com.jaeger.ninegridimageview;

import android.content.Context;
import android.widget.ImageView;

/** Stand-in for NineGridImageView's adapter: puts one item's image into its ImageView. */
public abstract class NineGridImageViewAdapter<T> {
    public abstract void onDisplayImage(Context context, ImageView imageView, T t);
}
