/*
 * Stand-in for the Lope SDK (com.lope.smartlife): the SDK's callbacks, on the main looper.
 */
package com.lope.smartlife.sdk;

import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;

import java.util.List;

public interface ILopeStateListener {
    void onInitSuccess();

    void onInitFail();

    void onScanning();

    void onScanDetectedTogether(List<Lock> locks);

    void onScanDetectedImmediately(Lock lock);

    /**
     * 1 scan failed, 2 Bluetooth off, 3 no lock found before the scan time ran out.
     */
    void onScanFail(int code);

    void onOpenSuccess();

    /**
     * 1 failed, 2 key wrong, 3 not authorised, 4 lock unknown, 5 timeout.
     */
    void onOpenFailed(int code);

    void onSetLockSetSuccess();

    void onSetLockSetFail();

    void onConnected();

    void onDisconnected();

    void onTagAccessNotify(List<Access> list);
}
