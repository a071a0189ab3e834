/*
 * Defines the SDK's integer error codes in ranges: 90XX for Bluetooth availability, 100XX for
 * failures during a lock operation, and 110XX for lock updates. getErrorTextWithErrorCode turns a
 * code into a Chinese message for display. ProtocolHelper reports failures by passing these
 * constants to onFailedCallback, so a listener's errorCode can be looked up here. The 9501 to 9505
 * codes have no named constants and are matched as literals in the lookup.
 */
package com.renteria.bluetoothsdklib;

/**
 * 错误码类
 */
public class ErrorCode {

    // =============================================================================================
    //
    //      业务性错误码
    //
    //=============================================================================================

    // 蓝牙错误码 90XX
    public static final int ERROR_NOT_OPEN_BT = 9001;// 蓝牙未打开
    /**
     * ERROR_INIT_BT and ERROR_NOT_OPEN_BT share the 90XX range with the literal 9501 to 9505 cases
     * in the lookup, so a new 90XX constant must not reuse those values.
     */
    public static final int ERROR_INIT_BT = 9002;// 蓝牙初始化失败
    public static final int ERROR_START_SCAN = 9003;// 蓝牙扫描失败



    // =============================================================================================
    //
    //      过程性错误码
    //
    //=============================================================================================

    // 开门错误码 100XX & 设置门错误码 100XX
    // 超时
    @Deprecated
    public static final int ERROR_OVER_TIME = 10001;// 超时
    // 通用错误码
    public static final int ERROR_PARSE_RESPONSE_PACKAGE = 10002;// 解析蓝牙返回包失败
    /**
     * ProtocolHelper.onCharacteristicChanged uses 10003 when a notification value is null or
     * empty. It uses 10002 when a value arrived but parsing gave null or nothing.
     */
    public static final int ERROR_READ_RESPONSE_PACKAGE = 10003;// 读取蓝牙返回包失败
    // 开门错误码
    public static final int ERROR_MAKE_OPEN_REQUEST = 10004;// 生成开门请求失败
    /**
     * 10004 to 10009 are raised when the matching BluetoothJni builder returns null or an empty
     * array, so no packet is written for that step.
     */
    public static final int ERROR_MAKE_SET_DATA = 10005;// 生成设置新数据失败
    public static final int ERROR_MAKE_GET_LOCK_DATA = 10006;// 生成获取锁类型失败
    public static final int ERROR_MAKE_SET_BLACK_LIST_DATA = 10007;// 生成设置黑名单数据失败
    public static final int ERROR_MAKE_DI_SOUND_DATA = 10008;//  生成滴声响数据失败
    public static final int ERROR_MAKE_INTO_UPDATE_DATA = 10009;// 生成升级模式数据失败
    /**
     * Cert lock open results: status byte 0x01 maps to 10010, 0x02 to 10011, and any other
     * non-zero status to 10012.
     */
    public static final int ERROR_CERT_OPEN_FAILED_1 = 10010;// 错误码：0x1
    public static final int ERROR_CERT_OPEN_FAILED_2 = 10011;// 错误码：0x2
    public static final int ERROR_CERT_OPEN_FAILED_UNKNOWN = 10012;// 未知错误
    /**
     * Smart lock open results: status 0x01 maps to 10013 and any other non-zero status to 10014.
     */
    public static final int ERROR_SMART_OPEN_FAILED_1 = 10013;// 开门密码错误
    public static final int ERROR_SMART_OPEN_FAILED_UNKNOWN = 10014;// 开门未知错误
    // 存储分包写入帧
    public static final int ERROR_WRITE_DATA_FAILED_1 = 10015;// 分包写数据参数无效
    /**
     * Chunk-write replies with status 0x01 give 10015 and other non-zero statuses give 10016. A
     * zero status sends the next chunk instead of failing.
     */
    public static final int ERROR_WRITE_DATA_FAILED_UNKNOWN = 10016;// 分包写数据未知错误
    // 设置新数据
    public static final int ERROR_SET_DATA_FAILED_1 = 10017;// 身份验证不通过
    /**
     * Finish-request replies map status 0x01, 0x02 and 0x03 to 10017, 10018 and 10019 in that
     * order. Any other non-zero status gives 10020.
     */
    public static final int ERROR_SET_DATA_FAILED_2 = 10018;// 设置数据保存失败
    public static final int ERROR_SET_DATA_FAILED_3 = 10019;// 参数crc错误
    public static final int ERROR_SET_DATA_FAILED_UNKNOWN = 10020;// 设置未知错误
    // 获取锁类型
    public static final int ERROR_GET_LOCK_DATA_FAILED_UNKNOWN = 10021;// 获取锁类型未知错误
    // 获取黑名单
    public static final int ERROR_SET_BLACK_LIST_FAILED_1 = 10022;// 获取黑名单操作失败
    /**
     * For blacklist replies the status is read from byte 2 instead of byte 3. 0x01 gives 10022 and
     * any other non-zero value gives 10023.
     */
    public static final int ERROR_SET_BLACK_LIST_FAILED_UNKNOWN = 10023;// 获取黑名单未知错误
    // 进入初始化模式
    public static final int ERROR_INTO_INIT_MODE = 10024;// 进入初始化模式失败
    // 初始化底层接口
    public static final int ERROR_INIT_SOCKET = 10025;// 初始化底层接口失败
    // 安卓与硬件连接
    public static final int ERROR_READ_CHARACTERISTIC_VALUE = 10026;// 读取特征值失败
    /**
     * The lookup prefixes 10027 to 10030 with a timeout word.
     */
    public static final int ERROR_NO_RESPONSE_DATA = 10027;// 未收到数据
    public static final int ERROR_DATA_NOT_SEND = 10028;// 未能成功发送数据
    public static final int ERROR_CONNECTION = 10029;// 连接失败
    public static final int ERROR_NO_READ_CHARACTERISTIC_RESPONSE = 10030;// 没有收到读取特征值的回应数据
    // 安卓机自身
    public static final int ERROR_NO_LOCATION_PERMISSION = 10031;     // 没有位置权限
    public static final int ERROR_NO_LOCATION_SERVICE = 10032;// 没有开启位置服务

