package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of activity_protocol.xml that the code uses, named after their ids.
 */
public final class ActivityProtocolBinding {
    public final TextView tvContent;

    private ActivityProtocolBinding(View rootView) {
        tvContent = rootView.findViewById(R.id.tvContent);
    }

    public static ActivityProtocolBinding bind(View rootView) {
        return new ActivityProtocolBinding(rootView);
    }
}
