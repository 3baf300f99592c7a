/*
 * Resolves the main layout's ViewPager, the llInitTip row and four menu entries once from the
 * given root and keeps them in public final fields.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;
import com.obnotix.gpscsy.R;

/**
 * The views of activity_main.xml that the code uses, named after their ids.
 */
public final class ActivityMainBinding {
    private final View rootView;
    public final ViewPager mViewPager;
    public final LinearLayout llInitTip;
    /**
     * Each menu entry is a group of three fields, the LinearLayout menuN with its ImageView
     * ivMenuN and TextView tvMenuN; adding a fifth entry takes three fields and three lookups.
     */
    public final LinearLayout menu1;
    public final ImageView ivMenu1;
    public final TextView tvMenu1;
    public final LinearLayout menu2;
    public final ImageView ivMenu2;
    public final TextView tvMenu2;
    public final LinearLayout menu3;
    public final ImageView ivMenu3;
    public final TextView tvMenu3;
    public final LinearLayout menu4;
    public final ImageView ivMenu4;
    public final TextView tvMenu4;

    /**
     * Lookups search from rootView only; an id absent from activity_main.xml yields a null field
     * rather than an error here.
     */
    private ActivityMainBinding(View rootView) {
        this.rootView = rootView;
        mViewPager = rootView.findViewById(R.id.mViewPager);
        llInitTip = rootView.findViewById(R.id.llInitTip);
        menu1 = rootView.findViewById(R.id.menu1);
        ivMenu1 = rootView.findViewById(R.id.ivMenu1);
        tvMenu1 = rootView.findViewById(R.id.tvMenu1);
        menu2 = rootView.findViewById(R.id.menu2);
        ivMenu2 = rootView.findViewById(R.id.ivMenu2);
        tvMenu2 = rootView.findViewById(R.id.tvMenu2);
        menu3 = rootView.findViewById(R.id.menu3);
        ivMenu3 = rootView.findViewById(R.id.ivMenu3);
        tvMenu3 = rootView.findViewById(R.id.tvMenu3);
        menu4 = rootView.findViewById(R.id.menu4);
        ivMenu4 = rootView.findViewById(R.id.ivMenu4);
        tvMenu4 = rootView.findViewById(R.id.tvMenu4);
    }

    public View getRoot() {
        return rootView;
    }

    /**
     * BaseActivity.bind finds this static bind(View) by reflection, so its name and signature must
     * stay.
     */
    public static ActivityMainBinding bind(View rootView) {
        return new ActivityMainBinding(rootView);
    }
}
