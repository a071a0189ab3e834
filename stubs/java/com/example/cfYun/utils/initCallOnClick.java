/*
 * Stand-in for the one-click login SDK (com.example.cfYun): holds the receiver of the init answer.
 */
package com.example.cfYun.utils;

public class initCallOnClick {
    private static final initCallOnClick INSTANCE = new initCallOnClick();

    private initCallBack mCallBack;

    public static initCallOnClick getInstance() {
        return INSTANCE;
    }

    public void setOnclickCallBack(initCallBack callBack) {
        mCallBack = callBack;
    }

    public initCallBack getOnclickCallBack() {
        return mCallBack;
    }
}
