/*
 * The pay button opens the VIP agreement dialog, and only its confirm calls PayService.pay for the
 * GPSTEST feature, with onPayResult as the callback. A paid result appends that feature to the
 * cached login data, saves the data, posts a payment event and then a login event, and closes the
 * screen.
 */
package com.obnotix.gpscsy.activity;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.databinding.ActivityPayBinding;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.common.vo.UserFeatureVO;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.net.eventbus.LoginEventBus;
import com.obnotix.gpscsy.net.eventbus.PayResultEvent;
import com.obnotix.gpscsy.util.T;

import billing.PayService;
import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * The VIP offer. Buying asks for the VIP agreement first; a paid answer stores the feature in the
 * login data and tells the other screens.
 */
public class PayActivity extends BaseActivity<ActivityPayBinding> {

    @Override
    protected int layoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void initView() {
        setTitle("开通VIP");
        viewBinding.btnPay.setOnClickListener(v -> new DialogVipAgreementConfirm(context)
                .setOnConfirmClickListener(view -> PayService.pay(FeatureEnum.GPSTEST.name(), this::onPayResult))
                .show());
    }

    private void onPayResult(boolean paid) {
        // An unpaid result reports it and leaves both the cached data and the screen unchanged.
        if (!paid) {
            T.s("支付未完成，未开通VIP");
            return;
        }
        LoginVO loginVo = CacheUtils.getLoginData();
        List<UserFeatureVO> features = new ArrayList<>();
        // Existing features are copied into a new list, so a login without any still gets one. The
        // new entry is added even when the same feature is already listed.
        if (loginVo.getUserFeatures() != null) {
            features.addAll(loginVo.getUserFeatures());
        }
        features.add(new UserFeatureVO(FeatureEnum.GPSTEST.name(), Long.MAX_VALUE));
        loginVo.setUserFeatures(features);
        CacheUtils.setLoginData(loginVo);
        EventBus.getDefault().post(new PayResultEvent().setSuccess(true));
        EventBus.getDefault().post(new LoginEventBus());
        T.s("开通成功");
        finish();
    }
}
