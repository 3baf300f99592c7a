/*
 * Lists nine tool entries, each opening its own activity. The first four go through
 * consentInActivity, which requests location permission and opens the tool only on consent; the
 * other five open directly. The first consent also posts LocationPermissionAwardEventBus, once per
 * fragment instance, so subscribers such as CompassFragment can start locating.
 */
package com.obnotix.gpscsy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.CoordinatePickingActivity;
import com.obnotix.gpscsy.activity.DecibelActivity;
import com.obnotix.gpscsy.activity.FlashlightActivity;
import com.obnotix.gpscsy.activity.LevelActivity;
import com.obnotix.gpscsy.activity.LineActivity;
import com.obnotix.gpscsy.activity.MagneticActivity;
import com.obnotix.gpscsy.activity.SatelliteStatusActivity;
import com.obnotix.gpscsy.activity.SpeedMeasurementActivity;
import com.obnotix.gpscsy.activity.WeatherActivity;
import com.obnotix.gpscsy.base.BaseFragment;
import com.obnotix.gpscsy.databinding.FragmentDiscoverBinding;
import com.obnotix.gpscsy.event.LocationPermissionAwardEventBus;
import com.obnotix.gpscsy.util.PermissionUtil;

import de.greenrobot.event.EventBus;

public class DiscoverFragment extends BaseFragment<FragmentDiscoverBinding> {
    /**
     * 是否获取了定位权限
     */
    private boolean isGetLocationPermission;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return loadView(R.layout.fragment_discover, container, context);
    }

    @Override
    protected void initView(View view) {
        // These four tools are opened only after location permission is granted.
        viewBinding.llTool1.setOnClickListener(v -> consentInActivity(SpeedMeasurementActivity.class));
        viewBinding.llTool2.setOnClickListener(v -> consentInActivity(SatelliteStatusActivity.class));
        viewBinding.llTool3.setOnClickListener(v -> consentInActivity(CoordinatePickingActivity.class));
        viewBinding.llTool4.setOnClickListener(v -> consentInActivity(LineActivity.class));
        // These tools open immediately, with no permission check.
        viewBinding.llTool5.setOnClickListener(v -> startActivity(new Intent(context, LevelActivity.class)));
        viewBinding.llTool6.setOnClickListener(v -> startActivity(new Intent(context, MagneticActivity.class)));
        viewBinding.llTool7.setOnClickListener(v -> startActivity(new Intent(context, FlashlightActivity.class)));
        viewBinding.llTool8.setOnClickListener(v -> startActivity(new Intent(context, WeatherActivity.class)));
        viewBinding.llTool9.setOnClickListener(v -> startActivity(new Intent(context, DecibelActivity.class)));
    }

    /**
     * 跳转页面权限判断，由于该页面可能需要定位功能，请求定位权限
     *
     * @param cls 要跳转的页面
     */
    private void consentInActivity(Class<?> cls) {
        // Only onConsent is overridden, so a rejection keeps the base OnGrantedListenerRealize
        // behaviour.
        PermissionUtil.requestLocationPermission(this, new PermissionUtil.OnGrantedListenerRealize() {
            @Override
            public void onConsent() {
                // The target activity is opened before the one-time event is posted.
                jumpToActivity(cls);
                if (!isGetLocationPermission){
                    isGetLocationPermission = true;
                    // 通知定位权限已获取,只发送一次
                    EventBus.getDefault().post(new LocationPermissionAwardEventBus());
                }
            }
        });
    }
}
