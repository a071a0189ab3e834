/*
 * Connects a one-tap login SDK, driven through IdealSplash, to uni-app JavaScript. configSDK
 * registers an init-result listener that captures userId, then initialises the SDK with an app id
 * and secret read from manifest meta-data. preLoginModule runs a pre-login and moves on to
 * getTokenModule only when resultCode is "0". getTokenModule opens the themed authorization page
 * and answers JavaScript with success 1, the token and the stored userId, or with success 0. The
 * shared userId field carries the init result forward to later token replies.
 */
package com.obdafen.tyylogin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.example.cfYun.backInterface.CustomCallback;
import com.example.cfYun.init.IdealSplash;
import com.example.cfYun.themeconfig.OnenessAuthThemeConfig;
import com.example.cfYun.utils.AuthThemListener;
import com.example.cfYun.utils.initCallBack;
import com.example.cfYun.utils.initCallOnClick;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every exposed method is marked uiThread = true, so JavaScript calls run on the UI thread.
 * Results reach JavaScript only through the UniJSCallback passed in.
 */
public class TyyLoginModule extends UniModule {
    private static final String TAG = "TyyLoginModule";

    /**
     * Written by the init listener and read when a token succeeds. It stays "" until that listener
     * parses a result, and optString also leaves it "" when the init JSON has no userId.
     */
    public String userId = "";

