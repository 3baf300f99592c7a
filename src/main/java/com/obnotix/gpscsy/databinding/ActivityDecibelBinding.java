/*
 * Resolves the views of the decibel layout once from the given root, including the custom
 * DecibelView, and keeps them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.view.DecibelView;

/**
 * The views of activity_decibel.xml that the code uses, named after their ids.
 */
public final class ActivityDecibelBinding {
    private final View rootView;
    public final DecibelView decibelView;
    public final ImageView ivSoundWave;
    public final TextView tvMin;
    public final TextView tvMax;
    public final TextView tvAverage;
    public final TextView tvSwitch;

    /**
     * Runs all lookups in one pass from rootView; a view whose id is missing from the layout
     * leaves its field null rather than failing here.
     */
    private ActivityDecibelBinding(View rootView) {
        this.rootView = rootView;
        decibelView = rootView.findViewById(R.id.decibelView);
        ivSoundWave = rootView.findViewById(R.id.ivSoundWave);
        tvMin = rootView.findViewById(R.id.tvMin);
        tvMax = rootView.findViewById(R.id.tvMax);
        tvAverage = rootView.findViewById(R.id.tvAverage);
        tvSwitch = rootView.findViewById(R.id.tvSwitch);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * Static entry that BaseActivity.bind looks up by name.
     */
    public static ActivityDecibelBinding bind(View rootView) {
        return new ActivityDecibelBinding(rootView);
    }
}
