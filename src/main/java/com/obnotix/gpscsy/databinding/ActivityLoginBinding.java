/*
 * Resolves the login layout's two text inputs, the protocol check box, the login button and the
 * register label once, keeping them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_login.xml that the code uses, named after their ids.
 */
public final class ActivityLoginBinding {
    private final View rootView;
    public final EditText etUserName;
    public final EditText etPassword;
    public final CheckBox cbProtocol;
    public final Button btnLogin;
    public final TextView tvRegister;

    private ActivityLoginBinding(View rootView) {
        this.rootView = rootView;
        etUserName = rootView.findViewById(R.id.etUserName);
        etPassword = rootView.findViewById(R.id.etPassword);
        cbProtocol = rootView.findViewById(R.id.cbProtocol);
        btnLogin = rootView.findViewById(R.id.btnLogin);
        tvRegister = rootView.findViewById(R.id.tvRegister);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Kept as a static bind(View) because BaseActivity.bind looks it up by that name and parameter
     * type and calls it with a null receiver.
     */
    public static ActivityLoginBinding bind(View rootView) {
        return new ActivityLoginBinding(rootView);
    }
}
