/*
 * Bridges the Lope door-lock SDK to uni-app JS. configSDK creates the LopeAPI instance and
 * initialises it; the scan and open methods fetch that instance with LopeAPI.get(), so configSDK
 * must run first. Each method sets its own BaseILopeStateListener subclass on the instance just
 * before starting SDK work, and answers JS from that listener's callbacks. The scan returns only
 * locks whose MAC appears in the caller's door_info list, and the open reads MAC, key and version
 * from the bleBean option. Replies to JS carry sucess as 1 or 0, plus desString.
 */
package com.obdafen.open_door;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lope.smartlife.frame.model.Access;
import com.lope.smartlife.frame.model.Lock;
import com.lope.smartlife.sdk.ILopeStateListener;
import com.lope.smartlife.sdk.LopeAPI;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.ArrayList;
import java.util.List;

public class LopeDeviceModule extends UniModule {

    public static final String TAG = "LopeDeviceModule";

    /**
     * Scan duration, starting at 2 * 1000. Each scan call replaces it with the parsed scanTime
     * option, and it is narrowed to int for startScan.
     */
    long onceScanTime = 2 * 1000;

    /**
     * 一、初始化 SDK
     * 初始化成功后，可进行具体操作。
     * <p>
     * create 参数说明：
     * （1）Context context：上下文环境；
     * （2）boolean：此处传 true。
     */
    @UniJSMethod(uiThread = true)
    public void configSDK() {
        Log.d(TAG, "lopeInit: ");
        // Any exception from create, setListener or init is only logged. configSDK takes no
        // callback, and the init callbacks below only log as well, so JS gets no answer about
        // initialisation.
        try {
            LopeAPI.create(mUniSDKInstance.getContext(), true); //创建SDK
            LopeAPI lopeAPI = LopeAPI.get();
            lopeAPI.setListener(new BaseILopeStateListener() {
                @Override
                public void onInitSuccess() {
                    Log.d(TAG, "智锁（诺普顿）:onInitSuccess");
                }

                @Override
                public void onInitFail() {
                    Log.d(TAG, "智锁（诺普顿）:onInitFail");
                }
            });

            /**
             * 参数 String：初始化需要的 appKey
             */
            lopeAPI.init("YOUR_LOPE_APP_KEY");

        } catch (Exception e) {
            Log.d(TAG, "智锁（诺普顿）SDK初始化异常", e);
        }
    }

    /**
     * 一、扫描门禁设备
     *
     * 扫描附近门锁设备，按 scanTime 指定的时长扫描，扫描失败或超时会回调错误码。
     */
    @UniJSMethod(uiThread = true)
    public void scanBluetoothDeviceCallBack(JSONObject options, UniJSCallback callback) {
        // 获取扫描开门时长
        Log.d(TAG, "startScanDevice: ");

        // This runs outside the try below, so a missing or non-numeric scanTime throws
        // NumberFormatException before any listener is set, and the callback is never invoked.
        onceScanTime = Integer.parseInt(options.getString("scanTime"));

        Log.d(TAG, "startScanDevice: " + onceScanTime);
        LopeAPI lopeAPI = LopeAPI.get();
        lopeAPI.setListener(new BaseILopeStateListener() {

            @Override
            public void onScanDetectedTogether(List<Lock> locks) {
                // 扫描门禁蓝牙
                Log.d(TAG, ":onScanDetectedTogether:" + "蓝牙扫描结果:" + locks.size());
                ArrayList<DeviceBean> temp = getHasPermissionDoorsInfo(locks, options);
                JSONObject data = new JSONObject();
                // sucess is 1 even when no scanned lock matched door_info; devices is then an
                // empty list.
                data.put("sucess", 1);
                data.put("devices", temp);
                data.put("desString", "");
                callback.invoke(data);
            }

            @Override
            public void onScanFail(int i) {
                // Codes 1 to 3 are logged with their meaning. Every code, including any other
                // value, goes back to JS as a number in desString.
                if (i == 1) {
                    Log.d(TAG, ":onScanFail:" + i + "扫描失败");
                }

                if (i == 2) {
                    Log.d(TAG, ":onScanFail:" + i + "蓝牙未开启");
                }
                if (i == 3) {
                    Log.d(TAG, ":onScanFail:" + i + "附近未发现门设备（超时）");
                }
                JSONObject data = new JSONObject();
                data.put("sucess", 0);
                data.put("desString", i);
                callback.invoke(data);
            }


        });
        try {
            // Only an exception thrown by startScan itself is answered here, with the exception
            // object rather than its message in desString. Scan results arrive through the
            // listener above.
            lopeAPI.startScan((int) onceScanTime, false);
        } catch (Exception e) {
            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("sucess", 0);
            deviceInfo.put("desString", e);
            callback.invoke(deviceInfo);
            Log.e(TAG, "LopeDeviceModule:startScan错误信息=" + e.getMessage());
        }
    }


