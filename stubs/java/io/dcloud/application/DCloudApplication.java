/*
 * Stand-in for the uni-app runtime (io.dcloud): the runtime's Application, a plain one.
 */
package io.dcloud.application;

import android.app.Application;

public class DCloudApplication extends Application {
}
