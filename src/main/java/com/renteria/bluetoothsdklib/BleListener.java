/*
 * Listener interfaces that pass BluetoothGatt events (connect, disconnect, service discovery,
 * characteristic reads, writes and changes, descriptor writes and remote RSSI reads) to separate
 * callers, with the status and state values forwarded as given.
 */
package com.renteria.bluetoothsdklib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Only a container for the nested interfaces; it has no state or methods of its own.
 */
public class BleListener {

    /**
     * 蓝牙连接监听
     */
    public interface OnConnectListener {
        void onConnect(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * 断开连接监听
     */
    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt, int status, int newState);
    }

    /**
     * 扫描到服务监听
     */
    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt, int status);
    }

    /**
     * 读数据成功监听
     */
    public interface OnDataAvailableListener {
        /**
         * CGATT回调
         */
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        /**
         * 蓝牙读取成功，数据返回：data
         */
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    /**
     * Gets the signal strength from a remote RSSI read, with the GATT status.
     */
    public interface OnReadRemoteRssiListener {
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

}
