/*
 * Stand-in for the Lope SDK (com.lope.smartlife), which can't be had, and the locks it talks to
 * (see LocksNearby). It scans and opens for real against the locks in range; answers arrive on
 * the main looper, as a device's would.
 */
package com.lope.smartlife.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lope.smartlife.frame.model.Lock;
import com.lope.smartlife.frame.model.LocksNearby;

import java.util.ArrayList;
import java.util.List;

public class LopeAPI {
    private static LopeAPI sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private ILopeStateListener mListener;
    private boolean mInitialized;

    private LopeAPI() {
    }

    public static void create(Context context, boolean debug) {
        sInstance = new LopeAPI();
    }

    /**
     * The SDK made by the last create, null before.
     */
    public static LopeAPI get() {
        return sInstance;
    }

    public void setListener(ILopeStateListener listener) {
        mListener = listener;
    }

    /**
     * An empty app key fails.
     */
    public void init(String appKey) {
        mInitialized = appKey != null && !appKey.isEmpty();
        mHandler.post(() -> {
            if (mInitialized) {
                mListener.onInitSuccess();
            } else {
                mListener.onInitFail();
            }
        });
    }

    /**
     * Scans for scanTime ms, then reports every lock in range together. The module passes
     * false for the second argument, so nothing is reported before the scan time is over.
     */
    public void startScan(int scanTime, boolean immediately) {
        if (!mInitialized) {
            mHandler.post(() -> mListener.onScanFail(1));
            return;
        }
        if (!bluetoothOn()) {
            mHandler.post(() -> mListener.onScanFail(2));
            return;
        }
        mHandler.post(() -> mListener.onScanning());
        mHandler.postDelayed(() -> {
            List<Lock> found = new ArrayList<>(LocksNearby.LOCKS);
            if (found.isEmpty()) {
                mListener.onScanFail(3);
            } else {
                mListener.onScanDetectedTogether(found);
            }
        }, scanTime);
    }

    /**
     * Opens the lock with this MAC when it is in range and the key is its own.
     */
    public void openLock(String mac, String key, int fwVersion) {
        mHandler.post(() -> {
            Lock lock = LocksNearby.find(mac);
            if (!mInitialized || !bluetoothOn()) {
                mListener.onOpenFailed(1);
            } else if (lock == null) {
                mListener.onOpenFailed(4);
            } else if (!LocksNearby.opens(lock, key)) {
                mListener.onOpenFailed(2);
            } else {
                mListener.onOpenSuccess();
            }
        });
    }

    private static boolean bluetoothOn() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
