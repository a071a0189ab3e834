/*
 * Runs one Bluetooth LE lock operation at a time: open door, set lock parameters, read lock type,
 * set a restricted card, make the lock sound, or enter update mode. Each public entry method
 * stores the device fields and listener, sets `action`, connects through BluetoothLeService and
 * posts a main-thread timeout. The inner listener classes handle connection, service discovery,
 * incoming data and RSSI, and pass the characteristics of service FFF0 and the notifications to
 * abstract hooks that a subclass implements. The subclass ends the operation with
 * onSuccessCallback or onFailedCallback; these disconnect, notify the listener chosen by `action`,
 * clear the busy flag and cancel the timeout. All steps share this object's mutable fields, and
 * openSuccessSign decides whether a dropped link is reconnected.
 */
package com.renteria.bluetoothsdklib;

import android.Manifest;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.UUID;

/**
 * A concrete subclass supplies the characteristic hooks and the response parsing, and must call
 * onSuccessCallback or onFailedCallback to end each operation.
 */
public abstract class BaseProtocolHelper {
    private final static String TAG = BaseProtocolHelper.class.getSimpleName();
    /**
     * Used for the permission and location checks and to build the BluetoothLeService.
     */
    private final Context mContext;

    /**
     * These key and data buffers start as empty arrays rather than null; the openDoor overloads
     * replace them with caller bytes or decoded hex.
     */
    protected byte[] mConnectionKey = new byte[0];
    protected byte[] mNewConnectionKey = new byte[0];
    protected byte[] mOpenData = new byte[0];
    protected byte[] mRandomData = new byte[0];

    /**
     * Both stay -1 unless the long setDoor overload sets them, and they keep that value for later
     * operations.
     */
    protected int mComId = -1;
    protected int mAuthId = -1;
    protected int mLockType = 0;        //门锁类型
    protected int mReadAddress = 0x01;  //门锁数据起始读取地址，默认读取地址0x01
    protected String mServerAddress = "";   //设备服务器信息
    protected int mPort = 0;        //对应服务器端口

    protected String mDeviceMac;
    protected String mDeviceSign;
    protected String mVersion;

    /**
     * Selects the listener and timeout runnable in the two callback switches: 0 open, 1 set, 2
     * lock type, 3 restricted card, 4 sound, 5 update mode.
     */
    protected int action = 0;

    protected String mDeviceName;
    protected String mDeviceSetSign;
    protected String mPassword;         //设置密码
    protected int mKeepOpenTime;
    protected String mIdentity;
    /**
     * 1 while an operation is running and reconnects are allowed, 0 after success, 2 after failure
     * or close; DisconnectListener reconnects only at 1.
     */
    protected int openSuccessSign = 0;
    /**
     * Reset to 0 at the start of each operation; DisconnectListener stops reconnecting once it
     * reaches 10.
     */
    protected int retryCount = 0;
    /**
     * Reset only by setDoor; this class never reads it.
     */
    protected int writeCount = 0;
    /**
     * Bound to the main looper, so timeouts, result callbacks, reconnects and RSSI polling all run
     * on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Two-byte response codes kept as protected fields for subclasses; this class does not read
     * them.
     */
    protected byte[] privCmdRs = {0x01, 0x02};
    protected byte[] openCmdRs = {0x02, 0x02};
    protected byte[] setCmdRs = {0x03, 0x02};
    protected byte[] setFinishCmdRs = {0x03, 0x04};
    protected byte[] getLockTypeCmdRs = {0x03, 0x06};
    protected byte[] setBlackListCmdRs = {0x03, 0x08};
    protected byte mFlag = 0x00;
    protected long mCardNo = 0;
    protected int mNumber = 0;
    /**
     * isConnected and the two send flags are cleared on each new connection and read by
     * getWrongReasonCode to choose a timeout error.
     */
    protected boolean isConnected = false;
    protected boolean isCertSendData = false;
    protected boolean isSmartSendData = false;
    protected byte[] allData;
    protected String card_str;
    /**
     * Busy guard: set when a connection starts and cleared only inside the success and failure
     * callbacks.
     */
    protected boolean isHaveOperate = false;    //是否有操作
    protected boolean isHaveService = false;    //是否发现服务
    protected BluetoothGattCharacteristic requestCharacteristic;
    protected BluetoothGattCharacteristic publicKeyCharacteristic;

