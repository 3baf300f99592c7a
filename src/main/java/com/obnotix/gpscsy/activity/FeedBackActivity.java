/*
 * Collects feedback text and shows a character counter that updates as the user types. On submit
 * it shows a progress indicator for 1.2 seconds, then clears the field and shows a thank-you
 * message.
 */
package com.obnotix.gpscsy.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityFeedBackBinding;
import com.obnotix.gpscsy.util.T;

public class FeedBackActivity extends BaseActivity<ActivityFeedBackBinding> {

    @Override
    protected int layoutId() {
        return R.layout.activity_feed_back;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        initView();
    }

    @Override
    protected void initView() {
        viewBinding.llSubmit.setOnClickListener(view -> {
            // Input that is empty or only whitespace is rejected with a toast before any progress
            // is shown.
            if (viewBinding.etContent.getText().toString().trim().equals("")) {
                T.s("请输你的反馈内容");
                return;
            }
            showProgress();
            // The delayed task runs on the main thread after 1200 ms; clearing the text also fires
            // the watcher below, which resets the counter to 0/200.
            new Handler().postDelayed(() -> {
                hideProgress();
                viewBinding.etContent.setText("");
                T.s("已提交，感谢您的支持，我们会做的更好。");
            }, 1200);
        });
        viewBinding.etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                int length = editable.length();
                // The counter shows the current length over 200; nothing here stops longer input.
                viewBinding.tvInputNumber.setText(length + "/200");
            }
        });
    }
}
