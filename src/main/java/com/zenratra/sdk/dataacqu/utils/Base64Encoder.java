/*
 * Encodes bytes into Base64 characters using the A–Z, a–z, 0–9, '+', '/' alphabet, padding with
 * '='. The static block fills the encode table and then builds a 128-entry reverse table that maps
 * each alphabet character back to its 6-bit index and every other ASCII code to -1.
 */
package com.zenratra.sdk.dataacqu.utils;

/**
 * Base64编码工具
 */
public class Base64Encoder {

    /** Map来获取字节的6位作为索引到64位字母表中。 */
    public static final char[] encodeTable = new char[64];

    /** 逆转换表*/
    public static final byte[] decodeTable;

    static {

        int i = 0;
        for (char c = 'A'; c <= 'Z'; c = (char) (c + 1)) {
            encodeTable[i++] = c;
        }
        for (char c = 'a'; c <= 'z'; c = (char) (c + 1)) {
            encodeTable[i++] = c;
        }
        for (char c = '0'; c <= '9'; c = (char) (c + 1)) {
            encodeTable[i++] = c;
        }
        encodeTable[i++] = '+';
        encodeTable[i++] = '/';
        decodeTable = new byte[128];
        for (i = 0; i < decodeTable.length; i++) {
            decodeTable[i] = -1;
        }
        for (i = 0; i < 64; i++) {
            decodeTable[encodeTable[i]] = (byte) i;
        }
    }

    public static char[] encodeBytes(byte[] data, int len) {

        // Example: len 1 gives bLen 2 and a 4-char array, so the output is two characters and then
        // "=="; len 2 gives bLen 3, so only the last character is '='.
        int bLen = (len * 4 + 2) / 3; // 有效字符数，其余位置填 '='
        char[] encodedData = new char[(len + 2) / 3 * 4];

        int byte0;
        int byte1;
        int byte2;
        int eCount = 0;
        for (int i = 0; i < len; i += 3) {
            byte0 = data[i] & 0xff;
            // Missing trailing bytes count as zero, so the last group still yields four indexes;
            // positions at or past bLen are then written as '=' instead.
            byte1 = (i + 1 < len) ? (data[i + 1] & 0xff) : 0;
            byte2 = (i + 2 < len) ? (data[i + 2] & 0xff) : 0;

            int index0 = byte0 >>> 2;
            int index1 = (((byte0 & 0x03) << 4) | (byte1 >>> 4));
            int index2 = (((byte1 & 0x0f) << 2) | (byte2 >>> 6));
            int index3 = (byte2 & 0x3f);

            encodedData[eCount++] = encodeTable[index0];
            encodedData[eCount++] = encodeTable[index1];
            encodedData[eCount] = ((eCount < bLen) ? encodeTable[index2] : '=');
            eCount++;
            encodedData[eCount] = ((eCount < bLen) ? encodeTable[index3] : '=');
            eCount++;
        }
        return encodedData;
    }

    /** byte数组编码成字符数组形式 */
    public static char[] encode(byte[] data) {

        return encodeBytes(data, data.length);
    }

}
