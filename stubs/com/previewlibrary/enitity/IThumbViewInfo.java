package com.previewlibrary.enitity;

import android.os.Parcelable;

/** Stand-in for ZoomPreviewPicture's IThumbViewInfo: one previewed item, an image url and, for a video, its url (else null). */
public interface IThumbViewInfo extends Parcelable {
    String getUrl();

    String getVideoUrl();
}
