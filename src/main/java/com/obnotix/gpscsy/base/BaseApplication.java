package com.obnotix.gpscsy.base;

import android.content.Context;

import com.cytera.gpstestplus.MyApp;

/**
 * The manifest's application class. Through MyApp it keeps the running application, whose context
 * the static helpers use.
 */
public class BaseApplication extends MyApp {

    /**
     * Starts the third-party SDKs once the user has agreed to initialise.
     */
    public static void initSDK(Context context) {
    }
}
