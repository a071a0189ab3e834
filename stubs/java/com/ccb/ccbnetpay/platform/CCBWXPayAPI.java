/*
 * Stand-in for the CCB pay SDK (com.ccb.ccbnetpay): the WeChat pay API, initialised once per
 * app with its WeChat app id.
 */
package com.ccb.ccbnetpay.platform;

import android.content.Context;

public class CCBWXPayAPI {
    private static final CCBWXPayAPI INSTANCE = new CCBWXPayAPI();

    private Context mApplication;
    private String mAppId;

    public static CCBWXPayAPI getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String appId) {
        mApplication = context.getApplicationContext();
        mAppId = appId;
    }

    boolean isInitialized(Context context) {
        return mApplication == context.getApplicationContext() && mAppId != null && !mAppId.isEmpty();
    }
}
