/*
 * Finds the three images and the text label of the flashlight layout once in the given root and
 * keeps them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_flashlight.xml that the code uses, named after their ids.
 */
public final class ActivityFlashlightBinding {
    private final View rootView;
    public final ImageView ivFlashlightBackground;
    public final ImageView ivFlashlight;
    public final ImageView ivFlashlightButton;
    public final TextView tvOppoAndClose;

    /**
     * Lookups run against rootView only, so the view passed in must be the root inflated from
     * activity_flashlight.xml.
     */
    private ActivityFlashlightBinding(View rootView) {
        this.rootView = rootView;
        ivFlashlightBackground = rootView.findViewById(R.id.ivFlashlightBackground);
        ivFlashlight = rootView.findViewById(R.id.ivFlashlight);
        ivFlashlightButton = rootView.findViewById(R.id.ivFlashlightButton);
        tvOppoAndClose = rootView.findViewById(R.id.tvOppoAndClose);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Called by reflection from BaseActivity.bind.
     */
    public static ActivityFlashlightBinding bind(View rootView) {
        return new ActivityFlashlightBinding(rootView);
    }
}
