/*
 * Stand-in for the one-click login SDK (com.example.cfYun): events of the auth page, which the
 * stand-in never shows.
 */
package com.example.cfYun.utils;

import android.content.Context;
import android.widget.RelativeLayout;

public interface AuthThemListener {
    void setLogBtnClickListener(Context context);

    void onOtherLogin(Context context);

    void onUnCheckedState(Context context);

    void onReturnClick(Context context);

    void onAddCustomLayout(Context context, RelativeLayout layout);

    void onCheckedStateChange(Context context, Boolean isChecked);
}
