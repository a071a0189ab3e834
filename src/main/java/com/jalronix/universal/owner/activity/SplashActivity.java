/*
 * Splash screen that goes full screen, then either forwards straight to PandoraEntryActivity or
 * first shows a privacy dialog. A stored "firstProtocol" flag, true until the user confirms, picks
 * the path. Confirming clears the flag and forwards; cancelling exits the process.
 */
package com.jalronix.universal.owner.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;

import com.jalronix.universal.owner.fragment.ProtocolDialog;
import com.jalronix.universal.owner.utils.SPUtils;

import io.dcloud.PandoraEntryActivity;

/**
 * 定制启动页
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDecorFitsSystemWindows exists only from API 30; older versions use FLAG_FULLSCREEN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (!needsPrivacyConsent()) {
            startApp();
        } else {
            // The dialog is posted 500 ms later on the main looper rather than shown inside
            // onCreate.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showPrivacyDialog();
            }, 500);
        }
    }

    private boolean needsPrivacyConsent() {
        // Defaults to true, so a fresh install asks for consent; the cast assumes SPUtils returns
        // a Boolean for this key.
        return (boolean) SPUtils.get(this, "firstProtocol", true);
    }

    private void showPrivacyDialog() {
        ProtocolDialog protocolDialog = new ProtocolDialog();
        protocolDialog.setOnButtonClickListener(new ProtocolDialog.OnButtonClickListener() {
            @Override
            public void onConfirm() {
                protocolDialog.dismiss();
                SPUtils.put(SplashActivity.this, "firstProtocol", false);
                startApp();
            }

            @Override
            public void onCancel() {
                protocolDialog.dismiss();
                // Declining consent ends the process, so the app never starts without it.
                System.exit(0);
            }
        });
        protocolDialog.show(getSupportFragmentManager(), SplashActivity.class.getSimpleName());
    }

    /**
     * 加载我们的app主页
     */
    private void startApp() {
        // Reusing the incoming intent keeps its data and extras; only the target class changes,
        // and finish removes the splash from the back stack.
        Intent intent = getIntent();
        intent.setClass(this, PandoraEntryActivity.class);
        overridePendingTransition(0, 0);
        startActivity(intent);
        finish();
    }
}
