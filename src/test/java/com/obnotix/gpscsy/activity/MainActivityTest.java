/*
 * Checks the main screen's tabs, its start-up dialogs and the confirm-before-exit back button, on
 * a device whose manufacturer decides which start-up path runs. MENUS and LABELS are indexed by
 * page, so clicking MENUS[i] must show page i and turn only LABELS[i] white. dialogsWith counts
 * every dialog shown so far whose view tree contains a text.
 */
package com.obnotix.gpscsy.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static host.AccountDriver.click;
import static host.AccountDriver.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.obnotix.gpscsy.R;

import host.ShadowLegacyGpsStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyGpsStatus.class)
public class MainActivityTest {
    private static final int[] MENUS = {R.id.menu1, R.id.menu2, R.id.menu3, R.id.menu4};
    private static final int[] LABELS = {R.id.tvMenu1, R.id.tvMenu2, R.id.tvMenu3, R.id.tvMenu4};

    @Test
    public void startsOnHomeTab_tabsSwitchPageAndHighlight_backAsksFirst() {
        ShadowBuild.setManufacturer("Google");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.mViewPager);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.llInitTip).getVisibility());
        // The app opens on page 1, the second tab, not on page 0.
        assertEquals(1, pager.getCurrentItem());
        assertHighlighted(activity, 1);
        // The satellite explanation dialog is shown exactly once on a normal start.
        assertEquals(1, dialogsWith("卫星数据说明"));

        for (int page = 0; page < 4; page++) {
            activity.findViewById(MENUS[page]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, pager.getCurrentItem());
            assertHighlighted(activity, page);
        }

        // Back only asks; the activity finishes after "是" is clicked in the dialog.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        click(ShadowDialog.getLatestDialog(), "是");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void vendorSystemWithoutLocationAsksToInitialise_noKeepsRetryTip() {
        // A Xiaomi manufacturer takes the path that asks to initialise location instead of showing
        // the pager.
        ShadowBuild.setManufacturer("Xiaomi");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(find(dialog.getWindow().getDecorView(), "温馨提示") != null);
        // Declining leaves the retry tip in place of the pager and skips the satellite
        // explanation.
        click(dialog, "否");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llInitTip).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.mViewPager).getVisibility());
        assertEquals(0, dialogsWith("卫星数据说明"));
    }

    private static void assertHighlighted(MainActivity activity, int page) {
        for (int i = 0; i < 4; i++) {
            int color = ((TextView) activity.findViewById(LABELS[i])).getCurrentTextColor();
            assertEquals(Color.parseColor(i == page ? "#FFFFFF" : "#9493A3"), color);
        }
    }

    private static long dialogsWith(String text) {
        // Counts every dialog shown during the test, not only those still open.
        return ShadowDialog.getShownDialogs().stream().filter(d -> find(d.getWindow().getDecorView(), text) != null).count();
    }
}
