/*
 * A dialog in the mDialog style whose confirm view passes the trimmed password and the dialog
 * itself to a listener attached by chained setListener(); confirming never closes the dialog by
 * itself.
 */
package com.obnotix.gpscsy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.obnotix.gpscsy.R;

/**
 * Asks for the account password; confirm hands it to the listener, which dismisses the dialog.
 */
public class DialogInputPassword extends Dialog {
    private Listener listener;

    public interface Listener {
        void onConfirm(String password, DialogInputPassword dialog);
    }

    public DialogInputPassword(Context context) {
        super(context, R.style.mDialog);
        setContentView(R.layout.dialog_input_password);
        EditText etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            // With no listener a tap does nothing and the dialog stays open; trimming turns an
            // all-space entry into an empty string, which is passed on as is.
            if (listener != null) listener.onConfirm(etPassword.getText().toString().trim(), this);
        });
    }

    public DialogInputPassword setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
