/*
 * Shows the account state and gives entry points for login, payment, feedback, the protocol pages,
 * sharing, about, logout and account deletion. showUserInfo sets labels and visibility from
 * CacheUtils login and GPSTEST feature state, and is run again after a login event, logout or
 * deletion. The fragment registers with EventBus in onCreateView and unregisters in onDestroy, so
 * loginEvent can refresh the page while it exists. Logout and deletion each pass through a
 * confirmation dialog; deletion also asks for the password, sends it to the server and then clears
 * the local login through exitApp, which posts ExitLoginEventBus.
 */
package com.obnotix.gpscsy.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.AboutActivity;
import com.obnotix.gpscsy.activity.FeedBackActivity;
import com.obnotix.gpscsy.activity.LoginActivity;
import com.obnotix.gpscsy.activity.PayActivity;
import com.obnotix.gpscsy.activity.ProtocolActivity;
import com.obnotix.gpscsy.activity.ShareAppActivity;
import com.obnotix.gpscsy.base.BaseFragment;
import com.obnotix.gpscsy.databinding.FragmentSettingBinding;
import com.obnotix.gpscsy.dialog.DialogInputPassword;
import com.obnotix.gpscsy.dialog.DialogRegainVip;
import com.obnotix.gpscsy.dialog.DialogTextViewBuilder;
import com.obnotix.gpscsy.net.ApiResponse;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.DataResponse;
import com.obnotix.gpscsy.net.RetrofitUtils;
import com.obnotix.gpscsy.net.common.dto.DeleteUserBySelfDto;
import com.obnotix.gpscsy.net.common.dto.MergeFeatureFromOrderDto;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.common.vo.UserFeatureVO;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.net.eventbus.ExitLoginEventBus;
import com.obnotix.gpscsy.net.eventbus.LoginEventBus;
import com.obnotix.gpscsy.net.eventbus.PayResultEvent;
import com.obnotix.gpscsy.net.interfaces.RequestListener;
import com.obnotix.gpscsy.util.T;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.Subscribe;
import de.greenrobot.event.ThreadMode;

import java.util.List;

