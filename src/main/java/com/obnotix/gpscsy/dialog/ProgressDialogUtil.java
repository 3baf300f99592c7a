package com.obnotix.gpscsy.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 加载动画
 */

public class ProgressDialogUtil {
    private ProgressDialog progDialog = null;//进度条对话框
    private boolean isCancel;

    /**
     * 显示进度条对话框
     */
    public void showDialog(Context context, boolean isCancel) {
        // A new dialog is built only when none exists or the cancel flag differs from the last
        // call; the old one is dismissed first. Otherwise the existing dialog and its first
        // context are reused.
        if (progDialog == null || isCancel != this.isCancel) {
            if (progDialog != null) progDialog.dismiss();
            progDialog = new ProgressDialog(context);
            progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progDialog.setCancelable(isCancel);//是否允许物理返回键取消
            progDialog.setIndeterminate(false);
            progDialog.setMessage("正在加载...");
        }
        progDialog.show();
        this.isCancel = isCancel;
    }

    /**
     * 隐藏进度条对话框
     */
    public void dismissDialog() {
        if (progDialog != null) {
            progDialog.dismiss();
        }
    }
}
