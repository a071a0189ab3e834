/*
 * Runs an over-the-air firmware update through GATT service FFC0 and reports failure, progress or
 * success to an UpdateListener. startUpdate XOR-decodes a header from the first list entry, works
 * out the expected block count, connects and arms an overall timeout. The connection then triggers
 * discovery, which enables FFC2 notifications; that descriptor write enables FFC1, and FFC1's
 * descriptor write sends an 8-byte header slice. From then on the device drives the transfer by
 * notifying block numbers on FFC2. The callbacks share curSendData, curSendCharacteristic, the two
 * runnables and openSuccessSign, so the steps must follow this order.
 */
package com.renteria.bluetoothsdklib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * 升级辅助类
 */

public class UpdateHelper implements BleListener.OnConnectListener, BleListener.OnDisconnectListener,
        BleListener.OnServiceDiscoverListener, BleListener.OnDataAvailableListener {

    private final static String TAG = "UpdateHelper";
    private BluetoothLeService mBluetoothLeService;
    /**
     * Bound to the looper of the constructing thread; the timeout and resend runnables run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Overall timeout in ms, re-armed after each block request that does not finish the update.
     */
    private long mOverTime;
    private String mDeviceMac;
    private long retryTime = 1000;// 每等待该时间后重新发送一次数据包
    private UpdateListener mUpdateListener;
    /**
     * 1 while an update runs, so a disconnect triggers a reconnect; 2 after close(); 0 before any
     * start.
     */
    private int openSuccessSign = 0;
    private static volatile UpdateHelper sManager;
    /**
     * Reconnect attempts in the current session; reset by startUpdate and capped at 3 in
     * onDisconnect.
     */
    private int retryCount = 0;
    /**
     * Expected block count; the request for block updateLength - 1 finishes the update.
     */
    private int updateLength = 0;

    public static final UUID UUID_SERVICE_FFC0 = UUID.fromString("F000FFC0-0451-4000-B000-000000000000");
    public static final UUID UUID_OAD_IMG_IDENTIFY = UUID.fromString("F000FFC1-0451-4000-B000-000000000000");
    public static final UUID UUID_OAD_IMG_BLOCK = UUID.fromString("F000FFC2-0451-4000-B000-000000000000");
    /**
     * XOR-decoded first list entry: bytes 4–11 are written to FFC1, and bytes 6–7 give the length.
     */
    private byte[] updateInfo;
    private List<byte[]> mUpdateInfoList;
    private BluetoothGattCharacteristic mIdentifyCharacteristic;
    private BluetoothGattCharacteristic mBlockCharacteristic;
    /**
     * Last packet written and its target, kept so that retryRun can repeat the same write.
     */
    private byte[] curSendData;
    private BluetoothGattCharacteristic curSendCharacteristic;
    /**
     * Reports failure when mOverTime passes with no progress; success and failure paths remove it.
     */
    private Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (mUpdateListener != null) {
                mUpdateListener.onFailed("通讯超时，请在蓝牙门锁附近3米范围内进行通讯");
            }
        }
    };
    /**
     * Repeats the last write once after retryTime; each new block request removes and reposts it.
     */
    private Runnable retryRun = new Runnable() {
        @Override
        public void run() {
            if (mBluetoothLeService != null && curSendCharacteristic != null) {
                mBluetoothLeService.writeCharacteristic(curSendCharacteristic, curSendData);
            }
        }
    };

    /**
     * Each instance owns its own BluetoothLeService and registers itself for all four callback
     * kinds.
     */
    public UpdateHelper(Context context) {
        mBluetoothLeService = new BluetoothLeService(context);
        mBluetoothLeService.initialize();
        mBluetoothLeService.setOnConnectListener(this);
        mBluetoothLeService.setOnDisconnectListener(this);
        mBluetoothLeService.setOnServiceDiscoverListener(this);
        mBluetoothLeService.setOnDataAvailableListener(this);
    }

    /**
     * Lazy double-checked singleton, with sManager volatile so the instance is fully built before
     * it is seen. Later calls return the first instance whatever Context they pass.
     */
    public static UpdateHelper getInstance(Context context) {
        if (sManager == null) {
            synchronized (UpdateHelper.class) {
                if (sManager == null) {
                    sManager = new UpdateHelper(context);
                }
            }
        }
        return sManager;
    }

    private void initialization(BleDevice bleDevice) {
        mDeviceMac = bleDevice.getAddress();
    }

    /**
     * Example: if bytes 6–7 of the decoded header read as 256, then updateLength = 256 * 4 / 16 =
     * 64 blocks, with integer division dropping any remainder. The whole list is kept, including
     * the header entry, because block numbers index straight into it.
     */
    public void startUpdate(UpdateListener updateListener, BleDevice device, List<byte[]> updateInfoList, long timeout) {
        mUpdateListener = updateListener;
        mOverTime = timeout;
        openSuccessSign = 1;
        retryCount = 0;
        if (updateInfoList != null && updateInfoList.size() > 0) {
            initialization(device);
            mUpdateInfoList = updateInfoList;
            updateInfo = ByteUtils.getXorBytes(updateInfoList.get(0), (byte) 0x69);   //挑出待升级的信息
            Log.i(TAG, "updateInfo -- " + Conversion.Bytes2HexString(updateInfo));
            updateLength = Conversion.getByteToInt(ByteUtils.getDataFromBytes(updateInfo, 2, 6), true);
            updateLength = updateLength * 4 / 16;                                                   //升级块的个数
            Log.i(TAG, "updateLength -- " + updateLength);
            // The timeout is armed right after connecting, so the failure still fires if the
            // device never asks for a block.
            mBluetoothLeService.connectWithRefresh(mDeviceMac);
            if (mHandler != null) {
                mHandler.postDelayed(updateRunnable, mOverTime);
            }
        } else {
            // A null or empty list fails at once, with no connection attempt.
            if (mUpdateListener != null) {
                mUpdateListener.onFailed("升级包数据为空");
            }
        }
    }

    public void close() {
        // Setting 2 before disconnecting makes onDisconnect close instead of reconnecting.
        // Clearing the listener silences any runnable still pending.
        openSuccessSign = 2;
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
        }
        if (mUpdateListener != null) {
            mUpdateListener = null;
        }
    }

    @Override
    public void onConnect(BluetoothGatt gatt, int status, int newState) {
        // Asks for a shorter connection interval before service discovery starts.
        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
        if (mBluetoothLeService != null) {
            mBluetoothLeService.discoverServices();
        }
    }

    @Override
    public void onDisconnect(BluetoothGatt gatt, int status, int newState) {
        // During an update, up to three disconnects each close and reconnect; the fourth only
        // closes.
        if (openSuccessSign == 1) {// 意外去连,需要解决的
            if (retryCount < 3) {//重连3次
                mBluetoothLeService.close();//先关闭,再重连
                mBluetoothLeService.connect(mDeviceMac);
                retryCount++;
            } else {
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.close();
                }
            }
        } else {
            if (mBluetoothLeService != null) {
                mBluetoothLeService.close();
            }
        }
    }

    @Override
    public void onServiceDiscover(BluetoothGatt gatt, int status) {
        // This loop only logs the service UUIDs.
        Iterator<BluetoothGattService> iterator = gatt.getServices().iterator();
        while (iterator.hasNext()) {
            BluetoothGattService service = iterator.next();
            Log.i("ty", "uuid-->" + service.getUuid().toString());
        }
        // Only FFC0 is used. If it is absent, displayGattServices returns at once and the update
        // ends by timeout.
        BluetoothGattService mBgService = gatt.getService(UUID_SERVICE_FFC0);
        displayGattServices(mBgService);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        final UUID uuid = characteristic.getUuid();
        // Any FFC1 notification counts as a failed start, whether or not it carries data.
        if (uuid.equals(UUID_OAD_IMG_IDENTIFY)) {//上报数据
            Log.v(TAG, "FFC1，启动升级失败");
            final byte[] datas = characteristic.getValue();
            if (datas != null && datas.length > 0) {
                String hexData = Conversion.Bytes2HexString(datas);
                Log.w(TAG, "Response data:" + hexData);
                if (mUpdateListener != null) {
                    mUpdateListener.onFailed("FFC1，启动升级失败，回应数据为：" + hexData);
                }
                mHandler.removeCallbacks(updateRunnable);
            } else {
                if (mUpdateListener != null) {
                    mUpdateListener.onFailed("FFC1读取回应包失败");
                }
                mHandler.removeCallbacks(updateRunnable);
            }
        } else if (uuid.equals(UUID_OAD_IMG_BLOCK)) {//设备请求升级数据块
            // The notified bytes are the requested block number. For block 5, the packet is those
            // same bytes followed by list entry 5.
            final byte[] datas = characteristic.getValue();
            int received_block_num = -1;
            if (datas != null && datas.length > 0) {
                received_block_num = Conversion.getByteToInt(datas, true);
            }
            // A number that is negative, unreadable or beyond the list ends the update as a
            // failure.
            if (received_block_num >= 0 && mUpdateInfoList != null
                    && received_block_num < mUpdateInfoList.size()) {
                curSendData = ByteUtils.bytesLinkTogether(datas, mUpdateInfoList.get(received_block_num));
                curSendCharacteristic = mBlockCharacteristic;
                mBluetoothLeService.writeCharacteristic(mBlockCharacteristic, curSendData);

                mHandler.removeCallbacks(retryRun);
                // With 64 blocks, a request for block 63 reports success and cancels the timeout
                // without posting a resend; any other block reports its number as progress.
                if (received_block_num == updateLength - 1) {
                    if (mUpdateListener != null) {
                        mUpdateListener.onSuccess();
                    }
                    mHandler.removeCallbacks(updateRunnable);
                } else {
                    if (mUpdateListener != null) {
                        mUpdateListener.onProgress(received_block_num);
                    }
                    mHandler.removeCallbacks(updateRunnable);
                    mHandler.postDelayed(updateRunnable, mOverTime);
                    mHandler.postDelayed(retryRun, retryTime);
                }
            } else {
                if (mUpdateListener != null) {
                    mUpdateListener.onFailed("FFC2读取回应包失败");
                }
                mHandler.removeCallbacks(updateRunnable);
            }
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Descriptor writes chain the setup: FFC2 notifications enabled in displayGattServices
        // lead here to enabling FFC1, and FFC1's own descriptor write sends the header.
        UUID uuid = descriptor.getCharacteristic().getUuid();
        if (uuid.equals(UUID_OAD_IMG_IDENTIFY)) {//启动配置
            // The header slice has length 8 from offset 4, so it needs more than 11 bytes; a
            // 12-byte header sends bytes 4–11.
            if (updateInfo != null && updateInfo.length > 11) {
                Log.i(TAG, "向FFC1写入待升级的版本和长度数据 -- " + Conversion.Bytes2HexString(updateInfo));
                // The header write gets the same single delayed resend as block writes.
                curSendData = ByteUtils.getDataFromBytes(updateInfo, 8, 4);
                curSendCharacteristic = mIdentifyCharacteristic;
                mBluetoothLeService.writeCharacteristic(mIdentifyCharacteristic, curSendData);

                mHandler.removeCallbacks(retryRun);
                mHandler.postDelayed(retryRun, retryTime);
            } else {
                if (mUpdateListener != null) {
                    mUpdateListener.onFailed("未初始化updateInfo或数据有误");
                }
                mHandler.removeCallbacks(updateRunnable);
            }
        } else if (uuid.equals(UUID_OAD_IMG_BLOCK)) {//升级数据传输
            Log.i(TAG, "打开UUID_OAD_IMG_IDENTIFY");
            mIdentifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothLeService.setCharacteristicNotificationWithNotification(mIdentifyCharacteristic, true);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

    }

    /**
     * Stores the FFC1 and FFC2 characteristics, then sets FFC2 to write without response and
     * enables its notifications first. FFC1 is enabled only later, from the descriptor callback.
     */
    private void displayGattServices(BluetoothGattService bgService) {
        if (bgService == null)
            return;
        Log.v(TAG, "displayGattServices");
        List<BluetoothGattCharacteristic> gattCharacteristics = bgService.getCharacteristics();
        // Loops through available Characteristics.
        for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
            final UUID uuid = gattCharacteristic.getUuid();
            if (uuid.equals(UUID_OAD_IMG_IDENTIFY)) {
                mIdentifyCharacteristic = gattCharacteristic;
            } else if (uuid.equals(UUID_OAD_IMG_BLOCK)) {
                mBlockCharacteristic = gattCharacteristic;
            }
        }
        Log.i(TAG, "打开UUID_OAD_IMG_BLOCK");
        mBlockCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        mBluetoothLeService.setCharacteristicNotificationWithNotification(mBlockCharacteristic, true);
    }

    /**
     * onProgress receives the block number just sent, not a percentage.
     */
    public interface UpdateListener {
        void onFailed(String reason);

        void onSuccess();

        void onProgress(int progress);
    }
}
