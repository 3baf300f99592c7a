/*
 * Shows an order-number field in the mDialog style; confirm reads the text at tap time, trims it
 * and hands it with the dialog to the listener attached through setListener(), which returns the
 * dialog for chaining.
 */
package com.obnotix.gpscsy.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import com.obnotix.gpscsy.R;

/**
 * Asks for the order number of a purchase to recover VIP; confirm hands it to the listener, which
 * dismisses the dialog.
 */
public class DialogRegainVip extends Dialog {
    private Listener listener;

    public interface Listener {
        void onConfirm(String orderNo, DialogRegainVip dialog);
    }

    public DialogRegainVip(Context context) {
        super(context, R.style.mDialog);
        setContentView(R.layout.dialog_regain_vip);
        EditText etOrderNo = findViewById(R.id.etOrderNo);
        findViewById(R.id.tvConfirm).setOnClickListener(v -> {
            // With no listener set the tap is ignored; the dialog stays open either way, since
            // dismissing is left to the listener.
            if (listener != null) listener.onConfirm(etOrderNo.getText().toString().trim(), this);
        });
    }

    public DialogRegainVip setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
}
