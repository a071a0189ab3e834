/*
 * Entry activity built on PandoraEntryActivity that adds only debug logging of its creation and
 * launch intent; configuration changes go straight to the base class.
 */
package com.jalronix.universal.owner.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import io.dcloud.PandoraEntryActivity;

public class AppEntryActivity extends PandoraEntryActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AppEntryActivity","onCreate: " );
        // toUri(0) flattens the launching intent into one string, so its action, data and extras
        // appear in the log.
        Log.d("AppEntryActivity",getIntent().toUri(0));
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private int getUIMode(){
        Configuration mConfiguration = this.getResources().getConfiguration(); //获取设置的配置信息
        return mConfiguration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
    }



}
