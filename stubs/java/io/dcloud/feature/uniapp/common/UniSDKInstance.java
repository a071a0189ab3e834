/*
 * Stand-in for the uni-app runtime (io.dcloud): the page instance a module runs in.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {
    private final Context mContext;

    public UniSDKInstance(Context context) {
        mContext = context;
    }

    /**
     * The activity that shows the page.
     */
    public Context getContext() {
        return mContext;
    }
}
