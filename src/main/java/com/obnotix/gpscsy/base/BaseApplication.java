/*
 * Runs at process start: after the parent onCreate, PublicUtil.init receives this application,
 * while initSDK stays separate so the Baidu map SDK starts only when a caller invokes it.
 */
package com.obnotix.gpscsy.base;

import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.cytera.gpstestplus.MyApp;
import com.obnotix.gpscsy.util.PublicUtil;

/**
 * The manifest's application class. It keeps the running application (through MyApp) and hands its
 * context to the static helpers.
 */
public class BaseApplication extends MyApp {

    @Override
    public void onCreate() {
        super.onCreate();
        PublicUtil.init(this);
    }

    /**
     * Starts the third-party SDKs once the user has agreed to initialise.
     */
    public static void initSDK(Context context) {
        SDKInitializer.initialize(context);
    }
}
