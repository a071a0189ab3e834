/*
 * Stand-in for the one-click login SDK (com.example.cfYun), a sign-in service that can't be had.
 * It shows no auth page and asks no carrier: once initialised in this app with an app id, pre-login
 * and token requests answer resultCode "0" (a new token each time), before that a non-zero code.
 * Answers arrive on the main looper.
 */
package com.example.cfYun.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.cfYun.backInterface.CustomCallback;
import com.example.cfYun.themeconfig.OnenessAuthThemeConfig;
import com.example.cfYun.utils.initCallBack;
import com.example.cfYun.utils.initCallOnClick;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class IdealSplash {
    private static Context sApplication;
    private static String sAppId;

    public static void setDebug(boolean debug) {
    }

    public static void initSdk(Context context, String appId, String appSecret) {
        boolean ok = appId != null && !appId.isEmpty() && appSecret != null && !appSecret.isEmpty();
        sApplication = ok ? context.getApplicationContext() : null;
        sAppId = ok ? appId : null;
        JSONObject answer = ok
                ? answer("0", "userId", UUID.nameUUIDFromBytes(appId.getBytes(StandardCharsets.UTF_8)).toString())
                : answer("-1", "msg", "appId或appSecret为空");
        initCallBack callBack = initCallOnClick.getInstance().getOnclickCallBack();
        if (callBack != null) {
            post(() -> callBack.initCallBack(answer.toString()));
        }
    }

    public static void preLogin(Context context, CustomCallback callback) {
        JSONObject answer = initialized(context) ? answer("0", "msg", "预登录成功") : notInitialized();
        post(() -> callback.onResult(answer.toString()));
    }

    public static void getToken(Context context, OnenessAuthThemeConfig config, CustomCallback callback) {
        JSONObject answer = initialized(context) ? answer("0", "token", UUID.randomUUID().toString()) : notInitialized();
        post(() -> callback.onResult(answer.toString()));
    }

    public static void quitAuthPage(Context context) {
    }

    private static boolean initialized(Context context) {
        return sAppId != null && sApplication == context.getApplicationContext();
    }

    private static JSONObject notInitialized() {
        return answer("-2", "msg", "SDK未初始化");
    }

    private static JSONObject answer(String resultCode, String key, String value) {
        try {
            return new JSONObject().put("resultCode", resultCode).put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
