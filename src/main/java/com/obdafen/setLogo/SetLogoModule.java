/*
 * Saves the logo name passed from JavaScript into the app's private "USER" preferences under the
 * key "ICON", so code that reads that key can use it. Nothing here changes the icon itself.
 */
package com.obdafen.setLogo;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class SetLogoModule extends UniModule {
    private static final String TAG = "SetLogoModule";

    @UniJSMethod(uiThread = true)
    public void setAlternateIconName(JSONObject options){
        Log.d(TAG, "setAlternateIconName: ");
        Log.d(TAG, options.toJSONString());
        Log.d(TAG, options.getString("logoName"));
        SharedPreferences sharedPreferences= mUniSDKInstance.getContext().getSharedPreferences("USER", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=sharedPreferences.edit();
        editor.putString("ICON",options.getString("logoName"));
        // commit() writes synchronously, so the read-back below sees the new value. A missing
        // logoName puts null, which removes the key, so the read falls back to "icon1".
        editor.commit();
        Log.d(TAG, sharedPreferences.getString("ICON", "icon1"));
    }

}
