/*
 * Gives the settings screen's account, payment, menu and logout views as fields, each found by id
 * in the supplied root when bind() creates the binding. Nothing is inflated or listened to here;
 * callers attach text and click handlers to the fields. Because lookups run once in the
 * constructor, a view added to the layout later needs both a field and a line in the constructor.
 */
package com.obnotix.gpscsy.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnotix.gpscsy.R;

/**
 * The views of fragment_setting.xml that the code uses, named after their ids.
 */
public final class FragmentSettingBinding {
    private final View rootView;
    public final ImageView ivLogin;
    public final TextView tvUserName;
    public final ImageView ivVip;
    public final TextView tvUserState;
    public final TextView payButton;
    public final TextView button1;
    public final TextView button2;
    public final TextView button3;
    public final TextView button4;
    public final TextView button5;
    public final TextView button6;
    public final TextView button7;
    public final LinearLayout llDeleteAccountAndExit;
    public final TextView tvDeleteAccount;
    public final TextView tvExit;

    private FragmentSettingBinding(View rootView) {
        this.rootView = rootView;
        // Each lookup is cast to its field's declared type (ImageView, TextView, LinearLayout); a
        // view of another type under the same id makes bind() throw ClassCastException, and an
        // absent id leaves null.
        ivLogin = rootView.findViewById(R.id.ivLogin);
        tvUserName = rootView.findViewById(R.id.tvUserName);
        ivVip = rootView.findViewById(R.id.ivVip);
        tvUserState = rootView.findViewById(R.id.tvUserState);
        payButton = rootView.findViewById(R.id.payButton);
        button1 = rootView.findViewById(R.id.button1);
        button2 = rootView.findViewById(R.id.button2);
        button3 = rootView.findViewById(R.id.button3);
        button4 = rootView.findViewById(R.id.button4);
        button5 = rootView.findViewById(R.id.button5);
        button6 = rootView.findViewById(R.id.button6);
        button7 = rootView.findViewById(R.id.button7);
        llDeleteAccountAndExit = rootView.findViewById(R.id.llDeleteAccountAndExit);
        tvDeleteAccount = rootView.findViewById(R.id.tvDeleteAccount);
        tvExit = rootView.findViewById(R.id.tvExit);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentSettingBinding bind(View rootView) {
        return new FragmentSettingBinding(rootView);
    }
}