    @UniJSMethod(uiThread = true)
    public void configSDK() {
        Log.d(TAG, "configSDK: 1");
        IdealSplash.setDebug(false);
        Log.d(TAG, "configSDK: 2");
        // The listener is registered before initSdk runs so it is already in place when
        // initialization reports back. If that JSON is malformed, userId keeps its previous value.
        initCallOnClick.getInstance().setOnclickCallBack(new initCallBack() {
            @Override
            public void initCallBack(String s) {
                Log.d(TAG, "初始化结果 " + s);
                try {
                    userId = new JSONObject(s).optString("userId");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });

        // Any exception in this block is only logged, so configSDK never throws to JavaScript. A
        // failed lookup stops the block before initSdk is called.
        try {
            String TYY_APPID = getMetaData(mUniSDKInstance.getContext(), "TYY_APPID");
            String TYY_APPSECRET = getMetaData(mUniSDKInstance.getContext(), "TYY_APPSECRET");

            Log.d(TAG, "configSDK: 5");
            Log.d(TAG, TYY_APPID);
            Log.d(TAG, "configSDK: 6");
            IdealSplash.initSdk(mUniSDKInstance.getContext(), TYY_APPID, TYY_APPSECRET);
        } catch (Exception e) {
            // 捕获异常并打印错误信息
            Log.d(TAG, e.toString());
        }


        Log.d(TAG, "configSDK: 3");


        Log.d(TAG, "configSDK: 4");
    }

    /**
     * Asks the SDK whether a one-tap login is possible. On success it passes the same callback on,
     * so JavaScript then gets its single answer from getTokenModule rather than from here.
     */
    @UniJSMethod(uiThread = true)
    public void preLoginModule(UniJSCallback callback) {
        Log.d(TAG, "preLoginModule");
            IdealSplash.preLogin(mUniSDKInstance.getContext(), new CustomCallback() {


                @Override
                public void onResult(String s) {
                    Log.d(TAG, "预登录结果" + s);
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        String resultCode = jsonObject.optString("resultCode");
                        // Only the string "0" counts as success. A missing resultCode comes back
                        // from optString as "" and takes the failure branch.
                        if (resultCode != null && resultCode.equals("0")) {
                            getTokenModule(callback);
                        } else {
                            com.alibaba.fastjson.JSONObject resultJson = new com.alibaba.fastjson.JSONObject();
                            resultJson.put("success", 0);
                            callback.invoke(resultJson);
                        }
                    } catch (JSONException e) {
                        // Output that cannot be parsed is reported like any other failure, as
                        // {success: 0}.
                        com.alibaba.fastjson.JSONObject resultJson = new com.alibaba.fastjson.JSONObject();
                        resultJson.put("success", 0);
                        callback.invoke(resultJson);
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Can also be called directly from JavaScript without a pre-login. Each outcome invokes the
     * callback exactly once.
     */
    @UniJSMethod(uiThread = true)
    public void getTokenModule(UniJSCallback callback) {
        Log.d(TAG, "getTokenModule: 1");
        IdealSplash.getToken(mUniSDKInstance.getContext(), onenessConfig(), new CustomCallback() {
            @Override
            public void onResult(String result) {
                Log.d(TAG, "一键登录结果" + result);
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    String resultCode = jsonObject.optString("resultCode");
                    if (resultCode != null && resultCode.equals("0")) {
                        com.alibaba.fastjson.JSONObject resultJson = new com.alibaba.fastjson.JSONObject();
                        resultJson.put("success", 1);
                        resultJson.put("token", jsonObject.optString("token"));
                        // This is whatever the init listener last stored, so it is "" if that
                        // listener has not yet fired.
                        resultJson.put("userId", userId);
                        Log.d(TAG, resultJson.toJSONString());
                        // The page is closed before JavaScript is answered on success. The failure
                        // branches leave it open.
                        closeAuthPage();
                        callback.invoke(resultJson);
                    } else {
                        com.alibaba.fastjson.JSONObject resultJson = new com.alibaba.fastjson.JSONObject();
                        resultJson.put("success", 0);
                        callback.invoke(resultJson);
                    }
                } catch (JSONException e) {
                    com.alibaba.fastjson.JSONObject resultJson = new com.alibaba.fastjson.JSONObject();
                    resultJson.put("success", 0);
                    callback.invoke(resultJson);
                    e.printStackTrace();
                }

            }

        });
    }

    @UniJSMethod(uiThread = true)
    public void closeAuthPage() {
        IdealSplash.quitAuthPage(mUniSDKInstance.getContext());
    }

    /**
     * Builds a new theme object on each getToken call. Of the listener hooks, onUnCheckedState
     * shows a toast and onReturnClick closes the page; the other hooks do nothing.
     */
    private OnenessAuthThemeConfig onenessConfig() {
        return new OnenessAuthThemeConfig
                .Builder()//拉出授权页
                .setAuthBGImgPath("onenessconfig_bg")//背景设置

                .setStatusBar(Color.WHITE)
                .setReturnStyle("ic_sign_out", 22, 22, 20)
                .setNavText("欢迎登录示例家园")
                .setNavHeight(45)
                .setNavTextSize(18)
                .setNavTextColor(0xFF333333)
                .setLogoStyle("logo_ic", 60, 60, 110, 0, 0)
                .setSloganView(0xFF999999, 10, 0, 230)
                .setNumberColor(0xFF333333)
                .setNumberSize(25)
                .setNumberOffsetX(0)
                .setNumberThickness(true)
                .setNumFieldOffsetY(190)
                .setLogBtnImgPath("login_btn_bg")
                .setLogBtnText("本机号码一键登录", Color.WHITE, 15)
                .setLogBtnOffsetY(252)
                .setLogBtnMarginLeftRight(30, 30)
                .setLogBtnWeightHeight(44)
                .setCheckBoxImgPath("ic_service_privacy_checked", "ic_service_privacy_uncheck", 15, 15)
                .setPrivacyStateSelect(false)
                .setPrivacyBookSymbol(true)
                .setPrivacyTextBefore("登录即同意")
                .setPrivacyTextAndUrl1(" 用户服务协议","https://portal.example/ysxy")
                .setPrivacyTextAndUrl2(" 隐私政策","https://portal.example/yhxy")
                .setPrivacyTextAfter("并使用本号码登录")
                .setPrivacySplit("、", "和")
                .setPrivacyText(12, 0xFF999999, 0xFF3772EC)
                 .setPrivacyMargin(30, 30)
                 .setPrivacyOffsetY_B(0)
                .setPrivacyOffsetY(315)

                .setAuthThemListener(new AuthThemListener() {
                    @Override
                    public void setLogBtnClickListener(Context context) {

                    }

                    @Override
                    public void onOtherLogin(Context context) {

                    }

                    @Override
                    public void onUnCheckedState(Context context) {
                        Toast.makeText(context, "请同意服务条款", Toast.LENGTH_SHORT).show();
                    }

                    // The page is closed through the context the SDK passes in. This handler does
                    // not invoke any JavaScript callback itself.
                    @Override
                    public void onReturnClick(Context context) {
                        IdealSplash.quitAuthPage(context);
                    }

                    @Override
                    public void onAddCustomLayout(Context context, RelativeLayout layout) {

                    }

                    @Override
                    public void onCheckedStateChange(Context context, Boolean isChecked) {

                    }
                })
                .build();
    }

    /**
     * Returns null when the package lookup fails. Bundle.getString returns null for an absent key.
     * If the manifest declares no meta-data at all, metaData is null and the call throws
     * NullPointerException, which the catch in configSDK absorbs.
     */
    public String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Log.d(TAG, "getMetaData: ");
            return appInfo.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
