/*
 * Bridges the Renteria Bluetooth SDK to uni-app JS for door access. scanBluetoothDeviceCallBack
 * creates the ScanDeviceHelper and ProtocolHelper held in fields and collects every BleDevice seen
 * during a timed LE scan. On finish it de-duplicates them by address and returns DeviceBeans, with
 * the BleDevice attached, for those matching the caller's door_info. openDoorWithInfo takes such a
 * bean back as bleBean and opens it through the protocolHelper the scan stored, so a scan must run
 * on this instance first. EE04 devices match by key id and open with a certification string and
 * random cast; EE05 and EE06 match by address and open with the key; other models are refused.
 */
package com.obdafen.open_door;

import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.renteria.bluetoothsdklib.BaseScanHelper;
import com.renteria.bluetoothsdklib.BleDevice;
import com.renteria.bluetoothsdklib.ProtocolHelper;
import com.renteria.bluetoothsdklib.ProtocolListener;
import com.renteria.bluetoothsdklib.ScanDeviceHelper;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 迈思 -> 蓝牙门禁
 */

public class MSscanDeviceModule extends UniModule {

    private static final String TAG = "MSscanDeviceModule";

    /**
     * Both helpers are set again on every scan call that gets past the callback check, and
     * openDoorWithInfo uses whichever protocolHelper the latest scan left here.
     */
    public ScanDeviceHelper scanDeviceHelper;
    public ProtocolHelper protocolHelper;
    /**
     * Scan duration, initially 2000. Each scan call replaces it with the scanTime option and
     * passes it to startLeScan.
     */
    public int onceScanTimeNew = 2000;

    /**
     * 一、初始化 SDK
     */
    @UniJSMethod(uiThread = true)
    public void configSDK() {
        Log.d(TAG, "msInit: ");
    }

    /**
     * 二、扫描门禁设备
     */
    @UniJSMethod(uiThread = true)
    public void scanBluetoothDeviceCallBack(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "1111111111111111");
        // Returns before the helpers are created, so the fields keep whatever an earlier scan set.
        if (callback == null) {
            return;
        }
        Log.d(TAG, "2222222222222222");

        // A missing or non-numeric scanTime throws NumberFormatException here, before scanning
        // starts or any reply is sent.
        onceScanTimeNew = Integer.parseInt(options.getString("scanTime"));
        scanDeviceHelper = new ScanDeviceHelper(mUniSDKInstance.getContext());
        protocolHelper = ProtocolHelper.getInstance(mUniSDKInstance.getContext());
        String version = protocolHelper.getSDKVersion();

