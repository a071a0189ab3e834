/*
 * Sets up a base activity so each screen draws its content under a transparent status bar and
 * shows dark status bar icons. In onCreate, statusBarTransparent first turns on translucent
 * status, then setStatusBar switches API 21+ windows to a fully transparent bar colour, and a
 * helper requests dark icons.
 */
package com.jalronix.universal.owner.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentActivity;

import com.jalronix.universal.owner.utils.StatusBarColorUtils;

public class BaseActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setStatusBar, which on API 21+ clears the translucent flag set here.
        statusBarTransparent();
        setStatusBar();
        StatusBarColorUtils.setStatusBarDarkIcon(this, true);
    }

    /**
     * 设置状态栏透明
     */
    public void statusBarTransparent() {
        int version = Build.VERSION.SDK_INT;
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (version >= Build.VERSION_CODES.KITKAT) {
            // Writes the window attributes back only when the flag is not already set.
            if ((winParams.flags & bits) == 0) {
                winParams.flags |= bits;
                window.setAttributes(winParams);
            }
        }
    }
    /**
     * 设置透明状态栏及深色状态栏图标
     */
    protected void setStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decorView = getWindow().getDecorView();
            // The translucent flags must be cleared, because setStatusBarColor has no effect while
            // FLAG_TRANSLUCENT_STATUS is set.
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }
        // 深色字体导航
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // setSystemUiVisibility replaces the earlier flags, so on API 23+ this value takes
            // their place, keeping fullscreen layout with dark icons.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }
    private boolean isLightColor(int color) {
        // Luminance runs from 0 to 1, so white (1.0) counts as light and black (0.0) does not.
        return ColorUtils.calculateLuminance(color) >= 0.5;
    }

}
