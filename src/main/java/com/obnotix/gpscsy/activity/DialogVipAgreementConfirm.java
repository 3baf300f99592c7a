/*
 * A bottom-anchored, full-width confirmation dialog with a confirm button and a link to a protocol
 * screen. The view is inflated in the constructor rather than in onCreate, so
 * setOnConfirmClickListener can be called on a new instance before show. onCreate then installs
 * that view and sizes the window. Confirm closes the dialog before running the caller's listener.
 */
package com.obnotix.gpscsy.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

public class DialogVipAgreementConfirm extends Dialog {

    private View mContentView;
    private TextView mTvTitle;
    private TextView tvConfirm;

    public DialogVipAgreementConfirm(Context context) {
        super(context, R.style.dialog_translation);
        // Inflating here means tvConfirm exists before any setter is called.
        initViews();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(mContentView);
        Window window = getWindow();
        WindowManager.LayoutParams attributes = null;
        if (window != null) {
            // Gravity and size are applied only when a window exists; without one the dialog keeps
            // the layout from its style.
            window.setGravity(Gravity.BOTTOM);       //设置dialog显示在底部
            attributes = window.getAttributes();
        }
        if (attributes != null) {
            attributes.width = WindowManager.LayoutParams.MATCH_PARENT;      //设置dialog的宽度为当前手机屏幕的宽度
            attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;      //设置dialog高度为包裹内容（组件高度）
            window.setAttributes(attributes);
        }
    }

    public DialogVipAgreementConfirm setOnConfirmClickListener(View.OnClickListener onClickListener) {
        // Only one listener is kept, and a later call replaces it; the dialog is dismissed first,
        // then the caller's listener runs with the clicked view.
        tvConfirm.setOnClickListener(view -> {
            DialogVipAgreementConfirm.this.dismiss();
            onClickListener.onClick(view);
        });
        return this;
    }

    private void initViews() {
        LayoutInflater inflater = getLayoutInflater();
        // Inflated with a null parent, so the window layout set in onCreate decides the size.
        mContentView = inflater.inflate(R.layout.dialog_vip_agreement_confirm, null);
        mTvTitle = mContentView.findViewById(R.id.tvTitle);
        tvConfirm = mContentView.findViewById(R.id.tvConfirm);
        mContentView.findViewById(R.id.tvProtocol).setOnClickListener(view -> {
            Intent intent = new Intent(getContext(), ProtocolActivity.class);
            Bundle bundle = new Bundle();
            // Passes 2 under EXTRA_TYPE to ProtocolActivity; the dialog stays open while that
            // screen is shown.
            bundle.putInt("EXTRA_TYPE", 2);
            intent.putExtras(bundle);
            getContext().startActivity(intent);
        });
    }

}