    /**
     * 七、 开启门禁
     *
     * 从 bleBean 中取出 mac 地址、门禁密钥、指令版本号（可扫描获得）进行开门，其中mac地址必须为附近可发现的门禁。
     */
    @UniJSMethod(uiThread = true)
    public void openDoorWithInfo(JSONObject options, UniJSCallback callback) {
        Log.d(TAG, "openDoorWithInfo");
        // Without a callback nothing is attempted: no listener is set and openLock is not called.
        if (callback == null) {
            return;
        }

        LopeAPI lopeAPI = LopeAPI.get();
        lopeAPI.setListener(new BaseILopeStateListener() {

            @Override
            public void onOpenSuccess() {
                Log.d(TAG, "onOpenSuccess:门已开启");

                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("sucess", 1);
                deviceInfo.put("desString", "门已开启");
                callback.invoke(deviceInfo);
            }

            @Override
            public void onOpenFailed(int i) {
                // Codes 1 to 5 are logged with their meaning. Unlike a scan failure, the code goes
                // back to JS as a string, e.g. "2".
                if (i == 1) {
                    Log.d(TAG, ":onOpenFailed:" + i + "失败");
                }

                if (i == 2) {
                    Log.d(TAG, ":onOpenFailed:" + i + "密钥错误");
                }
                if (i == 3) {
                    Log.d(TAG, ":onOpenFailed:" + i + "无授权");
                }
                if (i == 4) {
                    Log.d(TAG, ":onOpenFailed:" + i + "获取门禁信息失败");
                }

                if (i == 5) {
                    Log.d(TAG, ":onOpenFailed:" + i + "超时");
                }
                JSONObject deviceInfo = new JSONObject();
                deviceInfo.put("sucess", 0);
                deviceInfo.put("desString", "" + i);
                callback.invoke(deviceInfo);
            }
        });

        // These defaults are what openLock receives if bleBean is missing or can't be read.
        String doorMac = "";
        String aesKey = "";
        int fwVersion = 0;
        Log.d(TAG, "1111111111111");
        // If bleBean is absent, getObject returns null and the first getter throws, so all three
        // defaults remain. If only equipment_ver fails to parse, e.g. "v2", mac and key are
        // already set, so openLock gets the real mac and key with version 0.
        try {
            DeviceBean deviceInfo = options.getObject("bleBean", DeviceBean.class);
            doorMac = deviceInfo.getEquipment_mac();
            aesKey = deviceInfo.getSecret_key();
            fwVersion = Integer.parseInt(deviceInfo.getEquipment_ver());
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }

        Log.d(TAG, "222222222222222");
        // This method sends no reply of its own; JS is answered from onOpenSuccess or
        // onOpenFailed.
        lopeAPI.openLock(doorMac, aesKey, fwVersion);

        Log.d(TAG, "3333333333333333333333");
    }


    /**
     * For each scanned lock, walks the whole door_info list and keeps every entry whose
     * equipment_mac matches the lock's MAC, with equipment_ver replaced by the lock's firmware
     * version. Output follows scan order, not door_info order: locks [A, B] with door_info [b, a]
     * give [a, b]. A missing or empty door_info yields an empty list, and an entry listed twice
     * comes back twice.
     */
    private ArrayList<DeviceBean> getHasPermissionDoorsInfo(List<Lock> locks, JSONObject options) {

        // 返回的门信息
        ArrayList<DeviceBean> temp = new ArrayList<>();

        JSONArray tempInfo = options.getJSONArray("door_info");
        if (tempInfo != null) {
            if (tempInfo.size() == 0) {
                return temp;
            }
        } else {
            return temp;
        }
        // 解析所有信息,看是否与权限列表相同
        for (Lock lock : locks) {
            for (int i = 0; i < tempInfo.size(); i++) {
                // Re-serialising the entry gives a fresh bean for every lock-entry pair, so
                // setting equipment_ver never changes door_info or another match.
                DeviceBean door = JSONObject.parseObject(JSON.toJSONString(tempInfo.getJSONObject(i)), DeviceBean.class);
                // An entry without equipment_mac never matches, since equalsIgnoreCase(null) is
                // false.
                if (lock.getMac().equalsIgnoreCase(door.getEquipment_mac())) {
                    // mac 地址对上了
                    door.setEquipment_ver(String.valueOf(lock.getFwVersion()));
                    temp.add(door);
                }
            }
        }
        return temp;
    }

    /**
     * Gives each listener callback an empty body. Each method's anonymous subclass then overrides
     * only the events it answers, and the rest, such as onScanning or onConnected, are ignored.
     */
    public static class BaseILopeStateListener implements ILopeStateListener {

        @Override
        public void onInitSuccess() {

        }

        @Override
        public void onInitFail() {

        }

        @Override
        public void onScanning() {

        }

        @Override
        public void onScanDetectedTogether(List<Lock> locks) {

        }

        @Override
        public void onScanDetectedImmediately(Lock lock) {

        }

        @Override
        public void onScanFail(int i) {

        }

        @Override
        public void onOpenSuccess() {

        }

        @Override
        public void onOpenFailed(int i) {

        }

        @Override
        public void onSetLockSetSuccess() {

        }

        @Override
        public void onSetLockSetFail() {

        }

        @Override
        public void onConnected() {

        }

        @Override
        public void onDisconnected() {

        }

        @Override
        public void onTagAccessNotify(List<Access> list) {

        }

    }

}
