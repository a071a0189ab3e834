/*
 * Decodes BLE lock advertisements into BleDevice objects. Scan timing and control come from
 * BaseScanHelper, and the constructors only fill its inherited blueVersionList with model codes.
 * parseSpecificData reads one of three payload layouts: a plain record of at least 22 bytes, a
 * 4-byte record for an empty, EE05 or EE06 model, or an encrypted 18-byte block that the native
 * BluetoothJni decodes.
 */
package com.renteria.bluetoothsdklib;

import android.content.Context;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

/**
 * 蓝牙设备扫描相关操作
 */

public class ScanDeviceHelper extends BaseScanHelper {

    /**
     * Native decoder, used only by the encrypted branch of parseSpecificData.
     */
    private BluetoothJni mBluetoothJni = new BluetoothJni();

    /**
     * Source-retention marker for the varargs constructor; it has no members and no effect at run
     * time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface BlueVersion {
    }

    /**
     * Registers all five model codes.
     */
    public ScanDeviceHelper(Context context) {
        super(context);
        blueVersionList.add("EE03");
        blueVersionList.add("EE04");
        blueVersionList.add("EE05");
        blueVersionList.add("EE06");
        blueVersionList.add("EEEE");
    }

    /**
     * Type 1 adds EE03 and EE04, 2 adds EE05, 3 adds EE06 and 4 adds EEEE; any other value adds
     * nothing.
     */
    @Deprecated
    public ScanDeviceHelper(Context context, int type) {
        super(context);
        switch (type) {
            case 1:
                blueVersionList.add("EE03");
                blueVersionList.add("EE04");
                break;
            case 2:
                blueVersionList.add("EE05");
                break;
            case 3:
                blueVersionList.add("EE06");
                break;
            case 4:
                blueVersionList.add("EEEE");
                break;
        }
    }

    /**
     * Adds exactly the codes given; an empty call adds nothing.
     */
    public ScanDeviceHelper(Context context, @BlueVersion String... versions) {
        super(context);
        blueVersionList.addAll(Arrays.asList(versions));
    }


    /**
     * 设置扫描重试时间
     */
    @Override
    public void setRetryInterval(long interval) {
        // Delegates unchanged to BaseScanHelper.
        super.setRetryInterval(interval);
    }


    /**
     * 设置三秒扫描间隔
     */
    @Override
    public void setThreeSecInterval(long interval) {
        // Delegates unchanged to BaseScanHelper.
        super.setThreeSecInterval(interval);
    }


    /**
     * Public aliases over the base start and stop; scanPeriod is passed through unchanged.
     */
    public void startLeScan(OnBluetoothScanCallback callback, final int scanPeriod) {
        startScan(callback, scanPeriod);
    }

    public void stopLeScan() {
        stopScan();
    }


    @Override
    protected BleDevice parseSpecificData(BleDevice bleDevice, byte[] scanRecord) {
        // The three slices below end at byte 22: community sign at bytes 6–15, version at 16–19
        // and model at 20–21. The check keeps every read inside the record.
        if (scanRecord.length >= 22) {
            byte[] community_sign_byte = ByteUtils.getDataFromBytes(scanRecord, 10, 6);
            byte[] version_byte = ByteUtils.getDataFromBytes(scanRecord, 4, 16);
            byte[] model_byte = ByteUtils.getReverseBytes(ByteUtils.getDataFromBytes(scanRecord, 2, 20));

            // Version bytes are reversed and then joined with dots, so bytes stored low-first
            // print high-first.
            bleDevice.setVersion(Conversion.joinBytes(ByteUtils.getReverseBytes(version_byte), ".", false));
            bleDevice.setModel(Conversion.Bytes2HexString(model_byte));
            bleDevice.setCommunitySign(Conversion.Bytes2HexString(community_sign_byte));
        }
        // model holds what the block above set, or what bleDevice already held if the record was
        // shorter than 22 bytes.
        String model = bleDevice.getModel();
        if (TextUtils.isEmpty(model) || model.equals("EE05") || model.equals("EE06")) {
            // Short layout: model is bytes 0–1 and version is bytes 2–3, both reversed. Any other
            // length leaves the device unchanged.
            if (scanRecord.length == 4) {
                byte[] model_byte = ByteUtils.getDataFromBytes(scanRecord, 2, 0);  //model标识
                byte[] version_byte = ByteUtils.getDataFromBytes(scanRecord, 2, 2); //version标识

                model_byte = ByteUtils.getReverseBytes(model_byte);
                bleDevice.setVersion(Conversion.joinBytes(ByteUtils.getReverseBytes(version_byte), ".", false));
                bleDevice.setModel(Conversion.Bytes2HexString(model_byte));
            }
        } else {
            // Taken when the model is non-empty and not EE05/EE06, for example EE03 from the long
            // layout. Bytes 0–17 are ciphertext, 18–19 the random value and 20–21 the key mark.
            // Decoding gives a device code in bytes 0–11, the model in 12–13 and the version in
            // 14–17, and these overwrite the values set above.
            byte[] rawdata_byte = ByteUtils.getDataFromBytes(scanRecord, 18, 0);  //原始广播数据
            byte[] random_byte = ByteUtils.getDataFromBytes(scanRecord, 2, 18);     //随机数
            byte[] bm_byte = ByteUtils.getDataFromBytes(scanRecord, 2, 20);         //密钥标识
            byte[] content_byte = mBluetoothJni.parseScanData(rawdata_byte, random_byte, bm_byte);
            byte[] code_byte = ByteUtils.getDataFromBytes(content_byte, 12, 0);     //设备标识
            byte[] model_byte = ByteUtils.getDataFromBytes(content_byte, 2, 12);    //model标识
            byte[] version_byte = ByteUtils.getDataFromBytes(content_byte, 4, 14);  //version标识

            model_byte = ByteUtils.getReverseBytes(model_byte);
            version_byte = ByteUtils.getReverseBytes(version_byte);

            bleDevice.setRandomCast(Conversion.Bytes2HexString(random_byte));
            bleDevice.setVersion(Conversion.joinBytes(version_byte, ".", false));
            bleDevice.setModel(Conversion.Bytes2HexString(model_byte));
            bleDevice.setKeyId(Conversion.Bytes2HexString(code_byte));
        }
        return bleDevice;
    }
}
