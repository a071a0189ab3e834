/*
 * Tracks whether any activity of the app is visible and, each time the last one stops, switches
 * the launcher icon by enabling one activity alias and disabling all others. A single shared
 * instance keeps a started-activity counter that is updated by lifecycle callbacks registered once
 * on the Application. On the move to background, the icon key stored in the "USER" preferences is
 * mapped to an index into componentNameList, and setAlias applies that index through the
 * PackageManager. The callback adapter class supplies empty callbacks so only the start and stop
 * events need overriding.
 */
package com.jalronix.universal.owner.activity;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Use to monitor Activity lifecycle
 */

public class LifecycleMonitor {
    /**
     * Lazily created by getInstance; every caller shares this one object and therefore one
     * counter.
     */
    private static LifecycleMonitor instance;
    /**
     * Activities started minus activities stopped. Android starts the next activity before
     * stopping the previous one, so moving from A to B goes 1, 2, 1 and only reaches 0 when
     * nothing is visible.
     */
    private int startedActivityCount = 0;

    /**
     * Each position is the index passed to setAlias, so the switch in register depends on this
     * exact order; for example index 8 is the gkjy alias. Each entry must name a component
     * declared in the manifest for the enable and disable calls to act on it.
     */
    private String[] componentNameList = {
            "com.jalronix.universal.owner.AliasDefaultActivity",
            "com.jalronix.universal.owner.a520Activity",
            "com.jalronix.universal.owner.a618Activity",
            "com.jalronix.universal.owner.cdjActivity",
            "com.jalronix.universal.owner.csxActivity",
            "com.jalronix.universal.owner.cyjActivity",
            "com.jalronix.universal.owner.dwActivity",
            "com.jalronix.universal.owner.fqjActivity",
            "com.jalronix.universal.owner.gkjyActivity",
            "com.jalronix.universal.owner.gqjActivity",
            "com.jalronix.universal.owner.gshActivity",
            "com.jalronix.universal.owner.ldjActivity",
            "com.jalronix.universal.owner.ljrlActivity",
            "com.jalronix.universal.owner.mqjActivity",
            "com.jalronix.universal.owner.nhjActivity",
            "com.jalronix.universal.owner.qmjActivity",
            "com.jalronix.universal.owner.qxActivity",
            "com.jalronix.universal.owner.sdlyActivity",
            "com.jalronix.universal.owner.sjllActivity",
            "com.jalronix.universal.owner.sseActivity",
            "com.jalronix.universal.owner.ssyActivity",
            "com.jalronix.universal.owner.tpzActivity",
            "com.jalronix.universal.owner.wsjActivity",
            "com.jalronix.universal.owner.xbActivity",
            "com.jalronix.universal.owner.yljActivity",
            "com.jalronix.universal.owner.yxcActivity",
            "com.jalronix.universal.owner.yxjActivity",
            "com.jalronix.universal.owner.zqjActivity"
    };

    /**
     * Not synchronized; it relies on being called from the main thread, as Application.onCreate
     * does.
     */
    public static LifecycleMonitor getInstance() {
        if (instance == null) {
            instance = new LifecycleMonitor();
        }
        return instance;
    }

    /**
     * Register ActivityLifecycleCallbacks on Application instance.
     *
     * @param application The Application object.
     */
    public void register(Application application) {
        // A null application registers nothing, so the counter never changes and the icon is never
        // switched.
        if (application == null) {
            return;
        }
        // The callbacks stay registered for the life of the process, so register should be called
        // once; a second call would count every start and stop twice.
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacksAdapter() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Post-increment compares the old value, so only the transition from 0 to 1 logs;
                // the logged number is already 1.
                if (startedActivityCount++ == 0) {
                    Log.d("tag", "后台 --> 前台"+startedActivityCount);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pre-decrement compares the new value, so the icon work runs only when the last
                // visible activity stops, which keeps the alias switch away from a screen the user
                // is looking at.
                if (--startedActivityCount == 0) {
                    Log.d("tag", "前台 --> 后台"+startedActivityCount);

                    //App 进入后台，设置桌面图标
                    String iconStyle = activity.getSharedPreferences("USER", Context.MODE_PRIVATE).getString("ICON", "icon_common");
                    Log.d("tag", iconStyle);
                    // Maps the stored key to its list index, e.g. "icon_sjll" gives 18; cases are
                    // not in index order, so check componentNameList when adding one.
                    switch (iconStyle){
                        case "icon_gkjy":
                            setAlias(activity, 8);
                            break;
                        case "icon_ljrl":
                            setAlias(activity, 12);
                            break;
                        case "icon_sdly":
                            setAlias(activity, 17);
                            break;
                        case "icon_sjll":
                            setAlias(activity, 18);
                            break;
                        case "icon_common":
                            setAlias(activity, 0);
                            break;
                        case "icon_520":
                            setAlias(activity, 1);
                            break;
                        case "icon_618":
                            setAlias(activity, 2);
                            break;
                        case "icon_cdj":
                            setAlias(activity, 3);
                            break;
                        case "icon_csx":
                            setAlias(activity, 4);
                            break;
                        case "icon_cyj":
                            setAlias(activity, 5);
                            break;
                        case "icon_dw":
                            setAlias(activity, 6);
                            break;
                        case "icon_fqj":
                            setAlias(activity, 7);
                            break;
                        case "icon_gqj":
                            setAlias(activity, 9);
                            break;
                        case "icon_gsh":
                            setAlias(activity, 10);
                            break;
                        case "icon_ldj":
                            setAlias(activity, 11);
                            break;
                        case "icon_mqj":
                            setAlias(activity, 13);
                            break;
                        case "icon_nhj":
                            setAlias(activity, 14);
                            break;
                        case "icon_qmj":
                            setAlias(activity, 15);
                            break;
                        case "icon_qx":
                            setAlias(activity, 16);
                            break;
                        case "icon_sse":
                            setAlias(activity, 19);
                            break;
                        case "icon_ssy":
                            setAlias(activity, 20);
                            break;
                        case "icon_tpz":
                            setAlias(activity, 21);
                            break;
                        case "icon_wsj":
                            setAlias(activity, 22);
                            break;
                        case "icon_xb":
                            setAlias(activity, 23);
                            break;
                        case "icon_ylj":
                            setAlias(activity, 24);
                            break;
                        case "icon_yxc":
                            setAlias(activity, 25);
                            break;
                        case "icon_yxj":
                            setAlias(activity, 26);
                            break;
                        case "icon_zqj":
                            setAlias(activity, 27);
                            break;
                        // An unknown key falls back to index 0, the same as "icon_common", so a
                        // bad stored value still leaves one alias enabled.
                        default:
                            setAlias(activity, 0);
                    }
                }
            }
        });

    }

    /**
     * Walks the whole list so exactly one component ends up enabled when targetAlias is 0 to 27;
     * any other value leaves every entry disabled.
     */
    public void setAlias(Activity activity, int targetAlias) {
        PackageManager pm = activity.getPackageManager();
        for (int i = 0; i < componentNameList.length; i++) {
            ComponentName name = new ComponentName(activity, componentNameList[i]);
            if (targetAlias == i) {
                // DONT_KILL_APP: changing the component state does not stop the running process.
                pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                // Disabling the others as well as enabling the target is what makes the launcher
                // show a single icon.
                pm.setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    /**
     * Empty implementations of every callback, so subclasses override only the events they need.
     */
    public static class ActivityLifecycleCallbacksAdapter implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

}
