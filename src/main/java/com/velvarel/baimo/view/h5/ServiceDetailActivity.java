/*
 * Shows either a privacy policy or a user agreement page in a WebView, chosen by the boolean
 * "isService" intent extra. True, or no extra at all, selects the privacy page. onCreate binds the
 * views and configures the WebView through createWebView before any URL is loaded. It then sets
 * the matching top bar title and loads the page. A nested WebChromeClient holds the activity
 * weakly and moves the progress bar forward as the page loads, hiding it when loading completes.
 */
package com.velvarel.baimo.view.h5;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.callenia.utils.utils.LogUtilKt;
import com.velvarel.baimo.R;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.lang.ref.WeakReference;

public class ServiceDetailActivity extends AppCompatActivity {

    private WebView web;
    private ProgressBar progress_bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_detail);
        QMUIStatusBarHelper.translucent(this);
        QMUIStatusBarHelper.setStatusBarLightMode(this);

        QMUITopBarLayout top = findViewById(R.id.top);
        web = findViewById(R.id.web);
        progress_bar = findViewById(R.id.progress_bar);
        // The settings must be in place before loadUrl below, so the first page already loads with
        // JavaScript and storage enabled.
        createWebView();

        top.addLeftBackImageButton().setOnClickListener(v -> {
            finish();
        });
        boolean isService = getIntent().getBooleanExtra("isService", true);
        top.setTitle(isService ? "隐私协议" : "用户协议");
        web.loadUrl(isService ? "http://app.example/privacy.html" : "http://app.example/user.html");
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView() {
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setDrawingCacheEnabled(true);
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        web.setOnLongClickListener(v -> true);
        ExplorerWebViewChromeClient webChromeClient = new ExplorerWebViewChromeClient(this);
        web.setWebChromeClient(webChromeClient);

        final WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        // "Latte" is appended with no separator, for example "...Safari/537.36" becomes
        // "...Safari/537.36Latte".
        settings.setUserAgentString(settings.getUserAgentString() + "Latte");//设置请求头信息
        //是否能缩放
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(true);//设置允许WebView使用File协议
        // file: URLs may be loaded, but scripts on such pages cannot read other files or reach
        // other origins.
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(true);//启用缓存
        settings.setDomStorageEnabled(true);//开启localStorage
        settings.setDatabaseEnabled(true);//开启数据库存储API权限
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    public static class ExplorerWebViewChromeClient extends WebChromeClient {

        /**
         * Held weakly so the WebView-owned client does not keep a finished activity alive. Each
         * use first checks get() for null.
         */
        private WeakReference<ServiceDetailActivity> activity;

        public ExplorerWebViewChromeClient(ServiceDetailActivity activity) {
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // Logs every progress value reported by the WebView.
            LogUtilKt.logE(newProgress);
            // Progress only moves forward: a 40 that arrives after 70 is ignored.
            if (activity.get() != null && newProgress > activity.get().progress_bar.getProgress()) {
                activity.get().progress_bar.setProgress(newProgress);
                // At 100 the bar is reset to 0 and hidden, so it does not stay on screen once
                // loading completes.
                if (newProgress >= 100) {
                    activity.get().progress_bar.setProgress(0);
                    activity.get().progress_bar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Reports the custom view as hidden right away, so fullscreen requests such as video
            // are declined rather than shown.
            callback.onCustomViewHidden();
        }

        /**
         * Nothing to undo, because a custom view is never shown.
         */
        @Override
        public void onHideCustomView() {
        }
    }

}
