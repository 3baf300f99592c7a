/*
 * Tests the account jobs of the settings tab: registration, login, logout, account deletion and
 * buying VIP. Each test starts from a fresh toolbox and checks both the cached login and the
 * settings widgets. assertLoggedOutPage gathers the checks for the logged-out state. Server
 * answers arrive asynchronously, so each step waits for a toast or for an activity to finish
 * before it asserts. tearDown stops the server and clears PayService's paid flag, so a purchase
 * never carries into the next test.
 */
package com.obnotix.gpscsy.fragment;

import static host.AccountDriver.await;
import static host.AccountDriver.click;
import static host.AccountDriver.fill;
import static host.AccountDriver.latestDialog;
import static host.AccountDriver.next;
import static host.AccountDriver.openLogin;
import static host.AccountDriver.register;
import static host.AccountDriver.registerAndLogin;
import static host.AccountDriver.returnResult;
import static host.AccountDriver.tap;
import static host.AccountDriver.text;
import static host.AccountDriver.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.LoginActivity;
import com.obnotix.gpscsy.activity.MainActivity;
import com.obnotix.gpscsy.activity.PayActivity;
import com.obnotix.gpscsy.activity.RegisterActivity;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.constants.FeatureEnum;

import host.AccountDriver;
import host.ShadowLegacyGpsStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import billing.PayService;
import signin.SignInServer;

/**
 * The account jobs of the settings tab, run from the toolbox's start against the sign-in stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsStatus.class)
public class SettingFragmentTest {
    /**
     * A new MainActivity is made before every test, and every step of that test works on it.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        main = AccountDriver.startToolbox();
    }

    @After
    public void tearDown() {
        SignInServer.stop();
        PayService.setPaid(false);
    }

    private void assertLoggedOutPage() {
        // Logged out means empty login cache, the login icon showing and the delete-account/exit
        // row hidden.
        assertFalse(CacheUtils.isLogin());
        assertEquals("登录/注册", text(main, R.id.tvUserName));
        assertEquals("尚未登录，无法享受全部功能", text(main, R.id.tvUserState));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.llDeleteAccountAndExit).getVisibility());
    }

    @Test
    public void registerBackToLoginFilled_wrongPasswordRefused_loginShowsTheUser() {
        LoginActivity login = openLogin(main);
        assertLoggedOutPage();
        RegisterActivity register = register(login, "tester", "abc123");
        await(register::isFinishing);
        assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
        // A second registration with the same name is refused, and its screen stays open.
        RegisterActivity taken = register(login, "tester", "xyz789");
        await(() -> "用户名已存在".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(taken.isFinishing());

        // Returning the first registration's result to login fills in both the name and the
        // password fields.
        returnResult(login, register);
        assertEquals("tester", text(login, R.id.etUserName));
        assertEquals("abc123", text(login, R.id.etPassword));
        fill(login, "tester", "abc124", true);
        tap(login, R.id.btnLogin);
        await(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password keeps login open and caches nothing.
        assertFalse(login.isFinishing());
        assertLoggedOutPage();

        // Only the password is retyped; the name filled in earlier stays.
        type(login, R.id.etPassword, "abc123");
        tap(login, R.id.btnLogin);
        await(login::isFinishing);
        assertTrue(CacheUtils.isLogin());
        assertEquals("tester", text(main, R.id.tvUserName));
        // A login without features shows the ordinary member state with the VIP icon hidden, and
        // brings up the delete-account/exit row.
        assertEquals("普通会员", text(main, R.id.tvUserState));
        assertEquals(View.GONE, main.findViewById(R.id.ivLogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivVip).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llDeleteAccountAndExit).getVisibility());
    }

    @Test
    public void logoutAfterYes() {
        registerAndLogin(main);
        tap(main, R.id.tvExit);
        // Logout takes effect only after the confirm dialog's "是" button.
        click(latestDialog(), "是");
        assertEquals("已退出登录", ShadowToast.getTextOfLatestToast());
        assertLoggedOutPage();
    }

    @Test
    public void deleteAccount_wrongPasswordKeepsTheDialog_rightOneDeletesAndLogsOut() {
        registerAndLogin(main);
        tap(main, R.id.tvDeleteAccount);
        // Deletion opens two dialogs in turn: a confirmation and then a password entry.
        // latestDialog after the click returns the password dialog.
        click(latestDialog(), "注销");
        Dialog password = latestDialog();
        EditText etPassword = password.findViewById(R.id.etPassword);
        etPassword.setText("abc124");
        password.findViewById(R.id.tvConfirm).performClick();
        await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong password leaves the dialog open and the user logged in, so the same EditText is
        // reused for the retry.
        assertTrue(password.isShowing());
        assertTrue(CacheUtils.isLogin());

        etPassword.setText("abc123");
        password.findViewById(R.id.tvConfirm).performClick();
        await(() -> "注销成功！".equals(ShadowToast.getTextOfLatestToast()));
        // The right password closes the dialog and logs the user out.
        assertFalse(password.isShowing());
        assertLoggedOutPage();
    }

    @Test
    public void pay_loggedOutGoesToLogin_unpaidGrantsNothing_paidGivesVip() {
        tap(main, R.id.menu4);
        // While logged out, the pay button goes to login with a toast instead of to payment.
        tap(main, R.id.payButton);
        next(LoginActivity.class);
        assertEquals("请先登录账号", ShadowToast.getTextOfLatestToast());

        registerAndLogin(main);
        tap(main, R.id.payButton);
        PayActivity pay = next(PayActivity.class);
        assertTrue(AccountDriver.find(pay.getWindow().getDecorView(), "GPS工具箱永久VIP会员") != null);
        tap(pay, R.id.btnPay);
        click(latestDialog(), "同意并开通");
        // With PayService unpaid, agreeing gives a toast and no GPSTEST use. PayActivity stays
        // open and the settings page is unchanged.
        assertEquals("支付未完成，未开通VIP", ShadowToast.getTextOfLatestToast());
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
        assertFalse(pay.isFinishing());
        assertEquals(View.VISIBLE, main.findViewById(R.id.payButton).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.ivVip).getVisibility());

        // Once paid, the same flow closes PayActivity and grants GPSTEST. The settings page in the
        // same MainActivity then shows the VIP icon and state and hides the pay button.
        PayService.setPaid(true);
        tap(pay, R.id.btnPay);
        click(latestDialog(), "同意并开通");
        assertTrue(pay.isFinishing());
        assertTrue(CacheUtils.canUse(FeatureEnum.GPSTEST));
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivVip).getVisibility());
        assertEquals("已开通VIP，可以享有全部权益", text(main, R.id.tvUserState));
        assertEquals(View.GONE, main.findViewById(R.id.payButton).getVisibility());
    }
}
