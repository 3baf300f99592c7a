/*
 * Shows a dialog pinned to the top of the screen with a title and message given to the
 * constructor. The constructor stores both strings before calling init, because init writes them
 * into the two text views. Only outside touches are disabled, so the back key can still dismiss
 * it.
 */
package com.obnotix.gpscsy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.util.ScreenUtils;

public class PermissionTipDialog extends Dialog {
    private Context context;
    private String title;
    private String content;

    public PermissionTipDialog(Context context, String title, String content) {
        super(context, R.style.dialog_translation);
        this.context = context;
        this.title = title;
        this.content = content;
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(false);   // 触摸dialog外面不会消失
        setContentView(R.layout.dialog_permission_tip);    //获取窗口对象及参数对象
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams params = null;
        //设置对象位置
        if (dialogWindow != null) {
            dialogWindow.setGravity(Gravity.TOP);
            params = dialogWindow.getAttributes();  // 获取对话框当前的参数值

        }
        if (params != null) {
            // The fraction is truncated to an int. For example, a 1080px-wide screen gives 972px.
            params.width = (int) (ScreenUtils.getScreenWidth(context) * 0.9);
            dialogWindow.setAttributes(params);
        }
        TextView tvTitle = findViewById(R.id.tvTitle);
        TextView tvContent = findViewById(R.id.tvContent);
        tvTitle.setText(title);
        tvContent.setText(content);
    }

}
