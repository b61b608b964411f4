/*
 * The image sits in a plain ImageView, so there is no pinch zoom or drag-to-close of the kind the
 * real page's zoomable view gives.
 */
package com.previewlibrary.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.previewlibrary.GPreviewBuilder;
import com.previewlibrary.ZoomMediaLoader;
import com.previewlibrary.enitity.IThumbViewInfo;
import com.previewlibrary.loader.IZoomMediaLoader;
import com.previewlibrary.loader.MySimpleTarget;

/**
 * Stand-in for ZoomPreviewPicture's BasePhotoFragment: one preview page showing its item's image
 * through the registered loader; a tap plays the item's video, or closes the preview on single fling.
 */
public class BasePhotoFragment extends Fragment {
    protected ImageView imageView;

    public IThumbViewInfo getBeanViewInfo() {
        return requireArguments().getParcelable("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        IThumbViewInfo info = getBeanViewInfo();
        FrameLayout root = new FrameLayout(requireContext());
        imageView = new ImageView(requireContext());
        root.addView(imageView);
        if (info.getVideoUrl() != null) {
            ImageView play = new ImageView(requireContext());
            play.setImageResource(android.R.drawable.ic_media_play);
            root.addView(play, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        imageView.setOnClickListener(v -> {
            if (info.getVideoUrl() != null) GPreviewBuilder.videoPlayerListener.onPlayerVideo(info.getVideoUrl());
            else if (requireArguments().getBoolean("singleFling")) requireActivity().finish();
        });
        MySimpleTarget target = new MySimpleTarget() {
            @Override
            public void onResourceReady() {
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                if (errorDrawable != null) imageView.setImageDrawable(errorDrawable);
            }
        };
        IZoomMediaLoader loader = ZoomMediaLoader.getInstance().getLoader();
        if (info.getUrl().toLowerCase().endsWith(".gif")) loader.displayGifImage(this, info.getUrl(), imageView, target);
        else loader.displayImage(this, info.getUrl(), imageView, target);
        return root;
    }

    @Override
    public void onStop() {
        super.onStop();
        ZoomMediaLoader.getInstance().getLoader().onStop(this);
    }
}
