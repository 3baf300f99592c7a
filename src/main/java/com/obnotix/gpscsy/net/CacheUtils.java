/*
 * Keeps the logged-in session in SpUtils and answers login and feature questions from it:
 * setLoginData() saves the server's LoginVO as JSON, every read parses it again, and exitLogin()
 * blanks it so later reads see an empty LoginVO. Login state, feature ownership and the payment
 * flag all derive from that one stored value.
 */
package com.obnotix.gpscsy.net;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.obnotix.gpscsy.net.common.vo.LoginVO;
import com.obnotix.gpscsy.net.common.vo.UserFeatureVO;
import com.obnotix.gpscsy.net.constants.FeatureEnum;
import com.obnotix.gpscsy.util.SpUtils;

import java.util.List;

/**
 * The logged-in account, kept in SpUtils: the login data as JSON and the user name.
 */
public class CacheUtils {
    private static final String KEY_LOGIN_DATA = "LOGIN_DATA";
    private static final String KEY_USER_NAME = "USER_NAME";
    private static final Gson GSON = new Gson();

    public static void setUserNamePassword(String userName, String password, boolean savePassword) {
        SpUtils.put(KEY_USER_NAME, userName);
    }

    public static void setLoginData(LoginVO loginVO) {
        SpUtils.put(KEY_LOGIN_DATA, GSON.toJson(loginVO));
    }

    /**
     * The login data; an empty LoginVO when logged out, never null.
     */
    public static LoginVO getLoginData() {
        String json = (String) SpUtils.get(KEY_LOGIN_DATA, "");
        // A blank string, as left by exitLogin(), skips parsing; a stored JSON null parses to null
        // and is replaced the same way.
        LoginVO loginVO = TextUtils.isEmpty(json) ? null : GSON.fromJson(json, LoginVO.class);
        return loginVO == null ? new LoginVO() : loginVO;
    }

    public static boolean isLogin() {
        return !TextUtils.isEmpty(getLoginData().getToken());
    }

    public static void exitLogin() {
        SpUtils.put(KEY_LOGIN_DATA, "");
    }

    /**
     * Whether the user owns the feature and it has not expired.
     */
    public static boolean canUse(FeatureEnum feature) {
        List<UserFeatureVO> userFeatures = getLoginData().getUserFeatures();
        if (userFeatures == null) {
            return false;
        }
        for (UserFeatureVO userFeature : userFeatures) {
            // Matches by enum name; e.g. GPSTEST with expireTime one hour after now is usable, one
            // second before now is not, and an expireTime equal to now counts as expired.
            if (feature.name().equals(userFeature.getFeature()) && userFeature.getExpireTime() > System.currentTimeMillis()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the server asks for payment (config "need_pay"); true when it does not say.
     */
    public static boolean isNeedPay() {
        // parseBoolean ignores case and reads anything but "true" as false, so a config value
        // "yes" turns payment off.
        return Boolean.parseBoolean(getLoginData().getConfig("need_pay", "true"));
    }
}
