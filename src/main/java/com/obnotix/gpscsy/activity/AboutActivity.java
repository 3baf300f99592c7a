/*
 * Fills an about screen from the running app's own package data and manifest metadata, setting
 * every view in onCreate after the base class has set up the binding; initView is left empty.
 * Optional rows are hidden rather than shown blank when their metadata entry is missing or empty.
 */
package com.obnotix.gpscsy.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityAboutBinding;
import com.obnotix.gpscsy.util.PublicUtil;

public class AboutActivity extends BaseActivity<ActivityAboutBinding> {

    @Override
    protected int layoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("关于我们");

        viewBinding.tvAppName.setText(PublicUtil.getAppName());
        viewBinding.ivIcon.setImageResource(PublicUtil.getAppInfo().applicationInfo.icon);
        viewBinding.tvUpdateVersion.setText("V" + PublicUtil.getAppInfo().versionName);
        String customerService = PublicUtil.metadata("KEFU_QQ");
        viewBinding.tvCustomerService.setText("QQ：" + customerService);
        // The row is hidden when the value is null or only whitespace, so the label set just above
        // never shows without a number.
        viewBinding.llCustomerService.setVisibility(customerService != null && !customerService.trim().equals("") ? View.VISIBLE : View.GONE);
        String appNo = PublicUtil.metadata("APP_NO");
        viewBinding.tvAppNo.setText(appNo);
        viewBinding.llAppNo.setVisibility(TextUtils.isEmpty(appNo) ? View.GONE : View.VISIBLE);
        // The underline flag is OR-ed into the existing paint flags so the other flags stay set; a
        // tap sends an ACTION_VIEW intent for a web page, which the system hands to a browser.
        viewBinding.tvAppNo.setPaintFlags(viewBinding.tvAppNo.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        viewBinding.tvAppNo.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://beian.miit.gov.cn/"))));
    }

    @Override
    protected void initView() {

    }

}
