/*
 * Main screen that holds four fragments in a ViewPager under a custom four-item bottom menu. Pages
 * and third-party SDKs are set up at once in initView, except on a deep-customization system
 * without the stored location-permission flag, where they wait until the user accepts a
 * confirmation dialog. menuAdapter stays null until the pager is built and serves as the
 * "initialized" flag. Every menu tap goes through checkInitData, which either switches page
 * straight away or shows the dialog first. Page changes keep the menu highlight in step, fragments
 * can ask to jump to pages 2 and 3, and back press asks before finishing.
 */
package com.obnotix.gpscsy.activity;

import android.graphics.Color;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.adapter.MenuAdapter;
import com.obnotix.gpscsy.base.BaseActivity;
import com.obnotix.gpscsy.base.BaseApplication;
import com.obnotix.gpscsy.databinding.ActivityMainBinding;
import com.obnotix.gpscsy.dialog.DialogTextViewBuilder;
import com.obnotix.gpscsy.fragment.CompassFragment;
import com.obnotix.gpscsy.fragment.DiscoverFragment;
import com.obnotix.gpscsy.fragment.HomeFragment;
import com.obnotix.gpscsy.fragment.SettingFragment;
import com.obnotix.gpscsy.net.AppExecutors;
import com.obnotix.gpscsy.util.PermissionUtil;
import com.obnotix.gpscsy.util.SpUtils;
import com.yingyongduoduo.ad.config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity<ActivityMainBinding> implements HomeFragment.OnHomeFragmentInteractionListener, CompassFragment.OnCompassFragmentInteractionListener {
    /**
     * Filled in page order by initViewpager: 0 DiscoverFragment, 1 HomeFragment, 2
     * CompassFragment, 3 SettingFragment. The menu positions use the same indices.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    /**
     * Null until initViewpager runs; checkInitData treats a non-null value as "pages already
     * initialized".
     */
    private MenuAdapter menuAdapter;

    @Override
    protected int layoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initView() {
        // Each tap goes through checkInitData, so a screen that is not yet initialized asks for
        // confirmation first and then moves to the chosen page.
        viewBinding.menu1.setOnClickListener(v -> checkInitData(() -> setViewPagerCurrentItem(0)));
        viewBinding.menu2.setOnClickListener(v -> checkInitData(() -> setViewPagerCurrentItem(1)));
        viewBinding.menu3.setOnClickListener(v -> checkInitData(() -> setViewPagerCurrentItem(2)));
        viewBinding.menu4.setOnClickListener(v -> checkInitData(() -> setViewPagerCurrentItem(3)));

        // Tapping the placeholder tip only starts initialization, with no page switch afterwards.
        viewBinding.llInitTip.setOnClickListener(v -> checkInitData(null));

        // 深度定制系统且未获取定位权限时，先弹窗确认初始化
        if (PermissionUtil.isDeepCustomizationSystem() && !(boolean) SpUtils.get("IS_GET_LOCATION_PERMISSION", false)) {
            checkInitData(null);
        } else {
            // Other devices, or ones where the flag is already stored as true, initialize without
            // asking.
            initAllSDK();
            initViewpager();
        }
    }

    /**
     * When already initialized, runs listener at once if it is not null. Otherwise it shows a
     * two-button dialog, and only the confirm button sets up the SDKs and pages and then runs
     * listener. Declining changes nothing, so the next tap asks again.
     */
    private void checkInitData(InitializeListener listener) {
        if (menuAdapter != null) {
            if (listener != null) {
                listener.onInit();
            }
        } else {
            new DialogTextViewBuilder
                    .Builder(context, "温馨提示", "应用需初始化页面才能使用功能，是否初始化页面并请求权限", "是")
                    .twoButton("否")
                    .listener(new DialogTextViewBuilder.ListenerRealize() {
                        @Override
                        public void oneClick() {
                            super.oneClick();
                            initAllSDK();
                            initViewpager();
                            if (listener != null) {
                                listener.onInit();
                            }
                        }
                    })
                    .build(false);
        }
    }

    /**
     * Action to run once the pages exist; passing null means nothing runs beyond initialization.
     */
    interface InitializeListener {
        void onInit();
    }

    private void initAllSDK() {
        BaseApplication.initSDK(getApplicationContext());
        // AppConfig.init runs on the network IO executor, not on the calling thread.
        AppExecutors.runNetworkIO(() -> AppConfig.init(context, "dingwei"));
    }

    private void initViewpager() {
        viewBinding.mViewPager.setVisibility(View.VISIBLE);
        viewBinding.llInitTip.setVisibility(View.GONE);

        // With 4 pages, a limit of 3 keeps every other page alive, so no fragment is destroyed
        // when switching tabs.
        viewBinding.mViewPager.setOffscreenPageLimit(3);
        fragments.add(new DiscoverFragment());
        fragments.add(new HomeFragment());
        fragments.add(new CompassFragment());
        fragments.add(new SettingFragment());

        // Assigning menuAdapter here is what marks the screen as initialized for checkInitData.
        viewBinding.mViewPager.setAdapter(menuAdapter = new MenuAdapter(getSupportFragmentManager(), fragments));
        viewBinding.mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setCheckedMenuIcon(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Opens on page 1, HomeFragment, and also sets the menu highlight directly.
        viewBinding.mViewPager.setCurrentItem(1);
        setCheckedMenuIcon(1);

        initHint();
    }

    private void setViewPagerCurrentItem(int item) {
        // Returns early when the pager is already on that page, so no redundant setCurrentItem
        // call is made.
        if (viewBinding.mViewPager.getCurrentItem() == item) return;
        viewBinding.mViewPager.setCurrentItem(item);
    }

    /**
     * Resets all four items to the normal icon and grey text, then highlights only the item at
     * position. A value outside 0 to 3 leaves no item highlighted.
     */
    private void setCheckedMenuIcon(int position) {
        viewBinding.ivMenu1.setImageResource(R.drawable.menu1);
        viewBinding.ivMenu2.setImageResource(R.drawable.menu2);
        viewBinding.ivMenu3.setImageResource(R.drawable.menu3);
        viewBinding.ivMenu4.setImageResource(R.drawable.menu4);

        viewBinding.tvMenu1.setTextColor(Color.parseColor("#9493A3"));
        viewBinding.tvMenu2.setTextColor(Color.parseColor("#9493A3"));
        viewBinding.tvMenu3.setTextColor(Color.parseColor("#9493A3"));
        viewBinding.tvMenu4.setTextColor(Color.parseColor("#9493A3"));

        if (position == 0) {
            viewBinding.ivMenu1.setImageResource(R.drawable.menu11);
            viewBinding.tvMenu1.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (position == 1) {
            viewBinding.ivMenu2.setImageResource(R.drawable.menu21);
            viewBinding.tvMenu2.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (position == 2) {
            viewBinding.ivMenu3.setImageResource(R.drawable.menu31);
            viewBinding.tvMenu3.setTextColor(Color.parseColor("#FFFFFF"));
        } else if (position == 3) {
            viewBinding.ivMenu4.setImageResource(R.drawable.menu41);
            viewBinding.tvMenu4.setTextColor(Color.parseColor("#FFFFFF"));
        }
    }

    private void initHint() {
        // Shown only while IS_FIRST_HOME is still true; the flag is cleared only in the button
        // handler below.
        if ((boolean) SpUtils.get("IS_FIRST_HOME", true)) {
            // The range 0 to 23 given to setContentTextPartColor matches the 23 characters of the
            // content's first sentence, up to and including its full stop.
            DialogTextViewBuilder.Builder builder = new DialogTextViewBuilder.Builder(context
                    , "卫星数据说明"
                    , "卫星校准数据需在室外接收到GPS信号才能获取。卫星根据高度、方位以罗盘为地球显示在对应位置", "我知道了")
                    .setContentTextPartColor("#FF0000", 0, 23)
                    .listener(new DialogTextViewBuilder.ListenerRealize() {
                        @Override
                        public void oneClick() {
                            SpUtils.put("IS_FIRST_HOME", false);
                        }
                    });

            builder.build(false);
        }
    }

    /**************************************** Fragment交互回调 ****************************************/
    @Override
    public void onHomeFragmentSwitchover() {
        // Page 2 is CompassFragment.
        viewBinding.mViewPager.setCurrentItem(2);
    }

    @Override
    public void onCompassFragmentSwitchover() {
        // Page 3 is SettingFragment.
        viewBinding.mViewPager.setCurrentItem(3);
    }

    /**
     * super.onBackPressed is not called, so back never finishes the screen directly; only the
     * dialog's confirm button calls finish.
     */
    @Override
    public void onBackPressed() {
        DialogTextViewBuilder.Builder builder = new DialogTextViewBuilder.Builder(context
                , "退出提示"
                , "是否退出应用？", "是")
                .twoButton("否")
                .listener(new DialogTextViewBuilder.ListenerRealize() {
                    @Override
                    public void oneClick() {
                        super.oneClick();
                        finish();
                    }
                });

        builder.build(false);
    }
}
