/*
 * Scans for Bluetooth LE devices, turns each advertisement into a BleDevice and passes devices
 * whose model is listed to an OnBluetoothScanCallback on the main thread. The protected
 * startScan(callback, scanTime) checks location permission and location service (Android 6.0+),
 * then the adapter and its state, arms an optional timeout and starts either a BluetoothLeScanner
 * scan (5.0+) or a legacy startLeScan scan with a check-and-retry loop. Both paths feed onLeScan,
 * which pulls manufacturer-specific data out of the raw record and lets the subclass's
 * parseSpecificData build the device. stopScan cancels the scan and every pending timer, and
 * scanTimeOut ends a timed run with onScanFinish.
 */
package com.renteria.bluetoothsdklib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract so that a subclass supplies parseSpecificData and fills blueVersionList; the class is
 * itself the legacy LeScanCallback passed to startLeScan and stopLeScan.
 */
public abstract class BaseScanHelper implements BluetoothAdapter.LeScanCallback {

    /**
     * 蓝牙扫描回调接口
     */
    public interface OnBluetoothScanCallback {
        void onScanDevice(BleDevice bleDevice);

        /**
         * Receives either an ErrorCode constant or a system scan error code offset by 9500.
         */
        void onScanFailed(int error);

        /**
         * Fired only from scanTimeOut, so a scan started with scanTime 0 never gets it.
         */
        void onScanFinish();
    }

    private final Context mContext;
    /**
     * Bound to the main looper, so the timers and every device delivery run on the main thread.
     */
    private Handler mHandler;

    private OnBluetoothScanCallback mScanCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Kept so that stopScan can hand the system the same callback instance that started the scan.
     */
    private ScanCallback systemScanCallback;
    /**
     * Each runnable is held so it can be removed later; stopScan removes it and sets the field to
     * null.
     */
    private Runnable mRetryRunnable;
    private Runnable mThreeSecRunnable;
    private Runnable mTimeOutRunnable;

    /**
     * Read only by the legacy (pre-5.0) path, as the delay before restarting a scan that found
     * nothing.
     */
    private long retryInterval = 1500; // 每1.5秒重新搜索一次
    private long threeSecInterval = 3000; // 3秒

    // 是否未搜索到数据
    private boolean isNothing = true;

    /**
     * AD type 0xFF; other AD types in the record are skipped.
     */
    private static final int BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA = 255;/**< Include manufacturer specific data. */

    /**
     * 版号集合
     */
    protected List<String> blueVersionList;

