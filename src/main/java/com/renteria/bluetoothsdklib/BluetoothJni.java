package com.renteria.bluetoothsdklib;

public class BluetoothJni {


    /**
     * 加载蓝牙读头本地库
     */
    static {
        System.loadLibrary("bluetooth-reader-lib-btsdk14");
    }

    public native byte[] getVersion();// 版本信息

    public native boolean initialization(byte[] bleMac, byte[] key);// 初始化

    public native byte[] parseResponseData(byte[] data);// 解析通过蓝牙接收到的数据

    public native byte[] parseScanData(byte[] data, byte[] macByte, byte[] key); // 解析广播数据

    public native byte[] makeIntoUpdateData();// 进入升级模式

    public native byte[] makeWriteRequest(byte key, byte value, byte[] data);

    public native byte[] makeDiData();

    public native byte[] makeOpenRequest(byte[] data); // 蓝牙开门数据

    public native byte[] makeSetBlackListRequest(byte jobAction, byte[] data); // 黑名单

    public native byte[] makeIdleRequest(); // 空闲时间设置

    public native byte[] makeCertOpenRequest(byte[] data, byte[] sn, byte[] key); // 取证开门

    public native byte[] makeGetLockTypeRequest(); // 获取锁的模式

    public native byte[] parseCertResponseData(byte[] data, byte[] sn);// 解析取证开门的数据

    public native byte[] makeSetData(byte[] key, byte[] data, byte[] randomKey, byte[] sn, byte[] key2);

    public native byte[] makeSetData2(byte[] data, byte[] randomKey, byte[] sn, byte[] key2, byte[] salveKey, byte[] salveSn, byte[] salveRandomKey);

    public native byte[] makeFinishRequest();
}
