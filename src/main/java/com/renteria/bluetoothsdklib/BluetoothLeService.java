/*
 * Wraps one GATT connection at a time. initialize looks up the adapter, connect opens a client
 * with the shared callback, and the other calls act on the stored BluetoothGatt. Each request
 * method only reports whether Android accepted the request. Its outcome comes back through
 * mGattCallback, which hands each event to the listener set for it, read at the moment of the
 * event. The usual order is initialize, connect, wait for the connect listener, discoverServices,
 * then reads, writes and notification setup. close ends the connection, and request calls return
 * false until connect runs again.
 */
package com.renteria.bluetoothsdklib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.UUID;

/**
 * 蓝牙 GATT 连接：连接、发现服务、读写特征值，并把 GATT 回调交给各自设置的监听
 */
@SuppressWarnings({"MissingPermission", "deprecation"})
public class BluetoothLeService {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    // Short ids fff0 to fff3 expanded with the standard Bluetooth base UUID. They are public so
    // that outside code can find the service and its characteristics after discovery.
    public static final UUID UUID_SERVICE_FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_PUBLIC_KEY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_REQUEST_FROM_BLE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_RESPONSE_FROM_BLE = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    // Standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
    // remote device to start or stop sending notifications or indications.
    private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context mContext;
    // Null until initialize succeeds, and connect refuses to run while it is null.
    private BluetoothAdapter mBluetoothAdapter;
    // Replaced by each connect and set to null by close; the null checks in the request methods
    // test this field.
    private BluetoothGatt mBluetoothGatt;

    private BleListener.OnConnectListener mOnConnectListener;
    private BleListener.OnDisconnectListener mOnDisconnectListener;
    private BleListener.OnServiceDiscoverListener mOnServiceDiscoverListener;
    private BleListener.OnDataAvailableListener mOnDataAvailableListener;
    private BleListener.OnReadRemoteRssiListener mOnReadRemoteRssiListener;

    public BluetoothLeService(Context context) {
        mContext = context;
    }

    public void setOnConnectListener(BleListener.OnConnectListener listener) {
        mOnConnectListener = listener;
    }

    public void setOnDisconnectListener(BleListener.OnDisconnectListener listener) {
        mOnDisconnectListener = listener;
    }

    public void setOnServiceDiscoverListener(BleListener.OnServiceDiscoverListener listener) {
        mOnServiceDiscoverListener = listener;
    }

    public void setOnDataAvailableListener(BleListener.OnDataAvailableListener listener) {
        mOnDataAvailableListener = listener;
    }

    public void setOnReadRemoteRssiListener(BleListener.OnReadRemoteRssiListener listener) {
        mOnReadRemoteRssiListener = listener;
    }

    // One callback instance serves every connection this object opens. Each event is forwarded
    // only if its listener is set, and is dropped otherwise.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange: " + status + " -> " + newState);
            // Only the final connected and disconnected states are forwarded, while the
            // intermediate states are only logged. The status is passed on unchecked, and a failed
            // connection also arrives as STATE_DISCONNECTED, so listeners must test it.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                if (mOnConnectListener != null) {
                    mOnConnectListener.onConnect(gatt, status, newState);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                if (mOnDisconnectListener != null) {
                    mOnDisconnectListener.onDisconnect(gatt, status, newState);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read, changed, write and descriptor-write events all go to the same data listener,
            // which must tell them apart by UUID.
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (mOnReadRemoteRssiListener != null) {
                mOnReadRemoteRssiListener.onReadRemoteRssi(gatt, rssi, status);
            }
        }
    };

    // Must run before connect; it returns false when the device has no Bluetooth service or
    // adapter.
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            mBluetoothAdapter = bluetoothManager.getAdapter();
        }
        return mBluetoothAdapter != null;
    }

    public boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // With autoConnect false, a direct attempt starts now. A true result only means the client
        // was created; the link itself is reported to the connect listener. getRemoteDevice throws
        // IllegalArgumentException for an address that is not a valid MAC string.
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(mContext, false, mGattCallback);
        return mBluetoothGatt != null;
    }

    /**
     * 连接后清除系统缓存的服务（隐藏接口 BluetoothGatt.refresh）
     */
    public boolean connectWithRefresh(String address) {
        // refresh is called on the new client right after connectGatt returns, before the link is
        // up. If the method is missing or fails, the error is only logged and the connect result
        // is returned unchanged.
        boolean connected = connect(address);
        if (connected) {
            try {
                Method refresh = mBluetoothGatt.getClass().getMethod("refresh");
                refresh.invoke(mBluetoothGatt);
            } catch (Exception e) {
                Log.w(TAG, "refresh: " + e);
            }
        }
        return connected;
    }

    public void disconnect() {
        // Only asks to drop the link and keeps the client, so the disconnect listener can still be
        // called; close is what releases it.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    public void close() {
        if (mBluetoothGatt != null) {
            // Nulling the field makes later requests return false instead of acting on a closed
            // client.
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public boolean discoverServices() {
        // True only means discovery started; the service list is ready when the service-discover
        // listener runs.
        return mBluetoothGatt != null && mBluetoothGatt.discoverServices();
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return mBluetoothGatt != null && mBluetoothGatt.readCharacteristic(characteristic);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        if (mBluetoothGatt == null) {
            return false;
        }
        // The bytes are stored on the characteristic object itself before the write is queued, and
        // the outcome arrives in onCharacteristicWrite.
        characteristic.setValue(data);
        return mBluetoothGatt.writeCharacteristic(characteristic);
    }

    public boolean setCharacteristicNotificationWithIndication(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return setCharacteristicNotification(characteristic, enabled, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
    }

    public boolean setCharacteristicNotificationWithNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        return setCharacteristicNotification(characteristic, enabled, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    /**
     * 打开或关闭特征值的通知，并写入 CCC 描述符
     */
    private boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled, byte[] enableValue) {
        // Two steps are needed. The local call routes changes of this characteristic to
        // onCharacteristicChanged, and the descriptor write tells the device to send them. The
        // method returns false without a client, when the local call fails, or when the
        // characteristic has no CCC descriptor.
        if (mBluetoothGatt == null || !mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)) {
            return false;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null) {
            return false;
        }
        // Turning off writes the same disable value for both modes, and the result of the write
        // comes back through onDescriptorWrite.
        descriptor.setValue(enabled ? enableValue : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(descriptor);
    }
}
