/*
 * Resolves the register layout's user name, password and repeated password inputs, the protocol
 * check box and the register button once, keeping them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_register.xml that the code uses, named after their ids.
 */
public final class ActivityRegisterBinding {
    private final View rootView;
    public final EditText etUserName;
    public final EditText etPassword;
    public final EditText etPasswordAgain;
    public final CheckBox cbProtocol;
    public final Button btnRegister;

    private ActivityRegisterBinding(View rootView) {
        this.rootView = rootView;
        etUserName = rootView.findViewById(R.id.etUserName);
        etPassword = rootView.findViewById(R.id.etPassword);
        etPasswordAgain = rootView.findViewById(R.id.etPasswordAgain);
        cbProtocol = rootView.findViewById(R.id.cbProtocol);
        btnRegister = rootView.findViewById(R.id.btnRegister);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind invokes this static method reflectively with the layout root, so its name
     * and View parameter must stay.
     */
    public static ActivityRegisterBinding bind(View rootView) {
        return new ActivityRegisterBinding(rootView);
    }
}
