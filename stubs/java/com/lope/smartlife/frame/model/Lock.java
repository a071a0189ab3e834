/*
 * Stand-in for the Lope SDK (com.lope.smartlife), which can't be had: a lock found by a scan.
 */
package com.lope.smartlife.frame.model;

public class Lock {
    private final String mac;
    private final String key;
    private final int fwVersion;

    public Lock(String mac, String key, int fwVersion) {
        this.mac = mac;
        this.key = key;
        this.fwVersion = fwVersion;
    }

    public String getMac() {
        return mac;
    }

    public int getFwVersion() {
        return fwVersion;
    }

    /**
     * The key that opens the lock: the lock device knows it, the SDK hands it on to no caller.
     */
    String getKey() {
        return key;
    }
}
