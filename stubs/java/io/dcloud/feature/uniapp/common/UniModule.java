/*
 * Stand-in for the uni-app runtime (io.dcloud): the base of a native module. The runtime sets
 * mUniSDKInstance before it calls the module's @UniJSMethod methods.
 */
package io.dcloud.feature.uniapp.common;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
