/*
 * Stand-in for the uni-app runtime (io.dcloud), a host program that can't be had here: its
 * entry screen, a plain activity. The runtime's part of calling the registered modules is done
 * by the start (see README).
 */
package io.dcloud;

import android.app.Activity;

public class PandoraEntryActivity extends Activity {
}
