/*
 * Shows short or long toasts through the context stored by PublicUtil, so PublicUtil.init must
 * have run first.
 */
package com.obnotix.gpscsy.util;

import android.widget.Toast;

/**
 * Toasts with the application context.
 */
public class T {

    public static void s(String msg) {
        Toast.makeText(PublicUtil.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    public static void sl(String msg) {
        Toast.makeText(PublicUtil.getContext(), msg, Toast.LENGTH_LONG).show();
    }
}
