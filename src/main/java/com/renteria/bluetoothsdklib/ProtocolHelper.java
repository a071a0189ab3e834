/*
 * Runs a Bluetooth LE door-lock session on top of BaseProtocolHelper, turning GATT callbacks into
 * protocol steps through BluetoothJni, which builds and parses every packet. Cert locks skip the
 * key exchange: once FFF2 is found, the open request is written at once and replies are parsed
 * with the connection key. Smart locks follow a chain. A descriptor write triggers a read of the
 * FFF1 key, then initialization with the MAC and sign, then an idle request, and then the request
 * chosen by the shared action field once a privCmdRs reply is parsed. Parsed replies are
 * dispatched by command in handlerResponseData, ending in onSuccessCallback or onFailedCallback
 * with an ErrorCode constant.
 */
package com.renteria.bluetoothsdklib;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class ProtocolHelper extends BaseProtocolHelper {

    // 设置单例
    private volatile static ProtocolHelper sManager;

    /**
     * 获取单例
     */
    public static ProtocolHelper getInstance(Context context) {
        // The context is used only by the call that creates the instance; later calls return the
        // same object and ignore their argument. The public constructor still allows separate
        // instances outside this singleton.
        if (sManager == null) {
            //双重验证锁定
            synchronized (ProtocolHelper.class) {
                if (sManager == null) {
                    sManager = new ProtocolHelper(context);
                }
            }
        }
        return sManager;
    }

    // 蓝牙核心功能类
    private BluetoothJni mBluetoothJni = new BluetoothJni();

    public ProtocolHelper(Context context) {
        super(context);
    }

// =================================================================================================


    private static final String TAG = ProtocolHelper.class.getSimpleName();

    /******** 协议回调 **********/

    /**
     * 协议回调: 用设备mac和设备签名初始化底层接口
     *
     * @param paramIn 收到的秘钥
     * @return 是否初始化成功
     */
    @Override
    protected boolean initialization(byte[] paramIn) {
        // Builds a 16-byte block from the MAC bytes followed by the first 10 bytes of the
        // hex-decoded sign, and passes it with the FFF1 key to the JNI. A 6-byte MAC fills the
        // block exactly (6 + 10 = 16). A longer MAC or a sign under 10 bytes makes
        // System.arraycopy throw. The catch turns any exception into false, which
        // onCharacteristicRead reports as ERROR_INIT_SOCKET.
        try {
            byte[] macBuf = Conversion.getMacBytes(mDeviceMac);
            byte[] signBuf = Conversion.HexString2Bytes(mDeviceSign);
            byte[] tempData = new byte[16];

            System.arraycopy(macBuf, 0, tempData, 0, macBuf.length);
            System.arraycopy(signBuf, 0, tempData, macBuf.length, 10);
            return mBluetoothJni.initialization(paramIn, tempData);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

// =============================================================================================
// 代码区
// =============================================================================================

    @Override
    public void openDoor(ProtocolListener.onOpenDoorListener openDoorListener, BleDevice bleDevice, String cardStr, long timeout) {
        // This and the operation overrides below forward their arguments unchanged to the base
        // class. The subclass behaviour lives in the GATT callbacks further down.
        super.openDoor(openDoorListener, bleDevice, cardStr, timeout);
    }

    /**
     * 开门
     *
     * @param listener    回调
     * @param deviceMac   蓝牙模块的mac
     * @param openData    开门数据
     * @param randomData  随机数（证书锁需要）
     * @param keyData     链接秘钥 or 初始化秘钥
     * @param overTimeout 超时时间 ms为单位
     */
    @Override
    @Deprecated
    public void openDoor(ProtocolListener.onOpenDoorListener listener,
                         String deviceMac,
                         byte[] openData,
                         byte[] randomData,
                         byte[] keyData,
                         long overTimeout) {
        super.openDoor(listener, deviceMac, openData, randomData, keyData, overTimeout);
    }

    /**
     * 开门
     *
     * @param openDoorListener 回调
     * @param bleDevice        设备信息(mac， 类型)
     * @param openData         开门数据
     * @param randomData       随机数（证书锁需要）
     * @param connectionKey    链接秘钥 or 初始化秘钥
     * @param overTimeout      超时时间 ms为单位
     */
    @Override
    public void openDoor(ProtocolListener.onOpenDoorListener openDoorListener,
                         BleDevice bleDevice,
                         String openData,
                         String randomData,
                         String connectionKey,
                         long overTimeout) {
        super.openDoor(openDoorListener, bleDevice, openData, randomData, connectionKey, overTimeout);
    }

    /**
     * 设置门
     *
     * @param setDoorListener 回调
     * @param bleDevice       设备信息(mac， 类型)
     * @param name            设备名称
     * @param deviceSetSign   设备设置标识
     * @param identity        设备身份类型：管理员，用户
     * @param password        设备密码
     * @param keepOpenTime    保持开门时间
     * @param overTimeout     超时时间 ms为单位
     */
    @Override
    public void setDoor(ProtocolListener.onSetDoorListener setDoorListener,
                        BleDevice bleDevice,
                        String name,
                        String deviceSetSign,
                        String identity,
                        String password,
                        int keepOpenTime,
                        long overTimeout) {
        super.setDoor(setDoorListener, bleDevice, name, deviceSetSign, identity, password, keepOpenTime, overTimeout);
    }

    @Override
    public void setDoor(ProtocolListener.onSetDoorListener setDoorListener,
                        BleDevice bleDevice,
                        String name,
                        String deviceSetSign,
                        String identity,
                        String password,
                        int keepOpenTime,
                        int comId,
                        int authId,
                        int lockType,
                        int readAddress,
                        long overTimeout) {
        // Extended form with comId, authId, lockType and readAddress. makeData below switches to
        // makeSetData2 whenever mAuthId is not -1.
        super.setDoor(setDoorListener, bleDevice, name, deviceSetSign, identity, password, keepOpenTime, comId, authId, lockType, readAddress, overTimeout);
    }

    /**
     * 获取锁类型
     *
     * @param getLockTypeListener 回调
     * @param bleDevice           设备信息(mac， 类型)
     * @param overTimeout         超时时间 ms为单位
     */
    @Override
    public void getLockType(ProtocolListener.onGetLockTypeListener getLockTypeListener, BleDevice bleDevice, long overTimeout) {
        super.getLockType(getLockTypeListener, bleDevice, overTimeout);
    }

    /**
     * 设置黑名单
     *
     * @param setBlackListListener 回调
     * @param bleDevice            设备信息(mac， 类型)
     * @param type                 设置类型
     * @param cardNo               目标卡号
     * @param overTimeout          超时时间 ms为单位
     */
    @Override
    public void setBlacklist(ProtocolListener.onSetBlackListListener setBlackListListener,
                             BleDevice bleDevice,
                             int type,
                             long cardNo,
                             long overTimeout) {
        // The blacklist packet itself is built later, under action 3 in handlerResponseData, from
        // mCardNo and mFlag.
        super.setBlacklist(setBlackListListener, bleDevice, type, cardNo, overTimeout);
    }

    /**
     * 设置滴响声
     *
     * @param listener    回调
     * @param bleDevice   设备信息(mac， 类型)
     * @param overTimeout 超时时间 ms为单位
     */
    @Override
    public void makeDiSound(ProtocolListener.onDiListener listener, BleDevice bleDevice, long overTimeout) {
        // The packet for this operation goes out under action 4 in onFFF2CharacteristicGet, before
        // any key exchange.
        super.makeDiSound(listener, bleDevice, overTimeout);
    }

    /**
     * 设置锁进入升级模式
     * <br>
     * 对于证书锁没有
     *
     * @param listener    回调
     * @param bleDevice   设备信息(mac， 类型)
     * @param overTimeout 超时时间 ms为单位
     */
    @Override
    public void setDeviceIntoUpdateMode(ProtocolListener.onIntoUpdateListener listener, BleDevice bleDevice, long overTimeout) {
        // The update-mode packet is built under action 5 in handlerResponseData, and success is
        // reported as soon as the write is issued.
        super.setDeviceIntoUpdateMode(listener, bleDevice, overTimeout);
    }

    /**
     * 获取lib版本
     * @return version
     */
    public String getSDKVersion() {
        // Returns the native library's version bytes as a hex string.
        return Conversion.Bytes2HexString(mBluetoothJni.getVersion());
    }

    /**
     * 关闭服务
     */
    @Override
    public void close() {
        super.close();
    }

    /**
     * 比较keyId 与 开门用的秘钥是否相同
     * @param keyId 比较的keyId
     * @param keyStr 开门用的秘钥
     * @return 结果
     */
    @Override
    public boolean compareKeyID(String keyId, String keyStr) {
        return super.compareKeyID(keyId, keyStr);
    }

    /******************************* 下面是协议核心部分 ***********************************/

    @Override
    protected void onCharacteristicRead(BluetoothGatt gatt,
                                           BluetoothGattCharacteristic characteristic,
                                           int status) {
        // super runs first so the base class still handles every read. Only the public-key
        // characteristic continues the smart-lock handshake; reads of any other UUID stop here.
        super.onCharacteristicRead(gatt, characteristic, status);
        if (characteristic.getUuid().equals(BluetoothLeService.UUID_PUBLIC_KEY)) {
            byte[] paramIn = characteristic.getValue();
            // The read value is the key for initialization. A null or empty value ends the
            // handshake with ERROR_READ_CHARACTERISTIC_VALUE.
            if (paramIn != null && paramIn.length > 0) {

                if (initialization(paramIn)) {
                    // init success
                    byte[] writeData = mBluetoothJni.makeIdleRequest();

                    if (writeData != null && writeData.length > 0) {
                        // The idle request goes to FFF2. Its reply returns through
                        // onCharacteristicChanged, and a parsed privCmdRs command there sends the
                        // action request.
                        mBluetoothLeService.writeCharacteristic(requestCharacteristic, writeData);
                        isSmartSendData = true;
                    } else {
                        onFailedCallback(ErrorCode.ERROR_INTO_INIT_MODE);
                    }
                } else {
                    onFailedCallback(ErrorCode.ERROR_INIT_SOCKET);
                }
            } else {
                onFailedCallback(ErrorCode.ERROR_READ_CHARACTERISTIC_VALUE);
            }
        }
    }

    @Override
    protected void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Only smart locks fetch the key. This needs publicKeyCharacteristic to have been stored
        // by onFFF1CharacteristicGet, and the result arrives in onCharacteristicRead.
        if (isSmartVersion()) {
            mBluetoothLeService.readCharacteristic(publicKeyCharacteristic);
        }
    }

    @Override
    protected void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Unlike the other callbacks, this one does not call super. Cert replies are parsed with
        // mConnectionKey and smart replies without a key. If the lock is neither kind, paramOut
        // stays empty and ERROR_PARSE_RESPONSE_PACKAGE follows.
        byte[] paramIn = characteristic.getValue();
        if (paramIn != null && paramIn.length > 0) {
            byte[] paramOut = new byte[]{};

            if (isCertVersion()) {
                paramOut = mBluetoothJni.parseCertResponseData(
                        paramIn,
                        mConnectionKey);
            } else if (isSmartVersion()) {
                paramOut = mBluetoothJni.parseResponseData(
                        paramIn
                );
            }
            if (paramOut != null && paramOut.length > 0) {
                handlerResponseData(paramOut);
            } else {
                onFailedCallback(ErrorCode.ERROR_PARSE_RESPONSE_PACKAGE);
            }

        } else {
            // A null or empty notification counts as a read failure, not a parse failure.
            onFailedCallback(ErrorCode.ERROR_READ_RESPONSE_PACKAGE);
        }
    }

    @Override
    protected void onFFF1CharacteristicGet(BluetoothGattCharacteristic characteristic) {
        // Stored for onDescriptorWrite, which reads it to get the smart-lock key.
        publicKeyCharacteristic = characteristic;
    }

    @Override
    protected void onFFF2CharacteristicGet(BluetoothGattCharacteristic characteristic) {
        // Every request and chunk in this class is written to this characteristic, so it has to be
        // stored before any write.
        requestCharacteristic = characteristic;
        if (isCertVersion()) {
            // For cert locks the open request is built from the stored open data, random data and
            // connection key, and is written as soon as FFF2 is known.
            byte[] tempData = mBluetoothJni.makeCertOpenRequest(mOpenData, mRandomData, mConnectionKey);
            if (tempData != null && tempData.length > 0) {
                mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                isCertSendData = true;
            } else {
                onFailedCallback(ErrorCode.ERROR_MAKE_OPEN_REQUEST);
            }
        }

        // 滴声响：直接发送数据
        if (action == 4) {
            // This branch does not depend on the lock version. Success is reported right after the
            // write is issued, with no reply from the lock awaited. A failed build gives
            // ERROR_MAKE_DI_SOUND_DATA.
            byte[] tempData = mBluetoothJni.makeDiData();
            if (tempData != null && tempData.length > 0) {
                mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                isSmartSendData = true;
                onSuccessCallback();
            } else {
                onFailedCallback(ErrorCode.ERROR_MAKE_DI_SOUND_DATA);
            }
        }
    }

    /**
     * FFF3 is reported, but this protocol never uses it.
     */
    @Override
    protected void onFFF3CharacteristicGet(BluetoothGattCharacteristic characteristic) {
        // 不需要第三个特征值
    }

    // 设置协议的出数据
    @Override
    protected byte[] makeData() {
        // keepOpenTime is mKeepOpenTime packed into 2 bytes.
        byte[] name = getName();
        byte[] setSign = getSetSign();
        // name and setSign come from base-class getters, while identity and password are hex
        // strings decoded to bytes.
        byte[] identity = Conversion.HexString2Bytes(mIdentity);
        byte[] password = Conversion.HexString2Bytes(mPassword);
        byte[] keepOpenTime = Conversion.getIntToByte(mKeepOpenTime, 2);

        // mAuthId == -1 selects the short form, makeSetData without comId and authId. Any other
        // value adds both, each packed into 2 bytes, through makeSetData2. A null or empty result
        // makes the caller report ERROR_MAKE_SET_DATA.
        if (mAuthId != -1) {
            byte[] comId = Conversion.getIntToByte(mComId, 2);
            byte[] authId = Conversion.getIntToByte(mAuthId, 2);

            return mBluetoothJni.makeSetData2(
                    name,
                    setSign,
                    identity,
                    password,
                    keepOpenTime,
                    comId,
                    authId);
        } else {

            return mBluetoothJni.makeSetData(
                    name,
                    setSign,
                    identity,
                    password,
                    keepOpenTime);
        }
    }

    /**
     * 处理解析后的数据
     */
    @Override
    protected void handlerResponseData(byte[] paramOut) {
        // The reply passes through Conversion.bytesHighLowChange before any index is read, so
        // every index below refers to its output.
        paramOut = Conversion.bytesHighLowChange(paramOut);

        if (isCertVersion()) {
            // For cert locks only command byte 0x16 is handled, with the status in byte 3. Any
            // other command byte produces no callback.
            if (paramOut[1] == (byte) 0x16) {
                // response success
                if (paramOut[3] == (byte) 0x00) {
                    onSuccessCallback();
                } else if (paramOut[3] == (byte) 0x01) {
                    onFailedCallback(ErrorCode.ERROR_CERT_OPEN_FAILED_1);
                } else if (paramOut[3] == (byte) 0x02) {
                    onFailedCallback(ErrorCode.ERROR_CERT_OPEN_FAILED_2);
                } else {
                    onFailedCallback(ErrorCode.ERROR_CERT_OPEN_FAILED_UNKNOWN);
                }
            }
        } else if (isSmartVersion()) {
            // The first two bytes form the command, compared with the reply constants held by the
            // base class. A command that matches none of them is ignored.
            byte[] tempCmd = ByteUtils.getDataFromBytes(paramOut, 2, 0); // cmd data

            if (Arrays.equals(tempCmd, privCmdRs)) {
                // get priv, then send the request for the current action
                byte[] tempData;
                // A privCmdRs reply ends the handshake, and action chooses what is sent next: 0
                // open, 1 set door, 2 lock type, 3 blacklist, 5 update mode. Action 4 is absent
                // because its packet already went out in onFFF2CharacteristicGet. Any other value
                // sends nothing and calls back nothing.
                switch (action) {
                    case 0:
                        // 开门
                        tempData = mBluetoothJni.makeOpenRequest(Conversion.HexString2Bytes(card_str));
                        // card_str is a hex string, and its decoded bytes go to makeOpenRequest.
                        if (tempData != null && tempData.length > 0) {
                            mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                        } else {
                            onFailedCallback(ErrorCode.ERROR_MAKE_OPEN_REQUEST);
                        }
                        break;
                    case 1:
                        // 设置门：获取打包数据
                        allData = makeData();
                        // allData is kept in a field because handlerMessage sends it in 10-byte
                        // chunks across several replies. The first chunk goes out now.
                        if (allData != null && allData.length > 0) {
                            handlerMessage();
                        } else {
                            onFailedCallback(ErrorCode.ERROR_MAKE_SET_DATA);
                        }

                        break;
                    case 2:
                        // 获取锁类型
                        tempData = mBluetoothJni.makeGetLockTypeRequest();
                        if (tempData != null && tempData.length > 0) {
                            mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                        } else {
                            onFailedCallback(ErrorCode.ERROR_MAKE_GET_LOCK_DATA);
                        }
                        break;
                    case 3:
                        // 设置黑名单
                        byte[] cardNo = Conversion.getDataFromCardNo(mCardNo);
                        // mFlag is sent as the blacklist type. After a successful reply it is
                        // overwritten with byte 3 of that reply.
                        tempData = mBluetoothJni.makeSetBlackListRequest(mFlag, cardNo);
                        if (tempData != null && tempData.length > 0) {
                            mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                        } else {
                            onFailedCallback(ErrorCode.ERROR_MAKE_SET_BLACK_LIST_DATA);
                        }
                        break;
                    case 5:
                        // 进入升级模式
                        tempData = mBluetoothJni.makeIntoUpdateData();
                        if (tempData != null && tempData.length > 0) {
                            Log.v(TAG, "into data: " + Conversion.Bytes2HexString(tempData));
                            mBluetoothLeService.writeCharacteristic(requestCharacteristic, tempData);
                            // Success is reported once the write is issued, not when a reply
                            // arrives.
                            onSuccessCallback();
                        } else {
                            onFailedCallback(ErrorCode.ERROR_MAKE_INTO_UPDATE_DATA);
                        }
                        break;
                }
            } else if (Arrays.equals(tempCmd, openCmdRs)) {
                // open lock result
                if (paramOut[3] == (byte) 0x00) {
                    // success
                    onSuccessCallback();
                } else if (paramOut[3] == (byte) 0x01) {
                    // password error
                    onFailedCallback(ErrorCode.ERROR_SMART_OPEN_FAILED_1);
                } else {
                    // unknown error
                    onFailedCallback(ErrorCode.ERROR_SMART_OPEN_FAILED_UNKNOWN);
                }
            } else if (Arrays.equals(tempCmd, setCmdRs)) {
                // receive set result
                if (paramOut[3] == (byte) 0x00) {
                    // success, send the next package
                    handlerMessage();
                } else if (paramOut[3] == (byte) 0x01) {
                    // invalid parameter
                    onFailedCallback(ErrorCode.ERROR_WRITE_DATA_FAILED_1);
                } else {
                    // unknown error
                    onFailedCallback(ErrorCode.ERROR_WRITE_DATA_FAILED_UNKNOWN);
                }
            } else if (Arrays.equals(tempCmd, setFinishCmdRs)) {
                // write finish result
                if (paramOut[3] == (byte) 0x00) {
                    // success
                    onSuccessCallback();
                } else if (paramOut[3] == (byte) 0x01) {
                    // identity check failed
                    onFailedCallback(ErrorCode.ERROR_SET_DATA_FAILED_1);
                } else if (paramOut[3] == (byte) 0x02) {
                    // save failed
                    onFailedCallback(ErrorCode.ERROR_SET_DATA_FAILED_2);
                } else if (paramOut[3] == (byte) 0x03) {
                    // crc error
                    onFailedCallback(ErrorCode.ERROR_SET_DATA_FAILED_3);
                } else {
                    // unknown error
                    onFailedCallback(ErrorCode.ERROR_SET_DATA_FAILED_UNKNOWN);
                }
            } else if (Arrays.equals(tempCmd, getLockTypeCmdRs)) {
                // get lock type result
                mLockType = paramOut[3];
                // mLockType takes byte 3 before the check, so even a failed reply leaves its value
                // there. Both 0x00 and 0x01 count as success.
                if (paramOut[3] == (byte) 0x00) {
                    onSuccessCallback();
                } else if (paramOut[3] == (byte) 0x01) {
                    onSuccessCallback();
                } else {
                    // unknown error
                    onFailedCallback(ErrorCode.ERROR_GET_LOCK_DATA_FAILED_UNKNOWN);
                }
            } else if (Arrays.equals(tempCmd, setBlackListCmdRs)) {
                // set black list result
                if (paramOut[2] == (byte) 0x00) {
                    // success
                    mFlag = paramOut[3];
                    // Here the status is in byte 2 and the flag in byte 3. Flag 0x00 carries a
                    // number in the 2 bytes at offset 6, read with getByteToInt; any other flag
                    // sets mNumber to -1.
                    if (mFlag == (byte) 0x00) {
                        byte[] temp = ByteUtils.getDataFromBytes(paramOut, 2, 6);
                        mNumber = Conversion.getByteToInt(temp);
                    } else {
                        mNumber = -1;
                    }

                    // Reached only after mFlag and mNumber have been updated.
                    onSuccessCallback();
                } else if (paramOut[2] == (byte) 0x01) {
                    // operation failed
                    onFailedCallback(ErrorCode.ERROR_SET_BLACK_LIST_FAILED_1);
                } else {
                    // unknown error
                    onFailedCallback(ErrorCode.ERROR_SET_BLACK_LIST_FAILED_UNKNOWN);
                }
            }
        }
    }

    /**
     * 统一处理发送数据：每次最多发送10字节，发送完后发送结束请求
     */
    private void handlerMessage() {
        // writeCount full chunks are already sent, so len is the next offset and rest compares the
        // end of a full chunk with the data length. Example with 25 bytes: count 0 gives rest -15
        // and bytes 0-9; count 1 gives rest -5 and bytes 10-19; count 2 gives rest 5 and the last
        // 5 bytes at offset 20; count 3 gives rest 15 and the finish request. Each zero-status
        // setCmdRs reply calls this again, and setFinishCmdRs brings the final result.
        int len = writeCount * 10;
        // 大于0表示剩余数据不足一整包
        int rest = len + 10 - allData.length;

        // rest == 0 also lands here. With 20 bytes, two full chunks are sent, then len 20 gives
        // rest 10, which falls through to the finish request.
        if (rest <= 0) {
            // The cast keeps only the low 8 bits of the offset, so offsets from 128 on become
            // negative and 260 becomes 4.
            byte off = (byte) len;
            byte length = 10;
            byte[] data = ByteUtils.getDataFromBytes(allData, length, len);
            mBluetoothLeService.writeCharacteristic(requestCharacteristic, mBluetoothJni.makeWriteRequest(off, length, data));

            writeCount++;
        } else if (rest < 10) {
            byte off = (byte) len;
            // rest is between 1 and 9 here, so length is the 1 to 9 bytes still unsent.
            int length = 10 - rest;
            byte[] data = ByteUtils.getDataFromBytes(allData, length, len);
            mBluetoothLeService.writeCharacteristic(requestCharacteristic, mBluetoothJni.makeWriteRequest(off, (byte) length, data));

            writeCount++;
        } else {
            // rest of 10 or more means all of allData has been sent, so the finish request closes
            // the write.
            mBluetoothLeService.writeCharacteristic(
                    requestCharacteristic,
                    mBluetoothJni.makeFinishRequest());
        }
    }
}
