/*
 * A Parcelable preview item: a picture path and an optional video URL, written out and read back
 * in the same order.
 */
package com.velvarel.baimo.model

import android.os.Parcel
import android.os.Parcelable
import com.previewlibrary.enitity.IThumbViewInfo

/**
 * A picture, or a video with its cover, handed to the preview screen.
 */
class Album(private val path: String, private val video: String? = null) : IThumbViewInfo {
    override fun getUrl() = path

    override fun getVideoUrl() = video

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Path goes first, then video, which is the order createFromParcel reads them in. A null
        // video is carried as null.
        dest.writeString(path)
        dest.writeString(video)
    }

    /**
     * Named CREATOR so the class gets the static CREATOR field that Android looks up when
     * unparcelling.
     */
    companion object CREATOR : Parcelable.Creator<Album> {
        override fun createFromParcel(source: Parcel) = Album(source.readString()!!, source.readString())

        override fun newArray(size: Int) = arrayOfNulls<Album>(size)
    }
}
