/*
 * The library's own XML attributes are not read, so the gap stays at 4dp, whereas the real view
 * takes its gap, show style and sizes from attributes.
 */
package com.jaeger.ninegridimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.List;

/**
 * Stand-in for NineGridImageView: lays out up to nine square ImageViews, one column for a single
 * image and three otherwise; the adapter fills each one and taps go to the click listener.
 */
public class NineGridImageView<T> extends ViewGroup {
    private NineGridImageViewAdapter<T> adapter;
    private ItemImageClickListener<T> listener;
    private final int gap = (int) (4 * getResources().getDisplayMetrics().density);

    public NineGridImageView(Context context) {
        super(context);
    }

    public NineGridImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NineGridImageViewAdapter<T> getAdapter() {
        return adapter;
    }

    public void setAdapter(NineGridImageViewAdapter<T> adapter) {
        this.adapter = adapter;
    }

    public void setItemImageClickListener(ItemImageClickListener<T> listener) {
        this.listener = listener;
    }

    public void setImagesData(List<T> list) {
        removeAllViews();
        for (int i = 0; i < Math.min(list.size(), 9); i++) {
            ImageView view = new ImageView(getContext());
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            int index = i;
            view.setOnClickListener(v -> {
                if (listener != null) listener.onItemImageClick(getContext(), view, index, list);
            });
            addView(view);
            adapter.onDisplayImage(getContext(), view, list.get(i));
        }
    }

    private int columns() {
        return getChildCount() == 1 ? 1 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cols = columns();
        int cell = (width - getPaddingLeft() - getPaddingRight() - gap * (cols - 1)) / cols;
        int rows = (getChildCount() + cols - 1) / cols;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, rows == 0 ? 0 : rows * cell + (rows - 1) * gap + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cols = columns();
        for (int i = 0; i < getChildCount(); i++) {
            int cell = getChildAt(i).getMeasuredWidth();
            int x = getPaddingLeft() + (i % cols) * (cell + gap);
            int y = getPaddingTop() + (i / cols) * (cell + gap);
            getChildAt(i).layout(x, y, x + cell, y + cell);
        }
    }
}
