/*
 * Builds a QR code for the app download link from the cached login config and lets the user share
 * it. initData picks the URL, shows progress and creates the bitmap on a background thread, which
 * then posts message 0 to mHandler. The handler hides the progress and shows the image. The share
 * button sends the bitmap once it exists, and the URL as text until then.
 */
package com.obnotix.gpscsy.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityShareAppBinding;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.util.AppPhoneUtil;
import com.obnotix.gpscsy.util.PublicUtil;
import com.obnotix.gpscsy.util.ZxingUtils;

public class ShareAppActivity extends BaseActivity<ActivityShareAppBinding> {

    private String url;
    private Bitmap QRCodeBitmap;

    @Override
    protected int layoutId() {
        return R.layout.activity_share_app;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("分享应用");
        initData();
    }

    @Override
    protected void initView() {
        viewBinding.tvShare.setOnClickListener(v -> {
            if (QRCodeBitmap != null) {
                AppPhoneUtil.shareImg(context, "分享应用" + PublicUtil.getAppName(), QRCodeBitmap);
            } else {
                AppPhoneUtil.shareText(context, "分享应用" + PublicUtil.getAppName(), url);
            }

        });
    }

    private void initData() {
        url = CacheUtils.getLoginData().getConfig("app_download_url", "");
        // A null, empty or blank config value falls back to the app name, so the QR code then
        // encodes that name instead of a link.
        if (url == null || url.trim().equals("")) {
            url = PublicUtil.getAppName();
        }
        showProgress();
        new Thread(() -> {
            QRCodeBitmap = ZxingUtils.createQRCodeBitmap(url, 400, 400, "UTF-8",
                    "H", "0", Color.TRANSPARENT, Color.WHITE);
            mHandler.sendEmptyMessage(0);
        }).start();
    }

    /**
     * 二维码生成完成后显示的handler
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    hideProgress();
                    if (QRCodeBitmap != null) {
                        viewBinding.ivQrCode.setImageBitmap(QRCodeBitmap);
                    }
                    break;
                default:
                    break;
            }
        }
    };
}
