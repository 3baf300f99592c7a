/*
 * Base for screens: onCreate sets the layout, binds its root into viewBinding by reflection on the
 * subclass's type argument, and only then calls initView, so subclasses can use viewBinding there.
 * The static checkCharge and bind are shared with BaseFragment, which passes its own context and
 * listener.
 */
package com.obnotix.gpscsy.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.obnotix.gpscsy.activity.LoginActivity;
import com.obnotix.gpscsy.activity.PayActivity;
import com.obnotix.gpscsy.dialog.PayHintDialog;
import com.obnotix.gpscsy.dialog.ProgressDialogUtil;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.util.SpUtils;

import java.lang.reflect.ParameterizedType;

/**
 * Sets the content from layoutId(), binds it into viewBinding (T is the layout's binding class) and
 * then calls initView().
 */
public abstract class BaseActivity<T> extends FragmentActivity {
    protected Context context;
    protected T viewBinding;
    private final ProgressDialogUtil progressDialogUtil = new ProgressDialogUtil();

    protected abstract int layoutId();

    protected abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(layoutId());
        // android.R.id.content is the frame that setContentView fills, so its first child is the
        // root inflated from layoutId(); the bound class must match that layout, or its lookups
        // return null.
        viewBinding = bind(getClass(), ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0));
        initView();
    }

    public void showProgress() {
        progressDialogUtil.showDialog(context, true);
    }

    public void hideProgress() {
        progressDialogUtil.dismissDialog();
    }

    /**
     * Counts one use of a paid feature; past the free uses the pay hint shows, and its return button
     * closes this screen.
     */
    public void setNeedChargeType(String type) {
        checkCharge(context, type, dialog -> finish());
    }

    /**
     * Charge by number of uses: while payment applies and the user lacks the VIP feature, each
     * opening of a feature counts one use of its type. Past the free uses (from the server config)
     * PayHintDialog shows: confirm opens PayActivity, or LoginActivity first when logged out.
     */
    static void checkCharge(Context context, String type, BaseFragment.OnChargeReturnListener listener) {
        if (!CacheUtils.isNeedPay() || CacheUtils.canUse(FeatureEnum.GPSTEST)) {
            return;
        }
        // The counter is kept per type under the key "USE_COUNT_" + type and grows by one on every
        // call, even past the limit, so every later opening shows the dialog again.
        int count = (int) SpUtils.get("USE_COUNT_" + type, 0) + 1;
        SpUtils.put("USE_COUNT_" + type, count);
        // The limit comes from the config key free_use_count, which defaults to "3": with 3, calls
        // one to three return here and the fourth (count 4) shows the dialog. A non-numeric value
        // makes parseInt throw NumberFormatException.
        if (count <= Integer.parseInt(CacheUtils.getLoginData().getConfig("free_use_count", "3"))) {
            return;
        }
        new PayHintDialog(context).setListener(new PayHintDialog.DialogListener() {
            @Override
            public void onConfirm(PayHintDialog dialog) {
                if (CacheUtils.isLogin()) {
                    context.startActivity(new Intent(context, PayActivity.class));
                } else {
                    context.startActivity(new Intent(context, LoginActivity.class));
                    Toast.makeText(context, "请先登录账号", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel(PayHintDialog dialog) {
                listener.onReturn(dialog);
            }
        }).show();
    }

    /**
     * Binds a root view with the static bind(View) of the binding class that owner's superclass
     * names as its type argument.
     */
    @SuppressWarnings("unchecked")
    static <T> T bind(Class<?> owner, View root) {
        // Climbs from the concrete class until one is declared with a parameterized superclass.
        // For example, X extends BaseActivity<ActivityMainBinding> stops at X at once, while a
        // plain subclass of X climbs one step to X.
        while (!(owner.getGenericSuperclass() instanceof ParameterizedType)) {
            owner = owner.getSuperclass();
        }
        Class<?> binding = (Class<?>) ((ParameterizedType) owner.getGenericSuperclass()).getActualTypeArguments()[0];
        try {
            return (T) binding.getMethod("bind", View.class).invoke(null, root);
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a binding class without a static bind(View), are
            // rethrown unchecked, so they surface from onCreate or loadView.
            throw new IllegalStateException(e);
        }
    }
}