public class SettingFragment extends BaseFragment<FragmentSettingBinding> {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = loadView(R.layout.fragment_setting, container, context);
        // Paired with the unregister in onDestroy; while registered, login events refresh the
        // page.
        EventBus.getDefault().register(this);
        return rootView;
    }

    @Override
    protected void initView(View view) {
        // Every listed view routes to onClick, which tells them apart by id.
        viewBinding.tvUserName.setOnClickListener(this);
        viewBinding.ivLogin.setOnClickListener(this);
        viewBinding.button1.setOnClickListener(this);
        viewBinding.button2.setOnClickListener(this);
        viewBinding.button3.setOnClickListener(this);
        viewBinding.button4.setOnClickListener(this);
        viewBinding.button5.setOnClickListener(this);
        viewBinding.button6.setOnClickListener(this);
        viewBinding.button7.setOnClickListener(this);
        viewBinding.payButton.setOnClickListener(this);
        viewBinding.tvDeleteAccount.setOnClickListener(this);
        viewBinding.tvExit.setOnClickListener(this);

        // Fills the account area as soon as the views are bound, before any login event arrives.
        showUserInfo();
    }

    final void showUserInfo() {
        // Logged out without VIP: "登录/注册", login icon shown, logout and delete hidden. Logged in
        // without VIP: user name, icon hidden, "普通会员". With GPSTEST the VIP icon shows, the login
        // icon hides and the VIP text replaces the state text, whatever the login state.
        boolean isLogin = CacheUtils.isLogin();
        boolean isGpsTestVip = CacheUtils.canUse(FeatureEnum.GPSTEST);
        viewBinding.tvUserName.setText(isLogin ? CacheUtils.getLoginData().getUserName() : "登录/注册");
        viewBinding.ivLogin.setVisibility(isLogin ? View.GONE : View.VISIBLE);
        viewBinding.llDeleteAccountAndExit.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        viewBinding.tvUserState.setText(isLogin ? "普通会员" : "尚未登录，无法享受全部功能");
        if (isGpsTestVip) {
            viewBinding.ivVip.setVisibility(View.VISIBLE);
            viewBinding.ivLogin.setVisibility(View.GONE);
        } else {
            viewBinding.ivVip.setVisibility(View.GONE);
            // The else branch only re-shows the login icon for a logged-out user; a logged-in one
            // keeps the GONE set above.
            if (!isLogin) {
                viewBinding.ivLogin.setVisibility(View.VISIBLE);
            }
        }
        if (isGpsTestVip) {
            viewBinding.tvUserState.setText("已开通VIP，可以享有全部权益");
        }

        // Pay button shows only when the user lacks GPSTEST and CacheUtils.isNeedPay reports that
        // payment is needed.
        viewBinding.payButton.setVisibility(isGpsTestVip || !CacheUtils.isNeedPay() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.tvUserName:
            case R.id.ivLogin:
                // Name and icon open the login page only when logged out; a logged-in tap does
                // nothing.
                if (!CacheUtils.isLogin()) {
                    startActivity(new Intent(context, LoginActivity.class));
                }
                break;
            case R.id.payButton:
                // Payment needs an account, so a logged-out user is sent to login with a toast
                // instead.
                if (!CacheUtils.isLogin()) {
                    startActivity(new Intent(context, LoginActivity.class));
                    Toast.makeText(context, "请先登录账号", Toast.LENGTH_SHORT).show();
                } else {
                    startActivity(new Intent(context, PayActivity.class));
                }
                break;
            case R.id.button1:
                Intent i1 = new Intent(context, FeedBackActivity.class);
                startActivity(i1);
                break;
            case R.id.button2:
                bundle = new Bundle();
                // button2, button3, button6 and button7 open the same ProtocolActivity and differ
                // only in the EXTRA_TYPE value: 1, 0, 3 and 4.
                bundle.putInt("EXTRA_TYPE", 1);
                this.jumpToActivity(ProtocolActivity.class, bundle);
                break;
            case R.id.button3:
                bundle = new Bundle();
                bundle.putInt("EXTRA_TYPE", 0);
                this.jumpToActivity(ProtocolActivity.class, bundle);
                break;

            case R.id.button4:
                this.jumpToActivity(ShareAppActivity.class);
                break;
            case R.id.button5:
                this.jumpToActivity(AboutActivity.class);
                break;
            case R.id.button6:
                bundle = new Bundle();
                bundle.putInt("EXTRA_TYPE", 3);
                this.jumpToActivity(ProtocolActivity.class, bundle);
                break;
            case R.id.button7:
                bundle = new Bundle();
                bundle.putInt("EXTRA_TYPE", 4);
                this.jumpToActivity(ProtocolActivity.class, bundle);
                break;
            case R.id.tvExit: {
                new DialogTextViewBuilder.Builder(
                        context,
                        "退出登录",
                        "是否退出当前账号登录？",
                        "是"
                ).twoButton(
                        "否"
                ).listener(new DialogTextViewBuilder.ListenerRealize() {
                    @Override
                    public void oneClick() {
                        // oneClick answers the first button ("是"); choosing "否" leaves the login
                        // untouched.
                        Toast.makeText(context, "已退出登录", Toast.LENGTH_SHORT).show();
                        exitApp();
                    }
                }).build(false);
                break;
            }
            case R.id.tvDeleteAccount: {
                new DialogTextViewBuilder.Builder(
                        context,
                        "注销账号",
                        "是否注销当前账号，账号注销后所有信息将会删除，不能登录，请您谨慎操作！",
                        "注销"
                ).twoButton(
                        "取消"
                ).listener(new DialogTextViewBuilder.ListenerRealize() {
                    @Override
                    public void oneClick() {
                        // Confirming deletion opens a password dialog; its listener passes the
                        // dialog to requestApi so the dialog can be dismissed once the server
                        // accepts.
                        new DialogInputPassword(context)
                                .setListener((password, dialog) -> requestApi(password, dialog))
                                .show();
                    }
                }).build(false);
                break;
            }
        }
    }

    private void regainVip() {
        new DialogRegainVip(context).setListener((orderNo, vip) ->
                RetrofitUtils.requestData(context, true, RetrofitUtils.getRetrofit().mergeFeatureFromOrder(new MergeFeatureFromOrderDto(
                        orderNo
                )), new RequestListener<DataResponse<List<UserFeatureVO>>>() {
                    @Override
                    public void onSuccess(DataResponse<List<UserFeatureVO>> baseResp) {
                        if (vip != null) {
                            vip.dismiss();
                        }
                        LoginVO loginVo = CacheUtils.getLoginData();
                        loginVo.setUserFeatures(baseResp.getData());
                        CacheUtils.setLoginData(loginVo);
                        EventBus.getDefault().post(new PayResultEvent().setSuccess(true));
                        showUserInfo();
                    }
                })).show();
    }

    private void exitApp() {
        // The cache is cleared first so that showUserInfo below reads the logged-out state.
        CacheUtils.exitLogin();
        showUserInfo();
        EventBus.getDefault().post(new ExitLoginEventBus());
    }

    private void requestApi(String password, DialogInputPassword dialog) {
        // Sends the password to the self-deletion endpoint; only success is handled here, where it
        // toasts, closes the password dialog and logs out locally.
        RetrofitUtils.request(context, true, RetrofitUtils.getRetrofit().deleteUserBySelf(new DeleteUserBySelfDto(
                password
        )), new RequestListener<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse apiResponse) {
                T.s("注销成功！");
                dialog.dismiss();
                exitApp();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MainThread)
    public void loginEvent(LoginEventBus event) {
        // Delivered on the main thread, so the views can be refreshed directly.
        showUserInfo();
    }

    @Override
    public void onDestroy() {
        // Balances the register in onCreateView so this fragment no longer receives events after
        // it is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
