/*
 * Stand-in for the uni-app runtime (io.dcloud): hands a module's answer back to the script.
 */
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
