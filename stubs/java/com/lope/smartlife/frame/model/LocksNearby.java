/*
 * Stand-in for the Lope lock devices: the locks in radio range. The start sets them from its
 * doors file, a test sets its own; nothing here names a lock.
 */
package com.lope.smartlife.frame.model;

import java.util.ArrayList;
import java.util.List;

public class LocksNearby {
    public static final List<Lock> LOCKS = new ArrayList<>();

    /**
     * The lock in range with this MAC, in any letter case, or null.
     */
    public static Lock find(String mac) {
        for (Lock lock : LOCKS) {
            if (lock.getMac().equalsIgnoreCase(mac)) {
                return lock;
            }
        }
        return null;
    }

    /**
     * Whether this key opens the lock.
     */
    public static boolean opens(Lock lock, String key) {
        return lock.getKey().equals(key);
    }
}
