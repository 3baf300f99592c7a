/*
 * Checks, under Robolectric with the legacy GPS status shadow, that each paid tool on the Discover
 * tab opens freely three times and then shows a pay hint. The count is kept separately for each
 * tool. The hint's return button closes the tool, and its confirm button leads to login or to
 * payment, depending on the cached login. payHints picks out the hints from Robolectric's dialog
 * record, and open taps a tool, waits for its activity and returns the first hint. The dialog
 * record and the use counts build up within a test, so the order of the opens decides what each
 * assertion sees.
 */
package com.obnotix.gpscsy.base;

import static host.AccountDriver.click;
import static host.AccountDriver.find;
import static host.AccountDriver.next;
import static host.AccountDriver.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.obnotix.gpscsy.R;
import com.obnotix.gpscsy.activity.LevelActivity;
import com.obnotix.gpscsy.activity.LoginActivity;
import com.obnotix.gpscsy.activity.MagneticActivity;
import com.obnotix.gpscsy.activity.MainActivity;
import com.obnotix.gpscsy.activity.PayActivity;
import com.obnotix.gpscsy.net.CacheUtils;
import com.obnotix.gpscsy.net.common.vo.LoginVO;

import host.AccountDriver;
import host.ShadowLegacyGpsStatus;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import signin.SignInServer;

/**
 * Charge by number of uses: the free uses of each paid feature, then the pay hint, for users without VIP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsStatus.class)
public class PaywallTest {

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so a running sign-in server is never
        // carried into the next test.
        SignInServer.stop();
    }

    private static List<Dialog> payHints() {
        // ShadowDialog keeps every dialog shown during the test, dismissed ones too. Only dialogs
        // still showing whose view tree holds the "去开通" text count as hints.
        return ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && find(d.getWindow().getDecorView(), "去开通") != null)
                .collect(Collectors.toList());
    }

    /**
     * Opens a tool from the Discover tab; returns it with its pay hint, or null when none shows.
     */
    private static Dialog open(MainActivity main, int tool, Class<? extends Activity> cls) {
        tap(main, tool);
        next(cls);
        List<Dialog> hints = payHints();
        // When several hints are showing, the earliest one in the record is returned.
        return hints.isEmpty() ? null : hints.get(0);
    }

    @Test
    public void eachFeatureCountsItsOwnUses_returnClosesTheTool_confirmGoesToLoginOrPay() throws Exception {
        MainActivity main = AccountDriver.startToolbox();
        tap(main, R.id.menu1);
        // Uses one to three of the level tool show no hint.
        for (int i = 0; i < 3; i++) {
            assertNull(open(main, R.id.llTool5, LevelActivity.class));
        }
        // The fourth use is tapped by hand, not through open, so that the LevelActivity reference
        // is kept for the finishing check.
        tap(main, R.id.llTool5);
        LevelActivity level = next(LevelActivity.class);
        click(payHints().get(0), "返回");
        assertTrue(level.isFinishing());

        // The magnetic tool's first use is free even though the level tool has run out. The level
        // tool still shows its hint on its fifth use.
        assertNull(open(main, R.id.llTool6, MagneticActivity.class));
        click(open(main, R.id.llTool5, LevelActivity.class), "去开通");
        next(LoginActivity.class);
        assertEquals("请先登录账号", ShadowToast.getTextOfLatestToast());

        // Login data with no userFeatures gives a logged-in user without VIP. The hint still
        // shows, but confirm now reaches PayActivity instead of login.
        CacheUtils.setLoginData(new Gson().fromJson("{\"userName\":\"tester\",\"token\":\"t\"}", LoginVO.class));
        click(open(main, R.id.llTool5, LevelActivity.class), "去开通");
        next(PayActivity.class);
    }

    @Test
    public void vipUserGetsNoHint() throws Exception {
        MainActivity main = AccountDriver.startToolbox();
        // A GPSTEST feature with expireTime Long.MAX_VALUE covers the level tool, so five opens,
        // past the three free ones, show no hint.
        CacheUtils.setLoginData(new Gson().fromJson("{\"userName\":\"tester\",\"token\":\"t\","
                + "\"userFeatures\":[{\"feature\":\"GPSTEST\",\"expireTime\":" + Long.MAX_VALUE + "}]}", LoginVO.class));
        tap(main, R.id.menu1);
        for (int i = 0; i < 5; i++) {
            assertNull(open(main, R.id.llTool5, LevelActivity.class));
        }
    }

    @Test
    public void homeAndCompassHintsReturnToTheNextTab() throws Exception {
        MainActivity main = null;
        // Starts one to three show no hint, and each check runs before the next start. Only the
        // fourth start's activity is kept in main.
        for (int start = 0; start < 4; start++) {
            assertTrue(payHints().isEmpty());
            main = AccountDriver.startToolbox();
        }
        ViewPager pager = main.findViewById(R.id.mViewPager);
        List<Dialog> hints = payHints();
        // The fourth start shows two hints. Return on the first moves the pager to index 2 and on
        // the second to index 3, each going to the tab after the one it blocked. MainActivity
        // stays open, unlike a tool.
        assertEquals(2, hints.size());
        click(hints.get(0), "返回");
        assertEquals(2, pager.getCurrentItem());
        click(hints.get(1), "返回");
        assertEquals(3, pager.getCurrentItem());
        assertFalse(main.isFinishing());
    }
}
