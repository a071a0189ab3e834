/*
 * Java entry points for a native library; each method is implemented in native code and mostly
 * returns request bytes to send or bytes decoded from received data.
 */
package com.renteria.bluetoothsdklib;

public class BluetoothJni {


    /**
     * 加载蓝牙读头本地库
     */
    static {
        // Runs once, when the class is first initialized; if the library cannot be found, that
        // first use fails with an UnsatisfiedLinkError.
        System.loadLibrary("bluetooth-reader-lib-btsdk14");
    }

    public native byte[] getVersion();// 版本信息

    public native boolean initialization(byte[] publicKey, byte[] macAndSign);// 初始化

    public native byte[] parseResponseData(byte[] data);// 解析通过蓝牙接收到的数据

    public native byte[] parseScanData(byte[] data, byte[] random, byte[] keyMark); // 解析广播数据

    public native byte[] makeIntoUpdateData();// 进入升级模式

    /**
     * Takes a single key byte and value byte along with a data array.
     */
    public native byte[] makeWriteRequest(byte key, byte value, byte[] data);

    public native byte[] makeDiData();

    public native byte[] makeOpenRequest(byte[] data); // 蓝牙开门数据

    public native byte[] makeSetBlackListRequest(byte jobAction, byte[] data); // 黑名单

    public native byte[] makeIdleRequest(); // 空闲时间设置

    public native byte[] makeCertOpenRequest(byte[] openData, byte[] randomData, byte[] connectionKey); // 取证开门

    public native byte[] makeGetLockTypeRequest(); // 获取锁的模式

    public native byte[] parseCertResponseData(byte[] data, byte[] connectionKey);// 解析取证开门的数据

    /**
     * All fields are passed to native code as raw byte arrays.
     */
    public native byte[] makeSetData(byte[] name, byte[] setSign, byte[] identity, byte[] password, byte[] keepOpenTime);

    /**
     * Takes the same five fields as makeSetData, plus comId and authId.
     */
    public native byte[] makeSetData2(byte[] name, byte[] setSign, byte[] identity, byte[] password, byte[] keepOpenTime, byte[] comId, byte[] authId);

    public native byte[] makeFinishRequest();
}
