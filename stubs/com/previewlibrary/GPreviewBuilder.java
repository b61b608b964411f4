/*
 * A preview can only be started from a Fragment here, whereas the real builder also has
 * from(Activity), and IndicatorType lacks the real Dot value.
 */
package com.previewlibrary;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.view.BasePhotoFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ZoomPreviewPicture's GPreviewBuilder: collects the items, start index, page fragment
 * class and options, and start() opens GPreviewActivity with them. setDrag has no effect.
 */
public class GPreviewBuilder {
    public enum IndicatorType { Number }

    public interface OnVideoPlayerListener {
        void onPlayerVideo(String url);
    }

    // The video listener cannot travel in an Intent, so the pages read it from here.
    public static OnVideoPlayerListener videoPlayerListener;
    private final Fragment fragment;
    private final Intent intent;

    private GPreviewBuilder(Fragment fragment) {
        this.fragment = fragment;
        intent = new Intent(fragment.requireContext(), GPreviewActivity.class);
    }

    public static GPreviewBuilder from(Fragment fragment) {
        return new GPreviewBuilder(fragment);
    }

    public <T extends IThumbViewInfo> GPreviewBuilder setData(List<T> list) {
        intent.putParcelableArrayListExtra("items", new ArrayList<>(list));
        return this;
    }

    public GPreviewBuilder setUserFragment(Class<? extends BasePhotoFragment> className) {
        intent.putExtra("fragment", className.getName());
        return this;
    }

    public GPreviewBuilder setCurrentIndex(int index) {
        intent.putExtra("index", index);
        return this;
    }

    public GPreviewBuilder setSingleFling(boolean singleFling) {
        intent.putExtra("singleFling", singleFling);
        return this;
    }

    public GPreviewBuilder setDrag(boolean drag) {
        return this;
    }

    public GPreviewBuilder setType(IndicatorType type) {
        intent.putExtra("indicator", true);
        return this;
    }

    public GPreviewBuilder setOnVideoPlayerListener(OnVideoPlayerListener listener) {
        videoPlayerListener = listener;
        return this;
    }

    public void start() {
        fragment.startActivity(intent);
    }
}