    protected BluetoothLeService mBluetoothLeService;


    private ProtocolListener.onOpenDoorListener mOnOpenDoorListener;
    private ProtocolListener.onSetDoorListener mOnSetDoorListener;
    private ProtocolListener.onGetLockTypeListener mOnGetLockTypeListener;
    private ProtocolListener.onSetBlackListListener mOnSetBlackListListener;
    private ProtocolListener.onDiListener mOnDiListener;
    private ProtocolListener.onIntoUpdateListener mOnIntoUpdateListener;


    /**
     * The service is created and initialized once per helper, and every later GATT event reaches
     * this object through the five listener objects registered here.
     */
    public BaseProtocolHelper(Context context) {
        mContext = context;

        mBluetoothLeService = new BluetoothLeService(mContext);
        mBluetoothLeService.initialize();
        mBluetoothLeService.setOnConnectListener(new ConnectListener());
        mBluetoothLeService.setOnDisconnectListener(new DisconnectListener());
        mBluetoothLeService.setOnServiceDiscoverListener(new ServiceDiscoverListener());
        mBluetoothLeService.setOnDataAvailableListener(new DataAvailableListener());
        mBluetoothLeService.setOnReadRemoteRssiListener(new RssiListener());
    }


    /**
     * Returns true if either the network or the GPS provider is enabled; a null manager or any
     * exception from the provider checks gives false.
     */
    private boolean checkLocationOn(Context context) {
        boolean result = false;
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            // 判断网络定位是否正常启动
            try {
                boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                // 判断GPS是否正常启动
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                result = gps || network;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Holding either of these two permissions is enough to pass the check below.
     */
    private String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    /**
     * Returns true as soon as one of the permissions is granted; false when neither is.
     */
    private boolean checkLocationPermission(Context context) {
        boolean result = false;
        for (String permission : permissions) {
            int checkPer = ContextCompat.checkSelfPermission(context, permission);
            if (checkPer == PackageManager.PERMISSION_GRANTED) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Prepares a new operation: copies address, sign and model from the device and arms the
     * reconnect loop through openSuccessSign = 1.
     */
    private void initialization(BleDevice device) {
        this.mDeviceMac = device.getAddress();
        this.mDeviceSign = device.getCommunitySign();
        this.mVersion = device.getModel();

        retryCount = 0;
        openSuccessSign = 1;
    }

    /**
     * These version checks need mVersion to be non-null; initialization and the deprecated
     * openDoor overloads set it.
     */
    protected boolean isCertVersion() {
        return mVersion.equals("EE03") || mVersion.equals("EE04");
    }

    protected boolean isSmartVersion() {
        return mVersion.equals("EE05") || mVersion.equals("EE06") || mVersion.equals("EE10") || mVersion.equals("EE11");
    }

    protected boolean isNBVersion() {
        return mVersion.equals("EE08");
    }


    /**
     * Plain connect without a cache refresh; used by openDoor, getLockType, setBlacklist and
     * makeDiSound.
     */
    private void connectDevice(String macAddress, Runnable runnable, long timeout) {
        connectDeviceWithRefresh(macAddress, runnable, false, timeout);
    }

    /**
     * On API 23 and later a missing location permission or a disabled location service fails at
     * once through onFailedCallback, using the action the caller has already set.
     */
    private void connectDeviceWithRefresh(String macAddress, Runnable runnable, boolean refresh, long timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean hasPermission = checkLocationPermission(mContext);
            if (!hasPermission) {
                Log.e(TAG, "未获取定位权限！");
                onFailedCallback(ErrorCode.ERROR_NO_LOCATION_PERMISSION);
                return;
            }

            hasPermission = checkLocationOn(mContext);
            if (!hasPermission) {
                Log.e(TAG, "手机未打开定位服务！");
                onFailedCallback(ErrorCode.ERROR_NO_LOCATION_SERVICE);
                return;
            }
        }

        // A second request during a running operation returns here without calling any listener.
        if (isHaveOperate) {
            Log.d(TAG, "当前设备正忙");
            return;
        }

        // Clears the per-connection flags so getWrongReasonCode reflects only this attempt.
        isHaveOperate = true;
        isConnected = false;
        isCertSendData = false;
        isSmartSendData = false;
        isHaveService = false;
        // Reset so the info string reports 1 until RssiListener stores a reading.
        mCurRssi = 1;
        if (refresh) {
            mBluetoothLeService.connectWithRefresh(macAddress);
        } else {
            mBluetoothLeService.connect(macAddress);
        }
        // If neither result callback removes this runnable first, it fires after timeout
        // milliseconds and reports the error code that matches the flags at that moment.
        mHandler.postDelayed(runnable, timeout);
    }

    private int mCurRssi = 1;
    /**
     * Each action has its own runnable instance so the result callbacks can remove exactly the one
     * posted for that action.
     */
    private Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };
    private Runnable setRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };

    private Runnable getLockRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };

