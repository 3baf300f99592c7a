/*
 * Collects the nine tool entries of the discover screen from an inflated root, looked up by id
 * once in the constructor that bind() calls; the fields are final, so a binding stays tied to one
 * root.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of fragment_discover.xml that the code uses, named after their ids.
 */
public final class FragmentDiscoverBinding {
    private final View rootView;
    public final TextView llTool1;
    public final TextView llTool2;
    public final TextView llTool3;
    public final TextView llTool4;
    public final TextView llTool5;
    public final TextView llTool6;
    public final TextView llTool7;
    public final TextView llTool8;
    public final TextView llTool9;

    private FragmentDiscoverBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup is cast to TextView by the generic findViewById, so these nine ids must name
        // TextView views or subclasses, else bind() fails with ClassCastException; an absent id
        // gives null.
        llTool1 = rootView.findViewById(R.id.llTool1);
        llTool2 = rootView.findViewById(R.id.llTool2);
        llTool3 = rootView.findViewById(R.id.llTool3);
        llTool4 = rootView.findViewById(R.id.llTool4);
        llTool5 = rootView.findViewById(R.id.llTool5);
        llTool6 = rootView.findViewById(R.id.llTool6);
        llTool7 = rootView.findViewById(R.id.llTool7);
        llTool8 = rootView.findViewById(R.id.llTool8);
        llTool9 = rootView.findViewById(R.id.llTool9);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentDiscoverBinding bind(View rootView) {
        return new FragmentDiscoverBinding(rootView);
    }
}
