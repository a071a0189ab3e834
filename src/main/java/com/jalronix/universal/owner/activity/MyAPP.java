/*
 * Application that, after the base framework starts, registers the lifecycle monitor and
 * initialises the payment API.
 */
package com.jalronix.universal.owner.activity;

import android.util.Log;

import com.ccb.ccbnetpay.platform.CCBWXPayAPI;

import io.dcloud.application.DCloudApplication;

public class MyAPP extends DCloudApplication {

    private static final String TAG = "MyAPP";

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"onCreate: " );
        // Registered here so the counter sees the first activity start.
        LifecycleMonitor.getInstance().register(this);

        CCBWXPayAPI.getInstance().init(this, "YOUR_WECHAT_APP_ID");
    }


}