    private Runnable setBlacklistRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };
    private Runnable diRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };
    private Runnable intoRunnable = new Runnable() {
        @Override
        public void run() {
            onFailedCallback(getWrongReasonCode());
        }
    };


    /**
     * Posted to the main thread. Setting openSuccessSign to 2 makes a pending DisconnectListener
     * reconnect close instead of connecting. The listener is nulled after use, so a later call,
     * such as a timeout after a real failure, notifies no one. isHaveOperate is cleared only when
     * a listener was still present.
     */
    protected void onFailedCallback(final int errorCode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openSuccessSign = 2;
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }
                switch (action) {
                    case 0://开门
                        if (mOnOpenDoorListener != null) {
                            mOnOpenDoorListener.onFailed(errorCode);
                            isHaveOperate = false;
                            // Reports phone model, OS release and the last RSSI after the failure,
                            // for diagnostics.
                            mOnOpenDoorListener.onInfoCallback(String.format("手机型号：%s，系统版本：%s，RSSI：%s", OSHelper.getModel(), OSHelper.getOsRelease(), mCurRssi));
                            mOnOpenDoorListener = null;
                        }
                        mHandler.removeCallbacks(openRunnable);
                        break;
                    case 1://连接并进行门锁参数设定
                        if (mOnSetDoorListener != null) {
                            mOnSetDoorListener.onSetDoorFailed(errorCode);
                            isHaveOperate = false;
                            mOnSetDoorListener = null;
                        }
                        mHandler.removeCallbacks(setRunnable);
                        break;

                    case 2://获取蓝牙锁锁具类型
                        if (mOnGetLockTypeListener != null) {
                            mOnGetLockTypeListener.onGetLockTypeFailed(errorCode);
                            isHaveOperate = false;
                            mOnGetLockTypeListener = null;
                        }
                        mHandler.removeCallbacks(getLockRunnable);
                        break;
                    case 3:
                        if (mOnSetBlackListListener != null) {
                            mOnSetBlackListListener.onSetBlackListFailed(errorCode);
                            isHaveOperate = false;
                            mOnSetBlackListListener = null;
                        }
                        mHandler.removeCallbacks(setBlacklistRunnable);
                        break;
                    case 4:
                        if (mOnDiListener != null) {
                            mOnDiListener.onDiFailed(errorCode);
                            isHaveOperate = false;
                            mOnDiListener = null;
                        }
                        mHandler.removeCallbacks(diRunnable);
                        break;
                    case 5:
                        if (mOnIntoUpdateListener != null) {
                            mOnIntoUpdateListener.onIntoFailed(errorCode);
                            isHaveOperate = false;
                            mOnIntoUpdateListener = null;
                        }
                        mHandler.removeCallbacks(intoRunnable);
                        break;
                }
            }
        });
    }


    /**
     * Same flow as onFailedCallback, but sets openSuccessSign to 0 and reports success with the
     * values held in the fields at that time.
     */
    protected void onSuccessCallback() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                openSuccessSign = 0;
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }
                switch (action) {
                    case 0:
                        if (mOnOpenDoorListener != null) {
                            mOnOpenDoorListener.onSuccess();
                            isHaveOperate = false;
                            mOnOpenDoorListener.onInfoCallback(String.format("手机型号：%s，系统版本：%s，RSSI：%s", OSHelper.getModel(), OSHelper.getOsRelease(), mCurRssi));
                            mOnOpenDoorListener = null;
                        }
                        mHandler.removeCallbacks(openRunnable);
                        break;
                    case 1:
                        if (mOnSetDoorListener != null) {
                            mOnSetDoorListener.onSetDoorSuccess();
                            isHaveOperate = false;
                            mOnSetDoorListener = null;
                        }
                        mHandler.removeCallbacks(setRunnable);
                        break;
                    case 2:
                        if (mOnGetLockTypeListener != null) {
                            // Reports the current mLockType field.
                            mOnGetLockTypeListener.onGetLockType(mLockType);
                            isHaveOperate = false;
                            mOnGetLockTypeListener = null;
                        }
                        mHandler.removeCallbacks(getLockRunnable);
                        break;
                    case 3:
                        if (mOnSetBlackListListener != null) {
                            // Reports the stored flag byte and mNumber.
                            mOnSetBlackListListener.onSetBlackListSuccess(mFlag, mNumber);
                            isHaveOperate = false;
                            mOnSetBlackListListener = null;
                        }
                        mHandler.removeCallbacks(setBlacklistRunnable);
                        break;
                    case 4:
                        if (mOnDiListener != null) {
                            mOnDiListener.onDiSend();
                            isHaveOperate = false;
                            mOnDiListener = null;
                        }
                        mHandler.removeCallbacks(diRunnable);
                        break;
                    case 5:
                        if (mOnIntoUpdateListener != null) {
                            mOnIntoUpdateListener.onIntoSuccess();
                            isHaveOperate = false;
                            mOnIntoUpdateListener = null;
                        }
                        mHandler.removeCallbacks(intoRunnable);
                        break;
                }
            }
        });
    }

    /**
     * Example: connected, mVersion "EE05", services discovered, smart data not sent, gives
     * ERROR_NO_READ_CHARACTERISTIC_RESPONSE. A connected model that matches neither group, such as
     * "EE08", gives -1; not connected gives ERROR_CONNECTION for every model.
     */
    private int getWrongReasonCode() {
        int codeNo;
        if (isConnected) { //手机已连上蓝牙锁
            if (isCertVersion()) { //判断蓝牙锁是否为证书锁版本
                if (isCertSendData) {//开锁数据已发送
                    codeNo = ErrorCode.ERROR_NO_RESPONSE_DATA; //开锁数据已发送，开锁失败
                } else {
                    codeNo = ErrorCode.ERROR_DATA_NOT_SEND;//开锁数据未发送，初始化未完成
                }
            } else if (isSmartVersion()) { //判断蓝牙锁是否为智能锁版本
                if (isHaveService) {
                    if (isSmartSendData) {//开锁数据已发送
                        codeNo = ErrorCode.ERROR_NO_RESPONSE_DATA; //开锁数据已发送，开锁失败
                    } else {
                        codeNo = ErrorCode.ERROR_NO_READ_CHARACTERISTIC_RESPONSE; //开锁数据未发送，初始化失败
                    }
                } else {
                    codeNo = ErrorCode.ERROR_DATA_NOT_SEND;//开锁数据未发送，初始化未完成
                }
            } else {
                codeNo = -1;//其它
            }
        } else {
            codeNo = ErrorCode.ERROR_CONNECTION;//未连接上蓝牙锁
        }
        return codeNo;
    }

    /**
     * card_str is only stored here for the subclass to use.
     */
    public void openDoor(ProtocolListener.onOpenDoorListener listener, BleDevice bleDevice, String card_str, long timeout) {
        initialization(bleDevice);
        action = 0;
        this.mOnOpenDoorListener = listener;
        this.card_str = card_str;
        connectDevice(this.mDeviceMac, openRunnable, timeout);
    }


    /**
     * Skips initialization(BleDevice): mDeviceSign is left as it was, and mVersion is fixed to
     * "EE04", so the cert branch of getWrongReasonCode applies.
     */
    @Deprecated
    public void openDoor(ProtocolListener.onOpenDoorListener listener, String macAddress, byte[] mOpenData, byte[] mRandomData, byte[] mConnectionKey, long timeout) {
        this.mDeviceMac = macAddress;
        retryCount = 0;
        openSuccessSign = 1;
        this.mVersion = "EE04";
        action = 0;
        this.mOnOpenDoorListener = listener;
        this.mOpenData = mOpenData;
        this.mRandomData = mRandomData;
        this.mConnectionKey = mConnectionKey;
        connectDevice(this.mDeviceMac, openRunnable, timeout);
    }

    /**
     * Same as the byte overload, but the three values are decoded from hex strings first.
     */
    @Deprecated
    public void openDoor(ProtocolListener.onOpenDoorListener listener, String macAddress, String openData, String randomData, String connectionKey, long timeout) {
        this.mDeviceMac = macAddress;
        retryCount = 0;
        openSuccessSign = 1;
        this.mVersion = "EE04";
        action = 0;
        this.mOnOpenDoorListener = listener;
        this.mOpenData = Conversion.HexString2Bytes(openData);
        this.mRandomData = Conversion.HexString2Bytes(randomData);
        this.mConnectionKey = Conversion.HexString2Bytes(connectionKey);
        connectDevice(this.mDeviceMac, openRunnable, timeout);
    }

    /**
     * Like the deprecated string overload, but model and sign come from the device instead of a
     * fixed version.
     */
    public void openDoor(ProtocolListener.onOpenDoorListener listener, BleDevice bleDevice, String openData, String randomData, String connectionKey, long timeout) {
        initialization(bleDevice);
        action = 0;
        this.mOnOpenDoorListener = listener;
        this.mOpenData = Conversion.HexString2Bytes(openData);
        this.mRandomData = Conversion.HexString2Bytes(randomData);
        this.mConnectionKey = Conversion.HexString2Bytes(connectionKey);
        connectDevice(this.mDeviceMac, openRunnable, timeout);
    }


    /**
     * 连接并进行门锁参数设定.
     *
     * @param listener       设置回调
     * @param bleDevice      设备信息
     * @param name           设备名称
     * @param deviceSetSign  设备设置标识
     * @param password       设备密码
     * @param identity       设备身份类型：管理员，用户
     * @param mKeepOpenTime  设备保持开启时间
     * @param timeOut        蓝牙连接超时时间（毫秒）
     */
    public void setDoor(ProtocolListener.onSetDoorListener listener, BleDevice bleDevice, String name, String deviceSetSign, String identity, String password, int mKeepOpenTime, long timeOut) {
        // Uses the refresh variant of connect. Comm ID, auth ID, lock type and read address are
        // not reset here, so values from an earlier long-overload call remain.
        initialization(bleDevice);
        action = 1;
        writeCount = 0;
        this.mOnSetDoorListener = listener;
        this.mDeviceName = name;
        this.mDeviceSetSign = deviceSetSign;
        this.mPassword = password;
        this.mKeepOpenTime = mKeepOpenTime;
        this.mIdentity = identity;
        connectDeviceWithRefresh(this.mDeviceMac, setRunnable, true, timeOut);
    }

    /**
     * 设置蓝牙锁具参数.
     *
     * @param listener       设置回调
     * @param bleDevice      设备信息
     * @param name           设备名称
     * @param deviceSetSign  设备设置标识
     * @param password       设备密码
     * @param identity       设备身份类型：管理员，用户
     * @param mKeepOpenTime  设备保持开启时间
     * @param comId          用户ID
     * @param authId         授权ID
     * @param mLockType      锁类型
     * @param readAddress    数据存储起始地址
     * @param timeOut        蓝牙连接超时时间（毫秒）
     */
    public void setDoor(ProtocolListener.onSetDoorListener listener, BleDevice bleDevice, String name, String deviceSetSign, String identity, String password, int mKeepOpenTime, int comId,
                        int authId, int mLockType, int readAddress, long timeOut) {
        // Stores the four extra values before delegating; getSetSign reads mLockType and
        // mReadAddress when building its bytes.
        this.mComId = comId;
        this.mAuthId = authId;
        this.mLockType = mLockType;
        this.mReadAddress = readAddress;

        setDoor(listener, bleDevice, name, deviceSetSign, identity, password, mKeepOpenTime, timeOut);
    }

    /**
     * 获取蓝牙锁具信息.
     *
     * @param listener       设置回调
     * @param bleDevice      设备信息
     * @param timeOut        蓝牙连接超时时间（毫秒）
     */
    public void getLockType(ProtocolListener.onGetLockTypeListener listener, BleDevice bleDevice, long timeOut) {
        // The result is delivered through onSuccessCallback as the current mLockType.
        initialization(bleDevice);
        action = 2;
        this.mOnGetLockTypeListener = listener;
        connectDevice(this.mDeviceMac, getLockRunnable, timeOut);
    }

    /**
     * 设置限制卡ID.
     *
     * @param listener       设置回调
     * @param bleDevice      设备信息
     * @param flag           限制卡操作标识
     * @param cardNo         限制卡卡号十进制
     * @param timeOut        蓝牙连接超时时间（毫秒）
     */
    public void setBlacklist(ProtocolListener.onSetBlackListListener listener, BleDevice bleDevice, int flag, long cardNo, long timeOut) {
        initialization(bleDevice);
        action = 3;
        // The cast keeps only the low 8 bits, so 257 becomes 1.
        this.mFlag = (byte) flag;
        this.mCardNo = cardNo;
        this.mOnSetBlackListListener = listener;
        connectDevice(this.mDeviceMac, setBlacklistRunnable, timeOut);
    }

    /**
     * 设备发声
     *
     * @param listener   发声指令发送回调
     * @param bleDevice  设备信息
     * @param timeOut    蓝牙连接超时时间（毫秒）
     */
    public void makeDiSound(ProtocolListener.onDiListener listener, BleDevice bleDevice, long timeOut) {
        // Success calls onDiSend on the listener.
        initialization(bleDevice);
        action = 4;
        this.mOnDiListener = listener;
        connectDevice(this.mDeviceMac, diRunnable, timeOut);
    }


    /**
     * 进入OTA升级模式
     *
     * @param listener   设置回调
     * @param bleDevice  设备信息
     * @param timeOut    蓝牙连接超时时间（毫秒）
     */
    public void setDeviceIntoUpdateMode(ProtocolListener.onIntoUpdateListener listener, BleDevice bleDevice, long timeOut) {
        // Uses the refresh variant of connect, like setDoor.
        initialization(bleDevice);
        action = 5;
        this.mOnIntoUpdateListener = listener;
        connectDeviceWithRefresh(this.mDeviceMac, intoRunnable, true, timeOut);
    }

    /**
     * Default returns an empty array; subclasses may override it.
     */
    protected byte[] makeData() {
        return new byte[0];
    }

    /**
     * openSuccessSign is set right away, not in the posted task, so a pending reconnect sees it.
     * This method does not clear isHaveOperate, the listener or the pending timeout.
     */
    public void close() {
        openSuccessSign = 2;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                }
            }
        });
    }

    /**
     * Default returns false; overload of the device initialization above, for subclasses to
     * override.
     */
    protected boolean initialization(byte[] data) {
        return false;
    }

    /**
     * Hooks a subclass must implement; the FFF hooks are called from displayGattServices and
     * onCharacteristicChanged from DataAvailableListener.
     */
    protected abstract void handlerResponseData(byte[] data);

    protected abstract void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    protected abstract void onFFF1CharacteristicGet(BluetoothGattCharacteristic characteristic);

    protected abstract void onFFF2CharacteristicGet(BluetoothGattCharacteristic characteristic);

    /**
     * Optional hooks, empty by default, reached through DataAvailableListener.
     */
    protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    protected abstract void onFFF3CharacteristicGet(BluetoothGattCharacteristic characteristic);

    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }


    /*比较两个秘钥ID是否一致（较长时只比较前16位）*/
    public boolean compareKeyID(String oldKeyID, String newKeyID) {
        // When both IDs have at least 16 characters only the first 16 are compared, ignoring case,
        // so "0123456789ABCDEF99" equals "0123456789abcdef00". If one is shorter, the whole
        // strings are compared. Two nulls are equal; one null is not.
        if (oldKeyID != null && newKeyID != null) {
            if (oldKeyID.length() >= 16 && newKeyID.length() >= 16) {
                oldKeyID = oldKeyID.substring(0, 16);
                newKeyID = newKeyID.substring(0, 16);
            }

            return oldKeyID.equalsIgnoreCase(newKeyID);
        } else {
            return oldKeyID == null && newKeyID == null;
        }
    }

    /**
     * A null service returns without any callback, so only the timeout ends the operation then.
     * Characteristics are handled in the order the service lists them.
     */
    private void displayGattServices(BluetoothGattService gattService) {
        if (gattService == null) {
            return;
        }
        List<BluetoothGattCharacteristic> gattCharacteristics =
                gattService.getCharacteristics();

        UUID uuid;
        for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
            uuid = characteristic.getUuid();

            if (uuid.equals(BluetoothLeService.UUID_PUBLIC_KEY)) {
                onFFF1CharacteristicGet(characteristic);
            } else if (uuid.equals(BluetoothLeService.UUID_REQUEST_FROM_BLE)) {
                // The request characteristic is set to write without response before the subclass
                // receives it.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                onFFF2CharacteristicGet(characteristic);
            } else if (uuid.equals(BluetoothLeService.UUID_RESPONSE_FROM_BLE)) {
                // Notification or indication is enabled on the response characteristic before the
                // subclass hook runs.
                mBluetoothLeService.setCharacteristicNotificationWithIndication(characteristic, true);
                onFFF3CharacteristicGet(characteristic);
            }
        }
    }

    /*获取设备名称
     *Name发送指令用设备名称，补齐或截断为20字节
     * */
    protected byte[] getName() {
        // The name is encoded, then hex-decoded to bytes and fitted to exactly 20: a 6-byte name
        // gets 14 zero bytes after it, and a 25-byte name keeps its first 20.
        byte[] nameB = Conversion.HexString2Bytes(Conversion.encode(mDeviceName));
        if (nameB.length < 20) {
            byte[] big = new byte[20];
            // The new array is already zero-filled, so this copy also writes zeros.
            byte[] small = new byte[20 - nameB.length];
            System.arraycopy(nameB, 0, big, 0, nameB.length);
            System.arraycopy(small, 0, big, nameB.length, small.length);
            return big;
        } else if (nameB.length == 20) {
            return nameB;
        } else {
            byte[] big = new byte[20];
            System.arraycopy(nameB, 0, big, 0, 20);
            return big;
        }
    }

    /*获取服务器信息
     * serverB服务器地址的ASCII字节，补齐或截断为30字节
     * */
    protected byte[] getServer() {
        // Same fitting as getName, to 30 bytes, from the ASCII bytes of mServerAddress; the empty
        // default gives 30 zero bytes.
        byte[] serverB = Conversion.stringToAsciiByte(mServerAddress);
        Log.v(TAG, "serverB = " + Conversion.Bytes2HexString(serverB));
        if (serverB.length < 30) {
            byte[] big = new byte[30];
            byte[] small = new byte[30 - serverB.length];
            System.arraycopy(serverB, 0, big, 0, serverB.length);
            System.arraycopy(small, 0, big, serverB.length, small.length);
            return big;
        } else if (serverB.length == 30) {
            return serverB;
        } else {
            byte[] big = new byte[30];
            System.arraycopy(serverB, 0, big, 0, 30);
            return big;
        }
    }


    /*获取设备标识
     *set发送指令用设备标识
     * */
    protected byte[] getSetSign() {
        // Layout of the 16 bytes: 0-9 set sign, 10 lock type (low byte), 11 read address (low
        // byte), 12-15 four random bytes. A 4-byte sign leaves bytes 4-9 zero.
        byte[] setB = new byte[16];
        byte[] setSign = Conversion.HexString2Bytes(mDeviceSetSign);
        if (setSign.length > 10) {
            // Signs longer than 10 bytes are cut down to 10 bytes taken through
            // ByteUtils.getDataFromBytes.
            byte[] b1 = ByteUtils.getDataFromBytes(setSign, 10, 0);
            System.arraycopy(b1, 0, setB, 0, 10);
        } else if (setSign.length > 0) {
            System.arraycopy(setSign, 0, setB, 0, setSign.length);
        }

        byte[] rand = ByteUtils.makeRandomBytes(4);
        System.arraycopy(new byte[]{(byte) mLockType}, 0, setB, 10, 1);
        System.arraycopy(new byte[]{(byte) mReadAddress}, 0, setB, 11, 1);
        System.arraycopy(rand, 0, setB, 12, 4);
        return setB;
    }


    /**
     * Marks the link connected, starts the RSSI polling that RssiListener continues, then asks for
     * service discovery.
     */
    private class ConnectListener implements BleListener.OnConnectListener {

        @Override
        public void onConnect(BluetoothGatt gatt, int status, int newState) {
            isConnected = true;
            gatt.readRemoteRssi();
            /*发现服务*/
            if (mBluetoothLeService != null) {
                mBluetoothLeService.discoverServices();
            }
        }
    }

    /**
     * Marks the link down and always closes the GATT. While retryCount is under 10, a reconnect
     * runs 500 ms later, but only if the operation is still running (openSuccessSign 1), so one
     * operation gets at most 10 reconnects. Reconnects use plain connect even when the operation
     * started with refresh.
     */
    private class DisconnectListener implements BleListener.OnDisconnectListener {

        @Override
        public void onDisconnect(BluetoothGatt gatt, int status, int newState) {
            isConnected = false;
            /*断开后重试连接*/
            if (retryCount < 10) {
                mBluetoothLeService.close();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (openSuccessSign == 1) {
                            mBluetoothLeService.connect(mDeviceMac);
                            retryCount++;
                        } else if (mBluetoothLeService != null) {
                            mBluetoothLeService.close();
                        }

                    }
                }, 500);
            } else {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                }
            }
        }
    }

    /**
     * isHaveService is set whatever the status is and even if the FFF0 service is absent; every
     * service UUID is logged first.
     */
    private class ServiceDiscoverListener implements BleListener.OnServiceDiscoverListener {

        @Override
        public void onServiceDiscover(BluetoothGatt gatt, int status) {
            List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
            for (BluetoothGattService service : bluetoothGattServices) {
                Log.i("ty", "uuid-->" + service.getUuid().toString());
            }
            isHaveService = true;
            BluetoothGattService gattService = gatt.getService(BluetoothLeService.UUID_SERVICE_FFF0);
            /*显示服务特征*/
            displayGattServices(gattService);
        }
    }

    /**
     * Forwards read, change and descriptor-write events to the helper's methods; write
     * confirmations are ignored.
     */
    private class DataAvailableListener implements BleListener.OnDataAvailableListener {


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            BaseProtocolHelper.this.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            BaseProtocolHelper.this.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            BaseProtocolHelper.this.onDescriptorWrite(gatt, descriptor, status);
        }
    }

    /**
     * Stores each reading for the info string and asks for the next one 100 ms later while
     * isConnected is true, so polling stops once the link drops.
     */
    private class RssiListener implements BleListener.OnReadRemoteRssiListener {

        @Override
        public void onReadRemoteRssi(final BluetoothGatt bluetoothGatt, int rssi, int status) {
            mCurRssi = rssi;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isConnected) {
                        bluetoothGatt.readRemoteRssi();
                    }
                }
            }, 100);
        }
    }
}