        Log.d(TAG, "迈斯蓝牙开门SDK版本:" + version);
        // A new list for each call, so one scan's devices never mix with another's.
        final List<BleDevice> bleDeviceList = new ArrayList<>();
        // Every advertisement is collected, duplicates included. De-duplication happens in
        // filterDevice once the scan finishes.
        scanDeviceHelper.startLeScan(new BaseScanHelper.OnBluetoothScanCallback() {
            @Override
            public void onScanDevice(BleDevice bleDevice) {
                Log.d(TAG, "onScanDevice: ");
                bleDeviceList.add(bleDevice);
            }

            @Override
            public void onScanFinish() {
                Log.d(TAG, "onScanFinish: ");
                // bleDeviceList is reversed and pruned in place by filterDevice.
                List<DeviceBean> temp = filterDevice(bleDeviceList, options);
                JSONObject data = new JSONObject();
                // sucess is 1 even when nothing matched. Each returned bean carries its BleDevice,
                // which openDoorWithInfo later needs.
                data.put("sucess", 1);
                data.put("devices", temp);
                data.put("desString", "");
                Log.d(TAG, "onScanFinish: " + temp.size());
                callback.invoke(data);
            }

            @Override
            public void onScanFailed(int i) {
                Log.d(TAG, "onScanFailed");
                Log.d(TAG, i + "");
                JSONObject data = new JSONObject();
                data.put("sucess", 0);
                // The SDK's failure code goes back to JS as a number.
                data.put("desString", i);
                callback.invoke(data);
            }
        }, onceScanTimeNew);
    }

    @UniJSMethod(uiThread = true)
    public void openDoorWithInfo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "33333333333333333333333");
        if (callback == null) {
            // Without a callback the door is not opened.
            return;
        }
        Log.d(TAG, "44444444444444444444");
        Log.d(TAG, "openDoor");

        // bleBean is expected to be a device returned by this module's scan, with bleDevice
        // attached. Without it, the device type is unknown and answered so.
        DeviceBean deviceInfo = options.getObject("bleBean", DeviceBean.class);
        if (deviceInfo == null || deviceInfo.getBleDevice() == null) {
            JSONObject data = new JSONObject();
            data.put("sucess", 0);
            data.put("desString", "未知的设备类型");
            callback.invoke(data);
            return;
        }

        String aesKey = deviceInfo.getSecret_key();
        BleDevice bleDevice = deviceInfo.getBleDevice();
        // The random cast and certification string are read for every model but used only in the
        // EE04 call. A missing certification option gives null.
        String randomCast = bleDevice.getRandomCast();
        String deviceString = options.getString("doors_certification_info_by_service");
        // This is parsed before the model check, so a missing or non-numeric openDoorTimeoutNew
        // throws NumberFormatException and JS gets no reply.
        int openDoorTimeout = Integer.parseInt(options.getString("openDoorTimeoutNew"));

        // Screenless models open with the device and key only. The EE04 branch also needs the
        // certification string and the random cast.
        if ("EE05".equals(bleDevice.getModel()) || "EE06".equals(bleDevice.getModel())) {// 无屏门禁
            protocolHelper.openDoor(new ProtocolListener.onOpenDoorListener() {
                @Override
                public void onInfoCallback(String s) {
                }

                @Override
                public void onSuccess() {
                    // The helper is closed before replying, on success and on failure, here and in
                    // the EE04 branch.
                    protocolHelper.close();
                    JSONObject data = new JSONObject();
                    data.put("sucess", 1);
                    data.put("desString", "");
                    callback.invoke(data);
                }

                @Override
                public void onFailed(int i) {
                    protocolHelper.close();
                    JSONObject data = new JSONObject();
                    data.put("sucess", 0);
                    data.put("desString", i);
                    callback.invoke(data);
                }
            }, bleDevice, aesKey, openDoorTimeout);


        } else if ("EE04".equals(bleDevice.getModel())) {// 有屏门禁
            protocolHelper.openDoor(new ProtocolListener.onOpenDoorListener() {
                @Override
                public void onInfoCallback(String s) {
                }

                @Override
                public void onSuccess() {
                    protocolHelper.close();
                    JSONObject data = new JSONObject();
                    data.put("sucess", 1);
                    data.put("desString", "");
                    callback.invoke(data);
                }

                @Override
                public void onFailed(int i) {
                    protocolHelper.close();
                    JSONObject data = new JSONObject();
                    data.put("sucess", 0);
                    data.put("desString", i);
                    callback.invoke(data);
                }
            }, bleDevice, deviceString, randomCast, aesKey, openDoorTimeout);
        } else {
            // Reached only when bleBean's device has another model. Beans from this module's scan
            // never do, because findPermittedDoor matches only EE04, EE05 and EE06. The Toast also
            // shows the model; the method runs on the UI thread.
            JSONObject data = new JSONObject();
            data.put("sucess", 0);
            data.put("desString", "未知的设备类型");
            callback.invoke(data);
            Toast.makeText(mUniSDKInstance.getContext(), "未知的设备类型：" + bleDevice.getModel(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * 去重后根据 KeyID（ACMID）或 mac 地址进行比对获取云端门禁主要信息
     */
    private List<DeviceBean> filterDevice(List<BleDevice> bleDevices, JSONObject options) {

        // 翻转，使最后扫描到的设备排在前面
        Collections.reverse(bleDevices);

        // 遍历数组，根据mac地址去重
        for (int i = 0; i < bleDevices.size() - 1; i++) {
            // Keeps the first occurrence of each address in the reversed list, which is the latest
            // advertisement: scanned [A1, B1, A2] is reversed to [A2, B1, A1] and pruned to [A2,
            // B1]. For an empty or one-item list the outer loop never runs.
            for (int j = i + 1; j < bleDevices.size(); j++) {
                if (bleDevices.get(i).getAddress().equalsIgnoreCase(bleDevices.get(j).getAddress())) {
                    // 有重复，进行删除
                    bleDevices.remove(j);
                    // Removal shifts the next item into slot j, so j steps back to check it too.
                    // Without this step, [A, A, A] would keep one duplicate.
                    j--;
                }
            }
        }

        // 返回已有权限的门
        List<DeviceBean> tempDevices = new ArrayList<>();

        // 遍历, 对所有的门进行解析判断是否有权限
        for (int i = 0; i < bleDevices.size(); i++) {
            // Result order follows the pruned list, so the most recently seen device comes first.
            // Devices with no matching door are dropped.
            DeviceBean door = findPermittedDoor(bleDevices.get(i), options);
            if (door != null) {
                tempDevices.add(door);
            }
        }
        return tempDevices;
    }

    /**
     * Returns the first door_info entry matching this device. It returns null when none matches,
     * when door_info is missing or empty, or when the model is not EE04, EE05 or EE06. Each call
     * reparses the entries into fresh beans, so the returned bean can be changed without touching
     * door_info.
     */
    private DeviceBean findPermittedDoor(BleDevice bleDevice, JSONObject options) {

        // 循环判断权限
        JSONArray tempInfo = options.getJSONArray("door_info");

        if (tempInfo != null) {
            if (tempInfo.size() == 0) {
                return null;
            }
        } else {
            return null;
        }

        // 解析所有信息,看是否与权限列表相同
        for (int i = 0; i < tempInfo.size(); i++) {
            DeviceBean door = JSONObject.parseObject(JSON.toJSONString(tempInfo.getJSONObject(i)), DeviceBean.class);
            // 根据acmid或mac地址进行比对
            if ("EE04".equals(bleDevice.getModel())) {// 有屏设备通过acmid比对
                // For EE04, the entry's equipment_mac is compared as a key id, and door_name is
                // replaced by the advertised name. The screenless branch keeps door_name from
                // door_info.
                if (protocolHelper.compareKeyID(bleDevice.getKeyId(), door.getEquipment_mac())) {
                    door.setEquipment_ver(String.valueOf(bleDevice.getVersion()));
                    door.setDoor_name(bleDevice.getName());
                    door.setBleDevice(bleDevice);
                    return door;
                }
            } else if ("EE05".equals(bleDevice.getModel()) || "EE06".equals(bleDevice.getModel())) {// 无屏设备通过mac地址比对
                if (bleDevice.getAddress().equalsIgnoreCase(door.getEquipment_mac())) {
                    door.setEquipment_ver(String.valueOf(bleDevice.getVersion()));
                    door.setBleDevice(bleDevice);
                    return door;
                }
            }
        }
        return null;
    }
}
