/*
 * Converts strings to UTF-8 bytes and converts ints to and from four big-endian bytes at an
 * offset.
 */
package com.ibm.sslite;

import java.nio.charset.StandardCharsets;

/**
 * Byte conversions of the store format; integers are big-endian.
 */
final class ByteUtil {
    private ByteUtil() {
    }

    static byte[] toBytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    static void putInt(int value, byte[] buf, int pos) {
        buf[pos] = (byte) (value >>> 24);
        buf[pos + 1] = (byte) (value >>> 16);
        buf[pos + 2] = (byte) (value >>> 8);
        buf[pos + 3] = (byte) value;
    }

    static int getInt(byte[] buf, int pos) {
        // Each byte is masked with 0xFF before shifting so that a byte such as 0x80 does not
        // sign-extend. As a result, putInt of 0x80000001 followed by getInt gives 0x80000001 back.
        return ((buf[pos] & 0xFF) << 24) | ((buf[pos + 1] & 0xFF) << 16)
            | ((buf[pos + 2] & 0xFF) << 8) | (buf[pos + 3] & 0xFF);
    }
}
