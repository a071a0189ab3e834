/*
 * Reports the device model and the Android release string, with "Android " prefixed, from
 * android.os.Build.
 */
package com.renteria.bluetoothsdklib;

import android.os.Build;

public class OSHelper {
    public static String getModel() {
        return Build.MODEL;
    }
    public static String getOsRelease() {
        return "Android " + Build.VERSION.RELEASE;
    }
}
