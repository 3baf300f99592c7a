// Stand-in for the AgentWeb library: an Android WebView in a given parent.
package com.just.agentweb;

import android.app.Activity;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/**
 * Puts the WebView into the given parent with the given layout params and clients, with a thin
 * progress bar of the indicator colour along its top, and the error layout in its place when the
 * main frame fails; a click on the error layout's click view (the whole layout when the id is -1)
 * loads the page again.
 */
public class AgentWeb {
    private final Builder builder;
    private WebView webView;
    private View errorView;
    private ClipDrawable indicator;

    public interface WebCreator {
        WebView getWebView();
    }

    public interface WebLifeCycle {
        void onDestroy();
    }

    private AgentWeb(Builder builder) {
        this.builder = builder;
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public AgentWeb ready() {
        if (webView != null) {
            return this;
        }
        webView = new WebView(builder.activity);
        WebViewClient webViewClient = builder.webViewClient != null ? builder.webViewClient : new WebViewClient();
        WebChromeClient webChromeClient = builder.webChromeClient != null ? builder.webChromeClient : new WebChromeClient();
        webViewClient.agentWeb = this;
        webChromeClient.agentWeb = this;
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(webChromeClient);
        if (builder.indicatorHeightDp > 0) {
            indicator = new ClipDrawable(new ColorDrawable(builder.indicatorColor), Gravity.START, ClipDrawable.HORIZONTAL);
            LayerDrawable bar = new LayerDrawable(new Drawable[]{indicator});
            bar.setLayerGravity(0, Gravity.TOP | Gravity.FILL_HORIZONTAL);
            bar.setLayerHeight(0, (int) (builder.indicatorHeightDp * builder.activity.getResources().getDisplayMetrics().density + 0.5f));
            webView.setForeground(bar);
        }
        builder.parent.addView(webView, builder.layoutParams);
        return this;
    }

    public AgentWeb go(String url) {
        ready();
        webView.loadUrl(url);
        return this;
    }

    public WebCreator getWebCreator() {
        return () -> webView;
    }

    public WebLifeCycle getWebLifeCycle() {
        // Only takes the views out of the parent. AgentWeb's own onDestroy also destroys the
        // WebView.
        return () -> {
            builder.parent.removeView(webView);
            if (errorView != null) {
                builder.parent.removeView(errorView);
            }
        };
    }

    void setProgress(int progress) {
        if (indicator != null) {
            indicator.setLevel(progress < 100 ? progress * 100 : 0);
        }
    }

    void showErrorPage() {
        if (builder.errorLayout == 0) {
            return;
        }
        if (errorView == null) {
            errorView = LayoutInflater.from(builder.activity).inflate(builder.errorLayout, builder.parent, false);
            View clickView = builder.errorClickId != View.NO_ID ? errorView.findViewById(builder.errorClickId) : null;
            (clickView != null ? clickView : errorView).setOnClickListener(v -> {
                errorView.setVisibility(View.GONE);
                webView.setVisibility(View.VISIBLE);
                webView.reload();
            });
            builder.parent.addView(errorView);
        }
        webView.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
    }

    public static class Builder {
        private final Activity activity;
        private ViewGroup parent;
        private ViewGroup.LayoutParams layoutParams;
        private int indicatorColor;
        private int indicatorHeightDp;
        private int errorLayout;
        private int errorClickId = View.NO_ID;
        private WebViewClient webViewClient;
        private WebChromeClient webChromeClient;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setAgentWebParent(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
            this.parent = parent;
            this.layoutParams = layoutParams;
            return this;
        }

        public Builder useDefaultIndicator(int color, int heightDp) {
            this.indicatorColor = color;
            this.indicatorHeightDp = heightDp;
            return this;
        }

        public Builder setMainFrameErrorView(int layout, int clickId) {
            this.errorLayout = layout;
            this.errorClickId = clickId;
            return this;
        }

        public Builder setWebViewClient(WebViewClient webViewClient) {
            this.webViewClient = webViewClient;
            return this;
        }

        public Builder setWebChromeClient(WebChromeClient webChromeClient) {
            this.webChromeClient = webChromeClient;
            return this;
        }

        public AgentWeb createAgentWeb() {
            return new AgentWeb(this);
        }
    }
}