    // 升级锁错误码
    public static final int ERROR_UPDATE_PACKAGE = 11001;   // 升级失败
    public static final int ERROR_FFC1_START_FAILED = 11002;   // FFC1 命令请求失败
    public static final int ERROR_FFC1_READ_RESPONSE_PACKAGE = 11003;   // FFC1 读取命令回应失败
    public static final int ERROR_FFC2_READ_RESPONSE_PACKAGE = 11004;   // FFC2 读取命令回应失败
    public static final int ERROR_UPDATE_INFO = 11005;   // 升级错误，信息错误



    /**
     * 根据错误码获取错误描述
     */
    public static String getErrorTextWithErrorCode(int code) {
        // The empty start value is never returned, because every case and the default assign
        // errorString.
        String errorString = "";
        // The cases are compile-time constants, so their order does not matter. Any code without a
        // case, including negatives other than -1, falls to the default.
        switch (code) {
            case ERROR_INIT_BT:
                errorString = "初始化蓝牙失败";
                break;
            case ERROR_NOT_OPEN_BT:
                errorString = "蓝牙未打开，请打开蓝牙";
                break;
            // 蓝牙底层错误码
            case 9501:
                // 9501 to 9505 are matched only as literals with no named constant. A caller must
                // pass the raw number to get these texts.
                errorString = "蓝牙已经开始扫描，请勿重复操作";
                break;
            case 9502:
                errorString = "蓝牙注册失败";
                break;
            case 9503:
                errorString = "蓝牙内部错误";
                break;
            case 9504:
                errorString = "设备不支持";
                break;
            case 9505:
                errorString = "蓝牙内部硬件错误";
                break;
            case ERROR_PARSE_RESPONSE_PACKAGE:
                errorString = "解析回应包失败";
                break;
            case ERROR_MAKE_OPEN_REQUEST:
                errorString = "生成开门请求失败";
                break;
            case ERROR_CERT_OPEN_FAILED_1:
                errorString = "错误码0x1";
                break;
            case ERROR_CERT_OPEN_FAILED_2:
                errorString = "错误码0x2";
                break;
            case ERROR_CERT_OPEN_FAILED_UNKNOWN:
                errorString = "未知错误";
                break;
            case ERROR_READ_RESPONSE_PACKAGE:
                errorString = "读取回应包失败";
                break;
            case ERROR_START_SCAN:
                errorString = "扫描蓝牙失败";
                break;
            case ERROR_MAKE_SET_DATA:
                errorString = "生成设置数据失败";
                break;
            case ERROR_MAKE_GET_LOCK_DATA:
                errorString = "生成获取锁类型数据失败";
                break;
            case ERROR_MAKE_SET_BLACK_LIST_DATA:
                errorString = "生成黑名单数据失败";
                break;
            case ERROR_MAKE_DI_SOUND_DATA:
                errorString = "生成滴声响数据失败";
                break;
            case ERROR_MAKE_INTO_UPDATE_DATA:
                errorString = "生成升级模式数据失败";
                break;
            case ERROR_INTO_INIT_MODE:
                errorString = "进入初始化模式失败";
                break;
            case ERROR_INIT_SOCKET:
                errorString = "初始化底层接口失败";
                break;
            case ERROR_READ_CHARACTERISTIC_VALUE:
                errorString = "读取特征值失败";
                break;
            case ERROR_NO_RESPONSE_DATA:
                errorString = "超时，未收到回应";
                break;
            case ERROR_DATA_NOT_SEND:
                errorString = "超时，数据未发送";
                break;
            case ERROR_CONNECTION:
                errorString = "超时，连接失败";
                break;
            case ERROR_NO_READ_CHARACTERISTIC_RESPONSE:
                errorString = "超时，没有收到读取特征值的回应数据";
                break;
            case ERROR_SMART_OPEN_FAILED_1:
                errorString = "开门密码错误";
                break;
            case ERROR_SMART_OPEN_FAILED_UNKNOWN:
                errorString = "开门未知错误";
                break;
            case ERROR_WRITE_DATA_FAILED_1:
                errorString = "分包写数据参数无效";
                break;
            case ERROR_WRITE_DATA_FAILED_UNKNOWN:
                errorString = "分包写数据未知错误";
                break;
            case ERROR_SET_DATA_FAILED_1:
                errorString = "身份验证不通过";
                break;
            case ERROR_SET_DATA_FAILED_2:
                errorString = "设置数据保存失败";
                break;
            case ERROR_SET_DATA_FAILED_3:
                errorString = "参数CRC错误";
                break;
            case ERROR_SET_DATA_FAILED_UNKNOWN:
                errorString = "设置未知错误";
                break;
            case ERROR_GET_LOCK_DATA_FAILED_UNKNOWN:
                errorString = "获取锁类型未知错误";
                break;
            case ERROR_SET_BLACK_LIST_FAILED_1:
                errorString = "获取黑名单操作失败";
                break;
            case ERROR_SET_BLACK_LIST_FAILED_UNKNOWN:
                errorString = "获取黑名单未知错误";
                break;
            case ERROR_NO_LOCATION_PERMISSION:
                errorString = "没有位置权限";
                break;
            case ERROR_NO_LOCATION_SERVICE:
                errorString = "没有开启位置服务";
                break;
            // -1 is the only negative code with its own message.
            case -1:
                errorString = "内部错误，不是证书不是模块";
                break;
            default:
                // The code is appended so that unmapped values stay identifiable in the text.
                errorString = "未知错误码：" + code;
                break;
        }
        return errorString;
    }
}
