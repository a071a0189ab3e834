/*
 * Small byte array helpers; each returns a new array and leaves its inputs untouched, and
 * makeRandomBytes draws from SecureRandom.
 */
package com.renteria.bluetoothsdklib;

import java.security.SecureRandom;

/**
 * 字节数组工具
 */
public class ByteUtils {

    /**
     * 从 src 的 offset 处取 length 个字节
     */
    public static byte[] getDataFromBytes(byte[] src, int length, int offset) {
        byte[] data = new byte[length];
        // Throws IndexOutOfBoundsException when offset plus length runs past src. For example, a
        // src of 6 bytes with length 2 and offset 4 gives the last two bytes.
        System.arraycopy(src, offset, data, 0, length);
        return data;
    }

    /**
     * 字节顺序翻转
     */
    public static byte[] getReverseBytes(byte[] src) {
        byte[] data = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            data[i] = src[src.length - 1 - i];
        }
        return data;
    }

    /**
     * 每个字节与 key 异或
     */
    public static byte[] getXorBytes(byte[] src, byte key) {
        byte[] data = new byte[src.length];
        for (int i = 0; i < src.length; i++) {
            // XOR with the same key twice gives the input back: 0x5A ^ 0xFF = 0xA5, and 0xA5 ^
            // 0xFF = 0x5A.
            data[i] = (byte) (src[i] ^ key);
        }
        return data;
    }

    /**
     * 两个数组首尾相接
     */
    public static byte[] bytesLinkTogether(byte[] first, byte[] second) {
        byte[] data = new byte[first.length + second.length];
        System.arraycopy(first, 0, data, 0, first.length);
        System.arraycopy(second, 0, data, first.length, second.length);
        return data;
    }

    public static byte[] makeRandomBytes(int length) {
        byte[] data = new byte[length];
        new SecureRandom().nextBytes(data);
        return data;
    }
}
