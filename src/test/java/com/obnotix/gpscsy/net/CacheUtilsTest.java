/*
 * Checks CacheUtils' login cache. With nothing stored, it still hands back a LoginVO, which has no
 * user name and gives the default for any config key. A feature counts only when the stored user
 * owns it by that name and its expiry is still ahead. exitLogin returns the cache to the empty
 * state. PublicUtil.init runs with the Robolectric application before each test, ahead of any
 * CacheUtils call. The login helper replaces whatever login the previous step stored, so each
 * assertion sees only the features passed last.
 */
package com.obnotix.gpscsy.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.common.vo.UserFeatureVO;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.util.PublicUtil;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheUtilsTest {
    /**
     * One hour in milliseconds, 3600 × 1000. Expiries sit an hour either side of now, so the few
     * milliseconds a test takes cannot move them across the current time.
     */
    private static final long HOUR = 3600_000L;

    @Before
    public void setUp() {
        PublicUtil.init(RuntimeEnvironment.getApplication());
    }

    private static void login(UserFeatureVO... features) {
        LoginVO loginVO = new Gson().fromJson("{\"userName\":\"tester\",\"token\":\"t1\"}", LoginVO.class);
        // With no arguments, the user owns an empty feature list, not null.
        loginVO.setUserFeatures(Arrays.asList(features));
        CacheUtils.setLoginData(loginVO);
    }

    @Test
    public void loggedOutLoginDataIsEmptyNotNull() {
        LoginVO loginVO = CacheUtils.getLoginData();
        assertNotNull(loginVO);
        assertNull(loginVO.getUserName());
        assertEquals("", loginVO.getConfig("app_download_url", ""));
        assertFalse(CacheUtils.isLogin());
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
    }

    @Test
    public void canUseOnlyAnUnexpiredOwnedFeature() {
        login();
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
        login(new UserFeatureVO("GPSTEST", System.currentTimeMillis() + HOUR));
        assertTrue(CacheUtils.canUse(FeatureEnum.GPSTEST));
        login(new UserFeatureVO("GPSTEST", System.currentTimeMillis() - HOUR));
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
        login(new UserFeatureVO("OTHER", System.currentTimeMillis() + HOUR));
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
    }

    @Test
    public void exitLoginClears() {
        login(new UserFeatureVO("GPSTEST", System.currentTimeMillis() + HOUR));
        assertTrue(CacheUtils.isLogin());
        assertEquals("tester", CacheUtils.getLoginData().getUserName());

        CacheUtils.exitLogin();
        assertFalse(CacheUtils.isLogin());
        assertNull(CacheUtils.getLoginData().getUserName());
        assertFalse(CacheUtils.canUse(FeatureEnum.GPSTEST));
    }
}
