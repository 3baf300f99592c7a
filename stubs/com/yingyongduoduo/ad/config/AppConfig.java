// Stand-in for the ad/config library's AppConfig: the ad service is not rebuilt.
package com.yingyongduoduo.ad.config;

import android.content.Context;
import android.text.TextUtils;

import com.yingyongduoduo.ad.utils.MapUtil;

/** init only reads the map approval number from the manifest; isShowMapNO says whether one is set. */
public class AppConfig {
    private static volatile String mapNo = "";

    /** The name (the app's config name on the ad service) is not used by the stand-in. */
    public static void init(Context context, String name) {
        mapNo = MapUtil.getMapNo(context);
    }

    /** False until init has found a map approval number. */
    public static boolean isShowMapNO() {
        return !TextUtils.isEmpty(mapNo);
    }
}
