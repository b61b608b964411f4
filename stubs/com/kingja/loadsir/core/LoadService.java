/*
 * A new view is inflated each time a non-success state is shown, whereas the real LoadService
 * keeps one view per state and reuses it.
 */
package com.kingja.loadsir.core;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.callback.SuccessCallback;

import java.util.Map;

/** Stand-in for LoadSir's LoadService: puts the target in a FrameLayout at its place and shows one state's layout over it (the target is hidden meanwhile). */
public class LoadService<T> {
    private final FrameLayout loadLayout;
    private final View successView;
    private final Callback.OnReloadListener listener;
    private final Convertor<T> convertor;
    private final Map<Class<? extends Callback>, Callback> callbacks;
    private Class<? extends Callback> currentCallback = SuccessCallback.class;
    private View callbackView;

    LoadService(Object target, Callback.OnReloadListener listener, Convertor<T> convertor,
                Map<Class<? extends Callback>, Callback> callbacks, Class<? extends Callback> defaultCallback) {
        successView = target instanceof Activity
                ? ((ViewGroup) ((Activity) target).findViewById(android.R.id.content)).getChildAt(0)
                : (View) target;
        this.listener = listener;
        this.convertor = convertor;
        this.callbacks = callbacks;
        loadLayout = new FrameLayout(successView.getContext());
        ViewGroup parent = (ViewGroup) successView.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(successView);
            ViewGroup.LayoutParams lp = successView.getLayoutParams();
            parent.removeViewAt(index);
            parent.addView(loadLayout, index, lp);
        }
        loadLayout.addView(successView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (defaultCallback != null) showCallback(defaultCallback);
    }

    // Clicking a state's view calls its onReloadEvent and, unless that returns true, the reload listener.
    public void showCallback(Class<? extends Callback> callbackClass) {
        if (callbackView != null) loadLayout.removeView(callbackView);
        callbackView = null;
        currentCallback = callbackClass;
        if (callbackClass == SuccessCallback.class) {
            successView.setVisibility(View.VISIBLE);
            return;
        }
        // A class that was never added gives null here and fails on the next line, whereas the
        // real LoadSir throws IllegalArgumentException for it.
        Callback callback = callbacks.get(callbackClass);
        callbackView = LayoutInflater.from(loadLayout.getContext()).inflate(callback.onCreateView(), loadLayout, false);
        callbackView.setOnClickListener(v -> {
            if (!callback.onReloadEvent(v.getContext(), v)) listener.onReload(v);
        });
        successView.setVisibility(View.INVISIBLE);
        loadLayout.addView(callbackView);
    }

    public void showSuccess() {
        showCallback(SuccessCallback.class);
    }

    public void showWithConvertor(T t) {
        showCallback(convertor.map(t));
    }

    public FrameLayout getLoadLayout() {
        return loadLayout;
    }

    public Class<? extends Callback> getCurrentCallback() {
        return currentCallback;
    }
}
