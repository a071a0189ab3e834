/*
 * Mutable holder for one scanned door device, filled and read through plain setters and getters
 * with no checks or parsing.
 */
package com.renteria.bluetoothsdklib;

/**
 * 扫描到的蓝牙门禁设备
 */
public class BleDevice {
    private String address;         // mac地址
    private String name;            // 蓝牙设备名
    /**
     * Signal strength, 0 until set; the other fields stay null until their setters run.
     */
    private int rssi;
    private String model;           // 设备类型，如 EE04、EE05
    private String version;         // 固件版本
    private String communitySign;   // 小区标识
    private String randomCast;      // 广播随机数（证书锁）
    private String keyId;           // 秘钥ID（证书锁）

    public String getAddress() {
        return address;
    }

    /**
     * Stored as given; if it is later passed to Conversion.getMacBytes, it must be in the
     * colon-separated hex form such as AA:BB:CC:DD:EE:FF, or parsing fails.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCommunitySign() {
        return communitySign;
    }

    public void setCommunitySign(String communitySign) {
        this.communitySign = communitySign;
    }

    public String getRandomCast() {
        return randomCast;
    }

    public void setRandomCast(String randomCast) {
        this.randomCast = randomCast;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }
}
