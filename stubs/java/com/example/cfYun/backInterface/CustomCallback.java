/*
 * Stand-in for the one-click login SDK (com.example.cfYun), a sign-in service that can't be had:
 * a JSON answer with its resultCode ("0" is success).
 */
package com.example.cfYun.backInterface;

public interface CustomCallback {
    void onResult(String result);
}
