/*
 * Exposes four JavaScript-callable payment entry points for a uni-app host, each of which reads a
 * quote-stripped "order" string from the options and reports back through the callback as a JSON
 * object with "success" (1 or 0), "result" and "desString". Three of them hand the order to a
 * CcbPayPlatform, CcbPayUnionPlatform or CcbPayWechatPlatform builder and answer from that SDK's
 * asynchronous result listener. The fourth launches an alipays URI as an intent and replies as
 * soon as the activity is started. Setup errors are caught and answered with a fixed message.
 */
package com.obdafen.plugin_pay;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ccb.ccbnetpay.message.CcbPayResultListener;
import com.ccb.ccbnetpay.platform.CcbPayPlatform;
import com.ccb.ccbnetpay.platform.CcbPayUnionPlatform;
import com.ccb.ccbnetpay.platform.CcbPayWechatPlatform;
import com.ccb.ccbnetpay.platform.Platform;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

/**
 * Holds no mutable fields, so calls are independent; every entry point reaches the host screen
 * through mUniSDKInstance inherited from UniModule.
 */
public class XhwlPay  extends UniModule {

    private static final String TAG = "XhwlPay";



    /**
     * Runs on the UI thread because the SDK builder receives the host Activity and pay() may open
     * payment screens from it.
     */
    @UniJSMethod(uiThread = true)
    public void initiateLPay(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initiateLPay: ");
         try {
              // A missing "order" key makes getString return null, so replaceAll throws a
              // NullPointerException that the catch at the end answers with a parse-error message.
              // The "type" value is read only for logging.
              String order = options.getString("order").replaceAll("\"","");
              String type = options.getString("type");
            Log.d(TAG, "response：" + order +":::type:"+type);

            // The cast requires the uni-app context to be an Activity; any other context throws
            // ClassCastException into the same catch.
            Platform platform = new CcbPayPlatform.Builder().setActivity((Activity) mUniSDKInstance.getContext())
                    .setListener(new CcbPayResultListener() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                            Log.d(TAG, "接口请求成功--"+map);
                            String result =  "";
                            for(Map.Entry<String, String> entry : map.entrySet()) {

                                Log.d("response","key --"+entry.getKey()+"  value --"+entry.getValue());
                                // The result becomes "Y" only when a SUCCESS entry equals "Y";
                                // because no other value is ever stored, map iteration order does
                                // not matter.
                                if(entry.getKey().equals("SUCCESS")&&"Y".equals(entry.getValue().toString())){
                                    result = entry.getValue().toString();
                                }
                            }
                            JSONObject js = new JSONObject();
                            // For example, a map of {SUCCESS=N} leaves result empty and replies
                            // success 0, result "", while {SUCCESS=Y} replies success 1, result
                            // "Y".
                            if("Y".equals(result)){
                                js.put("success",1);
                            }else {
                                js.put("success",0);
                            }
                            js.put("result",result);
                            js.put("desString","");
                            callback.invoke(js);

                        }

                        @Override
                        public void onFailed(String s) {
                            Log.d(TAG, "onFailed: "+s);
                            JSONObject js = new JSONObject();
                            js.put("success",0);
                            js.put("result","");
                            // The empty-string concatenation turns a null failure message into the
                            // text "null" instead of storing null.
                            js.put("desString",""+s);
                            callback.invoke(js);
                            Log.d("response","接口请求失败--"+s);
                        }
                    }).setParams(order)
                    .setPayStyle(Platform.PayStyle.APP_OR_H5_PAY)
                    .build();


