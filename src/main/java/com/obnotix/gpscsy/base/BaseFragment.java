/*
 * Base for fragment pages: onAttach keeps the context, and loadView inflates the layout, binds it
 * through BaseActivity.bind and runs initView. An optional EventBus registration spans onCreate to
 * onDestroy, and charge checks go to BaseActivity.checkCharge with the stored context.
 */
package com.obnotix.gpscsy.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.obnotix.gpscsy.dialog.PayHintDialog;

import de.greenrobot.event.EventBus;

/**
 * loadView inflates the layout, binds it into viewBinding (T is the layout's binding class) and
 * calls initView before returning the root.
 */
public abstract class BaseFragment<T> extends Fragment implements View.OnClickListener {
    protected Context context;
    protected T viewBinding;

    public interface OnChargeReturnListener {
        void onReturn(PayHintDialog dialog);
    }

    protected abstract void initView(View view);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // jumpToActivity and setNeedChargeType use this field, so they work only after the
        // fragment is attached.
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // useEventbus() must return the same value here and in onDestroy, or a registration is
        // left behind or an unregistered subscriber is removed.
        if (useEventbus()) {
            EventBus.getDefault().register(this);
        }
    }

    protected View loadView(int layoutId, ViewGroup container, Context context) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = LayoutInflater.from(context).inflate(layoutId, container, false);
        viewBinding = BaseActivity.bind(getClass(), root);
        initView(root);
        return root;
    }

    protected boolean useEventbus() {
        return false;
    }

    public void jumpToActivity(Class<?> cls) {
        startActivity(new Intent(context, cls));
    }

    public void jumpToActivity(Class<?> cls, Bundle bundle) {
        startActivity(new Intent(context, cls).putExtras(bundle));
    }

    /**
     * Counts one use of a paid feature; past the free uses the pay hint shows, and its return button
     * calls the listener with the dialog.
     */
    public void setNeedChargeType(String type, OnChargeReturnListener listener) {
        BaseActivity.checkCharge(context, type, listener);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        if (useEventbus()) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }
}
