/*
 * Groups six callback interfaces, one per lock operation: open, set, lock type, blacklist, di
 * sound and update mode. Each has a success method and a failure method. The failure method
 * receives an int error code whose text ErrorCode.getErrorTextWithErrorCode gives.
 */
package com.renteria.bluetoothsdklib;

/**
 * 协议回调接口
 */
public class ProtocolListener {
    public interface onOpenDoorListener {
        void onSuccess();

        /**
         * 信息回调，仅在开门时有效
         *
         * @param mac
         */
        void onInfoCallback(String mac);

        void onFailed(int errorCode);
    }

    public interface onSetDoorListener {
        void onSetDoorSuccess();

        void onSetDoorFailed(int errorCode);
    }

    public interface onGetLockTypeListener {
        void onGetLockType(int lockType);

        void onGetLockTypeFailed(int errorCode);
    }

    public interface onSetBlackListListener {
        void onSetBlackListSuccess(int flag, int dataNo);

        void onSetBlackListFailed(int errorCode);
    }

    public interface onDiListener {
        void onDiSend();

        void onDiFailed(int errorCode);
    }

    public interface onIntoUpdateListener {
        void onIntoSuccess();

        void onIntoFailed(int errorCode);
    }
}