            Log.d(TAG, "initiateLPay: 1111111111");
            // pay() only starts the flow; the callback is invoked later by onSuccess or onFailed,
            // not by this method.
            platform.pay();
            Log.d(TAG, "initiateLPay: 2222222222");
        }catch (Exception e) {
            Log.d(TAG, "initiateLPay: "+e);
            JSONObject js = new JSONObject();
            js.put("success",0);
            js.put("result","");
            js.put("desString","建行龙支付参数解析异常");
            callback.invoke(js);
        }

    }

    /**
     * Unlike the other entry points this uses no SDK listener, so the JavaScript side learns only
     * whether the payment app could be launched.
     */
    @UniJSMethod(uiThread = true)
    public void initiateApay(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initiateApay: ");
        try {
            String url = options.getString("order").replaceAll("\"", "");
            Log.d(TAG, url);
            // Only URLs starting with alipays, in any letter case, are launched; any other order
            // value is answered as a parameter error.
            if (url.toLowerCase().startsWith("alipays")) {
                Intent intent;
                try {
                    // URI_INTENT_SCHEME lets the URL carry intent extras and flags as well as
                    // data.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // Adding the browsable category and clearing the component and selector leave
                    // the parsed intent to resolve only to activities that accept browsable links,
                    // not to a component named inside the URL.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    mUniSDKInstance.getContext().startActivity(intent);
                    // Success 1 here means the activity was started; no payment outcome is
                    // reported.
                    JSONObject js = new JSONObject();
                    js.put("success", 1);
                    js.put("result", "");
                    js.put("desString", ""); //不返回支付结果
                    callback.invoke(js);
                } catch (Exception e) {
                    e.printStackTrace();
                    JSONObject js = new JSONObject();
                    js.put("success", 0);
                    js.put("result", "");
                    // Parse or launch failures are answered here with the exception text, so they
                    // never reach the outer catch.
                    js.put("desString", "支付宝无法跳转:" + e.toString());
                    callback.invoke(js);
                }
            } else {
                // Routes non-matching URLs into the outer catch so they receive the same
                // parameter-error reply as a missing order.
                throw new IllegalArgumentException("not an alipays URL: " + url);
            }
        }catch (Exception e) {
            JSONObject js = new JSONObject();
            js.put("success",0);
            js.put("result","");
            js.put("desString","建行支付宝参数解析异常");
            callback.invoke(js);
        }
    }



    @UniJSMethod(uiThread = true)
    public void initiateUPay(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initiateUPay: ");
        try {
            String order = options.getString("order").replaceAll("\"","");
            String type = options.getString("type");
            Log.d(TAG, "response：" + order +":::type:"+type);

            // No pay style is set on this builder, unlike initiateLPay, so the union platform uses
            // its own default.
            Platform ccbPayUnionPlatform = new CcbPayUnionPlatform.Builder()
                    .setActivity((Activity) mUniSDKInstance.getContext())
                    .setListener(new CcbPayResultListener() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                            Log.d(TAG, "接口请求成功--"+map);
                            String result =  "";
                            for(Map.Entry<String, String> entry : map.entrySet()) {

                                Log.d("response","key --"+entry.getKey()+"  value --"+entry.getValue());
                                // Uses the same SUCCESS equals "Y" rule as initiateLPay.
                                if(entry.getKey().equals("SUCCESS")&&"Y".equals(entry.getValue().toString())){
                                    result = entry.getValue().toString();
                                }
                            }
                            JSONObject js = new JSONObject();
                            if("Y".equals(result)){
                                js.put("success",1);
                            }else {
                                js.put("success",0);
                            }
                            js.put("result",result);
                            js.put("desString","");
                            callback.invoke(js);
                        }

                        @Override
                        public void onFailed(String s) {
                            Log.d(TAG, "onFailed: "+s);
                            JSONObject js = new JSONObject();
                            js.put("success",0);
                            js.put("result","");
                            js.put("desString",""+s);
                            callback.invoke(js);
                            Log.d("response","接口请求失败--"+s);
                        }
                    }).setParams(order)
                    .build();

            // The reply arrives asynchronously through the listener above.
            ccbPayUnionPlatform.pay();

        }catch (Exception e) {
            JSONObject js = new JSONObject();
            js.put("success",0);
            js.put("result","");
            js.put("desString","建行银联支付参数解析异常");
            callback.invoke(js);
        }
    }


    @UniJSMethod(uiThread = true)
    public void initiateCCbWxPay(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "initiateCCbWxPay: ");
        try {
            String order = options.getString("order").replaceAll("\"","");
            String type = options.getString("type");
            Log.d(TAG, "response：" + order +":::type:"+type);

            // A one-element array lets the anonymous listener write the error text, since captured
            // locals must be effectively final.
            final String[] desStr = {""};
            Platform platform = new CcbPayWechatPlatform.
                    Builder().setActivity((Activity)mUniSDKInstance.getContext())
                    .setListener(new CcbPayResultListener() {
                        @Override
                        public void onSuccess(Map<String, String> map) {
                            Log.d(TAG, "接口请求成功--"+map);
                            String result =  "";
                            for(Map.Entry<String, String> entry : map.entrySet()) {

                                Log.d("response","key --"+entry.getKey()+"  value --"+entry.getValue());
                                // This platform's result map reports status under STATUS rather
                                // than SUCCESS, so only STATUS equal to "Y" counts as paid.
                                if(entry.getKey().equals("STATUS")&&"Y".equals(entry.getValue().toString())){
                                    result = entry.getValue().toString();
                                }
                                // ERRMSG is captured whatever the status, but it is only returned
                                // when the payment did not succeed.
                                if(entry.getKey().equals("ERRMSG")){
                                    desStr[0] = entry.getValue().toString();
                                }
                            }
                            JSONObject js = new JSONObject();
                            // For example, {STATUS=N, ERRMSG=cancelled} replies success 0, result
                            // "", desString "cancelled"; {STATUS=Y} replies success 1 with empty
                            // desString.
                            if("Y".equals(result)){
                                js.put("success",1);
                                js.put("desString","");
                            }else {
                                js.put("success",0);
                                js.put("desString",desStr[0]);
                            }
                            js.put("result",result);
                            callback.invoke(js);
                        }
                        @Override
                        public void onFailed(String s) {
                            // Unlike onSuccess, the failure path ignores desStr and reports the
                            // SDK's message directly.
                            Log.d(TAG, "onFailed: "+s);
                            JSONObject js = new JSONObject();
                            js.put("success",0);
                            js.put("result","");
                            js.put("desString",""+s);
                            callback.invoke(js);
                            Log.d("response","接口请求失败--"+s);
                        }
                    }).setParams(order).build();

            platform.pay();

        }catch (Exception e) {
            // Same reply shape as the other entry points, with a message specific to this pay
            // method.
            JSONObject js = new JSONObject();
            js.put("success",0);
            js.put("result","");
            js.put("desString","建行微信支付参数解析异常");
            callback.invoke(js);
        }
    }



}
