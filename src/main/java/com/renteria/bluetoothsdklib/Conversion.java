/*
 * Converts between bytes, hex text, unsigned integers and strings. Wherever a byte becomes a
 * number or a hex digit it is masked, so negative Java bytes read as 0 to 255.
 */
package com.renteria.bluetoothsdklib;

import java.nio.charset.StandardCharsets;

/**
 * 数据格式转换
 */
public class Conversion {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * 字节数组转大写十六进制字符串，如 {0xEE, 0x05} 得 "EE05"
     */
    public static String Bytes2HexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // The mask after the shift removes sign extension: 0xEE is -18, -18 >> 4 is -2, and -2
            // & 0x0F is 14, giving 'E'.
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * 十六进制字符串转字节数组，空串或 null 得空数组
     */
    public static byte[] HexString2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        // The length is halved downward, so an odd trailing character is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Each pair is parsed as 0 to 255 and then cast, so "EE" becomes 238, stored as the
            // byte -18. A non-hex pair makes parseInt throw NumberFormatException.
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 每个字节按无符号数（hex 为 true 时按两位十六进制）输出，以 separator 连接，如 "1.0.3.14"
     */
    public static String joinBytes(byte[] bytes, String separator, boolean hex) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(hex ? Bytes2HexString(new byte[]{bytes[i]}) : String.valueOf(bytes[i] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * 高位在前的字节数组转无符号整数
     */
    public static int getByteToInt(byte[] bytes) {
        return getByteToInt(bytes, false);
    }

    /**
     * lowFirst 为 true 时低位在前
     */
    public static int getByteToInt(byte[] bytes, boolean lowFirst) {
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Each step shifts the value one byte left and ORs in the next byte, so {0x01, 0x02}
            // gives 258, or 513 with lowFirst. Past four bytes, only the last four read survive.
            value = (value << 8) | (bytes[lowFirst ? bytes.length - 1 - i : i] & 0xFF);
        }
        return value;
    }

    /**
     * 整数转 length 个字节，高位在前
     */
    public static byte[] getIntToByte(int value, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // The low byte goes last: 258 with length 2 gives {0x01, 0x02}, and with length 1 only
            // the low byte 0x02 is kept.
            bytes[length - 1 - i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * "AA:BB:CC:DD:EE:FF" 转 6 个字节
     */
    public static byte[] getMacBytes(String mac) {
        return HexString2Bytes(mac.replace(":", ""));
    }

    /**
     * 字符串的 UTF-8 字节转十六进制字符串
     */
    public static String encode(String str) {
        return Bytes2HexString(str.getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] stringToAsciiByte(String str) {
        return str.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * 高低位转换：字节顺序翻转
     */
    public static byte[] bytesHighLowChange(byte[] bytes) {
        return ByteUtils.getReverseBytes(bytes);
    }

    /**
     * 十进制卡号转 4 个字节，高位在前
     */
    public static byte[] getDataFromCardNo(long cardNo) {
        // The cast keeps only the low 32 bits of cardNo; for example, 305419896 becomes {0x12,
        // 0x34, 0x56, 0x78}.
        return getIntToByte((int) cardNo, 4);
    }
}
