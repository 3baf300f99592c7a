/*
 * Shows a centered confirm-or-return dialog that the back key and outside touches cannot dismiss,
 * and reports the pressed button to an optional DialogListener. The constructor runs init, which
 * loads the layout, sizes the window from screen metrics and routes both buttons to onClick. The
 * setters return the dialog so they can be chained after construction. Confirm calls the listener
 * before dismissing, while return dismisses first and then calls the listener.
 */
package com.obnotix.gpscsy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.ScreenUtils;

public class PayHintDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private String cancelText;
    private DialogListener exitDialogListener;
    private TextView tvCancel;

    private TextView tvConfirm;

    public interface DialogListener {
        void onConfirm(PayHintDialog dialog);

        void onCancel(PayHintDialog dialog);
    }

    public PayHintDialog setListener(DialogListener listener) {
        this.exitDialogListener = listener;
        return this;
    }

    public PayHintDialog setCancelText(String cancelText) {
        this.cancelText = cancelText;
        // A null cancelText leaves the current label unchanged. Otherwise the label updates at
        // once, because init has already found tvCancel in the constructor.
        if (cancelText != null && tvCancel != null) tvCancel.setText(cancelText);
        return this;
    }

    public PayHintDialog setCancelables(boolean cancels) {
        this.setCancelable(cancels);
        return this;
    }

    public PayHintDialog(Context context) {
        super(context, R.style.mDialog);
        this.context = context;
        init();
    }

    private void init() {
        setCancelables(false);  // 按物理返回键dialog不会消失
        setCanceledOnTouchOutside(false);   // 触摸dialog外面不会消失
        setContentView(R.layout.dialog_pay_hint);//获取窗口对象及参数对象
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = null;
        //设置对象位置
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.CENTER);
            params = dialogWindow.getAttributes();
        }
        if (params != null) {
            // The width leaves a 50dp margin. For example, if 50dp converts to 150px on a
            // 1080px-wide screen, the window is 930px wide.
            params.width = ScreenUtils.getScreenWidth(context) - ScreenUtils.dp2px(getContext(), 50.0F);
            // The height is the screen height minus the status bar and a further 110dp.
            params.height = ScreenUtils.getScreenHeight(context) - ScreenUtils.getStatusHeight(context) - ScreenUtils.dp2px(getContext(), 110.0F);
            dialogWindow.setAttributes(params);
        }
        tvConfirm = findViewById(R.id.tvConfirm);
        tvCancel = findViewById(R.id.tvReturn);
        tvCancel.setOnClickListener(this);
        tvConfirm.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Clicks on any view other than the two buttons are ignored.
        switch (v.getId()) {
            case R.id.tvConfirm:
                // The listener runs while the dialog is still showing, and dismiss follows.
                onListenerConfirm();
                dismiss();
                break;
            case R.id.tvReturn:
                // In the return case the order is reversed, so onCancel sees an already dismissed
                // dialog.
                dismiss();
                onListenerCancel();
                break;
        }
    }

    private void onListenerConfirm() {
        if (exitDialogListener != null) exitDialogListener.onConfirm(this);
    }

    private void onListenerCancel() {
        if (exitDialogListener != null) exitDialogListener.onCancel(this);
    }

}
