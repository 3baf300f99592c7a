/*
 * Shows a fixed weather web page inside llWebView through AgentWeb. initView builds the AgentWeb
 * instance with a default progress indicator, an error layout for failed main-frame loads and
 * mWebViewClient, then loads the page. The client keeps http and https navigation inside the
 * WebView and stops other schemes. onDestroy destroys the WebView before handing teardown to
 * AgentWeb.
 */
package com.obnotix.gpscsy.activity;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.just.agentweb.AgentWeb;
import com.just.agentweb.WebChromeClient;
import com.just.agentweb.WebViewClient;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityWeatherBinding;

public class WeatherActivity extends BaseActivity<ActivityWeatherBinding> {
    //声明AgentWeb对象
    private AgentWeb mAgentWeb;
    //声明WebView对象
    private WebView mWebView;
    //声明网络天气界面
    private final String url = "https://map.baidu.com/weatherv4";

    @Override
    protected int layoutId() {
        return R.layout.activity_weather;
    }

    @Override
    protected void initView() {
        setNeedChargeType("Weather");
        setTitle("全国天气");
        // MATCH_PARENT both ways, so the page fills llWebView.
        mAgentWeb = AgentWeb.with(this)
                .setAgentWebParent(viewBinding.llWebView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator(-1, 2) //使用默认进度条
                .setMainFrameErrorView(R.layout.agentweb_error_page,-1)//加载失败布局，请求网络重试
                .setWebViewClient(mWebViewClient)
                .setWebChromeClient(new WebChromeClient())
                .createAgentWeb()
                .ready()
                .go(url);

    }

    //获取WebView对象
    private WebView getWebView() {
        // Fetched from AgentWeb on first use and then cached.
        if (mWebView == null) {
            mWebView = mAgentWeb.getWebCreator().getWebView();
        }
        return mWebView;
    }

    /**
     * WebViewClient
     */
    WebViewClient mWebViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                url = request.getUrl().toString();
            } else {
                url = request.toString();
            }
            // Returning false lets the WebView load the link itself; returning true marks the link
            // handled, so a link with another scheme is neither loaded nor opened elsewhere.
            if (url == null) {
                return false;
            }
            if (url.startsWith("http:") || url.startsWith("https:")) {
                return false;
            }
            return true;
        }
    };


    /**
     * 销毁
     */
    @Override
    public void onDestroy() {
        // getWebView reads mAgentWeb, which initView must already have built.
        if (getWebView() != null) {
            getWebView().destroy();
        }
        mAgentWeb.getWebLifeCycle().onDestroy();
        super.onDestroy();
    }
}