    /**
     * Passing either one of these permissions is enough for checkLocationPermission.
     */
    private String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * The handler is created on the main looper here, so the helper can be built from any thread.
     */
    protected BaseScanHelper(Context context) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        blueVersionList = new ArrayList<>();
    }

    // 设置重复扫描间隔时长
    protected void setRetryInterval(long retryInterval) {
        this.retryInterval = retryInterval;
    }

    // 设置如果3秒有数据那么就停止扫描
    protected void setThreeSecInterval(long threeSecInterval) {
        this.threeSecInterval = threeSecInterval;
    }

    /**
     * True when the network or GPS provider is enabled; a missing LocationManager or an exception
     * from the query counts as off.
     */
    private boolean checkLocationOn(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }

        try {
            boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (networkEnabled || gpsEnabled) {
                return true;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns true as soon as one permission in the list is granted, false only if all are denied.
     */
    private boolean checkLocationPermission(Context context) {
        for (String permission : permissions) {
            int checkResult = ContextCompat.checkSelfPermission(context, permission);
            if (checkResult == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }


    /**
     * 主动扫描设备
     *
     * @param scanTime, 扫描的时长（毫秒）、超过时间自动停止扫描【0无限长】
     */
    @SuppressWarnings("deprecation")
    protected void startScan(OnBluetoothScanCallback scanCallback, int scanTime) {

        // Android 6.0及以上需要定位权限，且定位服务开启时方可扫描
        isNothing = true;
        // Stored before the checks so that each failure below is reported to this callback.
        this.mScanCallback = scanCallback;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasLocationPermission = checkLocationPermission(mContext);
            if (!hasLocationPermission) {
                mScanCallback.onScanFailed(ErrorCode.ERROR_NO_LOCATION_PERMISSION);
                return;
            }
            boolean isLocationOn = checkLocationOn(mContext);
            if (!isLocationOn) {
                mScanCallback.onScanFailed(ErrorCode.ERROR_NO_LOCATION_SERVICE);
                return;
            }
        }

        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled()) {
                // Clears the timeout and retry timers of an earlier run before a new timeout is
                // armed; otherwise an old timeout could end this scan.
                stopScan(); // 先停止仍在进行的扫描及其超时
                // For example, scanTime 10000 runs scanTimeOut 10 s later, which stops scanning
                // and calls onScanFinish; 0 or less arms no timeout.
                if (scanTime > 0) { // 超过时间则停止扫描
                    mTimeOutRunnable = new Runnable() {
                        @Override
                        public void run() {
                            scanTimeOut();
                        }
                    };
                    mHandler.postDelayed(mTimeOutRunnable, scanTime);
                }
                startScan();
            } else {
                if (mScanCallback != null) {
                    mScanCallback.onScanFailed(ErrorCode.ERROR_NOT_OPEN_BT);
                }
            }
        } else {
            if (mScanCallback != null) {
                mScanCallback.onScanFailed(ErrorCode.ERROR_INIT_BT);
            }
        }
    }

    @SuppressLint("NewApi")
    private void startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0之后
            // The scanner can be null, for example while the adapter is turning off, so the
            // failure is reported instead of starting.
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            if (mBluetoothLeScanner == null) {
                if (mScanCallback != null) {
                    mScanCallback.onScanFailed(ErrorCode.ERROR_START_SCAN);
                }
                // The timeout is dropped because no scan is running that it could end.
                if (mTimeOutRunnable != null) {
                    mHandler.removeCallbacks(mTimeOutRunnable);
                    mTimeOutRunnable = null;
                }
                return;
            }
            // 创建设置
            systemScanCallback = new MScanCallback();
            android.bluetooth.le.ScanSettings settings;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                settings = new android.bluetooth.le.ScanSettings.Builder()
                        .setCallbackType(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            else
                settings = new android.bluetooth.le.ScanSettings.Builder()
                        .setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
            // An empty filter list reports every advertisement; the model filtering happens in
            // onLeScan.
            List<android.bluetooth.le.ScanFilter> filters = new ArrayList<>();
            mBluetoothLeScanner.startScan(filters, settings, systemScanCallback);
        } else { // 不同安卓版本扫描有区别
            // Legacy API; a false result means no scan started, so the timeout is cancelled just
            // as on the newer path.
            boolean isStartScanSuccess = mBluetoothAdapter.startLeScan(this);
            if (!isStartScanSuccess) {
                if (mScanCallback != null) {
                    mScanCallback.onScanFailed(ErrorCode.ERROR_START_SCAN);
                }
                if (mTimeOutRunnable != null) {
                    mHandler.removeCallbacks(mTimeOutRunnable);
                    mTimeOutRunnable = null;
                }
                return;
            }

            // 每1.5秒重新搜索一次
            mRetryRunnable = new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            };

            // 3秒有数据后停止扫描
            mThreeSecRunnable = new Runnable() {
                @Override
                public void run() {
                    // isNothing is reset by the public startScan and cleared by onLeScan. With the
                    // defaults, a scan that matched nothing is stopped at 3 s and restarted at 4.5
                    // s; once a device matched, the loop is cancelled and scanning goes on until
                    // stopScan or the timeout.
                    if (isNothing) { // 3秒内未搜素到设备
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//大于5.0
                            if (mBluetoothLeScanner != null) {
                                mBluetoothLeScanner.stopScan(systemScanCallback);
                            }
                        } else {//小于5.0
                            mBluetoothAdapter.stopLeScan(BaseScanHelper.this);
                        }
                        mHandler.postDelayed(mRetryRunnable, retryInterval);
                        return;
                    } else { // 3秒内搜到设备
                        if (mThreeSecRunnable != null) {
                            mHandler.removeCallbacks(mThreeSecRunnable);
                            mThreeSecRunnable = null;
                        }
                        if (mRetryRunnable != null) {
                            mHandler.removeCallbacks(mRetryRunnable);
                            mRetryRunnable = null;
                        }
                    }
                }
            };
            mHandler.postDelayed(mThreeSecRunnable, threeSecInterval);
        }
    }

    /**
     * 停止扫描设备
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    protected void stopScan() {
        // Can run before any scan was started: with no adapter it only clears the timers.
        if (mBluetoothAdapter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//5.0之后
                if (mBluetoothLeScanner != null) {
                    mBluetoothLeScanner.stopScan(systemScanCallback);
                }
            } else {//小于5.0
                mBluetoothAdapter.stopLeScan(this);
            }
        }
        if (mTimeOutRunnable != null) {
            mHandler.removeCallbacks(mTimeOutRunnable);
            mTimeOutRunnable = null;
        }
        if (mThreeSecRunnable != null) {
            mHandler.removeCallbacks(mThreeSecRunnable);
            mThreeSecRunnable = null;
        }
        if (mRetryRunnable != null) {
            mHandler.removeCallbacks(mRetryRunnable);
            mRetryRunnable = null;
        }
    }

    /**
     * 超时
     */
    private void scanTimeOut() {
        // Scanning stops before the finish is reported, so no new results start after
        // onScanFinish.
        stopScan();

        // The field is cleared before notifying, so later results are no longer delivered;
        // SendScanInfoRunnable objects already posted still hold their own reference and deliver.
        OnBluetoothScanCallback onBluetoothScanCallback = mScanCallback;
        mScanCallback = null;
        if (onBluetoothScanCallback != null) {
            onBluetoothScanCallback.onScanFinish();
        }
    }

    /**
     * 从广播数据中取出厂商自定义数据并解析
     *
     * @param bleDevice   蓝牙对象
     * @param scanRecord: byte数组
     */
    private BleDevice parseScanData(BleDevice bleDevice, byte[] scanRecord) {

        //创建一个长度为22字节的ByteBuffer，22个字节全部用0填充。
        ByteBuffer manufacturerSpecificBuffer = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN);
        // A null result makes onLeScan drop the advertisement.
        ByteBuffer buffer = createBuffer(scanRecord);
        if (buffer == null) return null;

        // Walks the record's AD structures: a length byte, a type byte, then length-1 data bytes.
        // For 02 01 06 05 FF aa bb cc dd, the first structure (type 1) is skipped and the second
        // copies aa bb cc dd; the loop then ends with 0 bytes left.
        while (buffer.remaining() > 2) {
            int count = buffer.get();// length
            // The length is read as a signed byte, so values above 127 are negative and end the
            // walk, as does a length longer than what is left.
            if (count <= 0 || count > buffer.remaining())
                break;
            int type = buffer.get() & 0xFF;// type
            int fieldLength = count - 1;
            switch (type) {
                case BLE_GAP_AD_TYPE_MANUFACTURER_SPECIFIC_DATA: // 255
                    for (int i = 0; i < fieldLength; i++) {
                        // At most 22 bytes are kept in total, across however many type-255
                        // structures appear.
                        if (manufacturerSpecificBuffer.position() < manufacturerSpecificBuffer.capacity())
                            manufacturerSpecificBuffer.put(buffer.get());
                    }
                    // The data was already consumed by get(), so no further skip is needed.
                    fieldLength = 0;
                    break;
                default:
                    break;
            }
            // Moves past the data of a type that is not kept.
            buffer.position(buffer.position() + fieldLength);
        }

        // The position equals the number of bytes copied, which sets the array size before reading
        // back from 0.
        int length = manufacturerSpecificBuffer.position();
        byte[] manufacturerSpecificDataArr = new byte[length];
        manufacturerSpecificBuffer.position(0);
        for (int i = 0; i < length; i++) {
            manufacturerSpecificDataArr[i] = manufacturerSpecificBuffer.get();
        }

        return parseSpecificData(bleDevice, manufacturerSpecificDataArr);
    }

    /**
     * 将广播数据包装为小端序的ByteBuffer，空数据返回null
     */
    private ByteBuffer createBuffer(byte[] scanRecord) {
        // A null or empty record yields null, so the device is dropped.
        if (scanRecord == null || scanRecord.length == 0)
            return null;

        ByteBuffer buffer = ByteBuffer.wrap(scanRecord).order(ByteOrder.LITTLE_ENDIAN);
        buffer.position(0);
        return buffer;
    }

    /**
     * 解析BLE 5.0之后广播（manufacturerSpecificData）
     */
    protected abstract BleDevice parseSpecificData(BleDevice bleDevice, byte[] manufacturerDataArr);

    /**
     * Both scan paths end here: the legacy API calls it directly and MScanCallback forwards newer
     * results to it.
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BleDevice bleDevice = new BleDevice();
        bleDevice.setAddress(device.getAddress());//mac
        bleDevice.setName(device.getName());//蓝牙设备名
        bleDevice.setRssi(rssi);
        // The result may be null, from an empty record or from the subclass's parser, and the
        // device is then ignored.
        bleDevice = parseScanData(bleDevice, scanRecord); // 厂商数据解析

        if (bleDevice != null) {
            String blueVersion = bleDevice.getModel();
            // Only models listed in blueVersionList are reported; a match also clears isNothing,
            // which ends the legacy retry loop.
            if (!TextUtils.isEmpty(blueVersion) && blueVersionList != null && blueVersionList.contains(blueVersion)) {
                isNothing = false;
            } else {
                return;
            }

            if (mScanCallback != null) {
                // Posted to the main thread with the callback as it is now, so a later change to
                // mScanCallback does not redirect this device.
                mHandler.post(new SendScanInfoRunnable(mScanCallback, bleDevice));
            }
        }
    }

    /**
     * Holds one device and the callback that was current when it was found; both references are
     * released after a single run.
     */
    private class SendScanInfoRunnable implements Runnable {
        private OnBluetoothScanCallback mScanCallback;
        private BleDevice mBleDevice;

        private SendScanInfoRunnable(OnBluetoothScanCallback mScanCallback, BleDevice bleDevice) {
            this.mScanCallback = mScanCallback;
            this.mBleDevice = bleDevice;
        }

        @Override
        public void run() {
            if (mBleDevice != null && mScanCallback != null) {
                mScanCallback.onScanDevice(mBleDevice);
            }

            mScanCallback = null;
            mBleDevice = null;
        }
    }

    // ---------------------5.0及以上的扫描------------------------------

    private class MScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // 新扫描到的设备
            ScanRecord mScanRecord = result.getScanRecord();
            if (mScanRecord == null) {
                return;
            }
            // Passes the raw advertisement bytes, so parsing is the same as on the legacy path.
            BaseScanHelper.this.onLeScan(result.getDevice(), result.getRssi(), mScanRecord.getBytes());
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            if (mScanCallback != null) {
                // The system error code is offset by 9500 before it is forwarded; for example,
                // code 2 arrives as 9502.
                mScanCallback.onScanFailed(errorCode + 9500);
            }
        }
    }

}
