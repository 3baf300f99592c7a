/*
 * Shows one of the documents held in two string arrays, choosing its title and text by the type in
 * the intent.
 */
package com.obnotix.gpscsy.activity;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityProtocolBinding;

/**
 * Shows the document that EXTRA_TYPE names: 0 user agreement, 1 privacy policy, 2 VIP agreement,
 * 3 third-party SDK list, 4 list of personal information collected.
 */
public class ProtocolActivity extends BaseActivity<ActivityProtocolBinding> {

    @Override
    protected int layoutId() {
        return R.layout.activity_protocol;
    }

    @Override
    protected void initView() {
        // The type defaults to 0 and indexes both arrays, so the two arrays must share one order.
        // A type past their end throws.
        int type = getIntent().getIntExtra("EXTRA_TYPE", 0);
        setTitle(getResources().getStringArray(R.array.protocol_titles)[type]);
        viewBinding.tvContent.setText(getResources().getStringArray(R.array.protocol_texts)[type]);
    }
}
