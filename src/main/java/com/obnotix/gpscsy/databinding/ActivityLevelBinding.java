/*
 * Finds the custom LevelImageView and the data label of the level layout once in the given root
 * and keeps both in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.view.LevelImageView;

/**
 * The views of activity_level.xml that the code uses, named after their ids.
 */
public final class ActivityLevelBinding {
    private final View rootView;
    public final LevelImageView mLevelView;
    public final TextView tvData;

    private ActivityLevelBinding(View rootView) {
        this.rootView = rootView;
        mLevelView = rootView.findViewById(R.id.mLevelView);
        tvData = rootView.findViewById(R.id.tvData);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * This static bind(View) is what BaseActivity.bind invokes reflectively; renaming it breaks
     * binding.
     */
    public static ActivityLevelBinding bind(View rootView) {
        return new ActivityLevelBinding(rootView);
    }
}
