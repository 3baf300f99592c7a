// Stand-in for the ad/config library's MapUtil: the map approval number, from the manifest meta-data MAP_NO.
package com.yingyongduoduo.ad.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MapUtil {

    /** The MAP_NO meta-data value, or "" when the manifest has none. */
    public static String getMapNo(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get("MAP_NO") : null;
            return value != null ? value.toString() : "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
