/*
 * Finds the QR code image and the share label of the share layout once in the given root and keeps
 * them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_share_app.xml that the code uses, named after their ids.
 */
public final class ActivityShareAppBinding {
    private final View rootView;
    public final ImageView ivQrCode;
    public final TextView tvShare;

    private ActivityShareAppBinding(View rootView) {
        this.rootView = rootView;
        ivQrCode = rootView.findViewById(R.id.ivQrCode);
        tvShare = rootView.findViewById(R.id.tvShare);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Reached by reflection from BaseActivity.bind, which needs this exact static bind(View).
     */
    public static ActivityShareAppBinding bind(View rootView) {
        return new ActivityShareAppBinding(rootView);
    }
}
