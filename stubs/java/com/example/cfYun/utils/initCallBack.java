/*
 * Stand-in for the one-click login SDK (com.example.cfYun): the init answer, JSON with a userId.
 */
package com.example.cfYun.utils;

public interface initCallBack {
    void initCallBack(String result);
}
