package com.sap.relayserver;

import java.nio.charset.StandardCharsets;

/**
 * Builds one rs_admin packet: a 16-bit length of the bytes that follow, a 16-bit opcode, then the
 * payload, all integers big-endian.
 */
class Packer {
    /**
     * Room for the 2-byte length plus the most a 16-bit length can count; size starts past the
     * length field, which theEnd fills last.
     */
    private final byte[] raw = new byte[2 + 0xffff];
    private int size = 2;

    void reset() { size = 2; }
    void putUint16(int value) { raw[size++] = (byte)(value >>> 8); raw[size++] = (byte)value; }
    void putUint64(long value) { for (int shift = 56; shift >= 0; shift -= 8) raw[size++] = (byte)(value >>> shift); }
    void putString2k(String s) {   // A 16-bit byte count, then the UTF-8 bytes
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        putUint16(b.length); putRest(b, 0, b.length);
    }
    void putRest(byte[] b, int offset, int length) { System.arraycopy(b, offset, raw, size, length); size += length; }
    /**
     * The length counts the opcode and payload, not itself: an opcode plus one uint16 gives size 6
     * and length 4.
     */
    void theEnd() { raw[0] = (byte)((size - 2) >>> 8); raw[1] = (byte)(size - 2); }
    byte[] getRawPacket() { return raw; }
    int getRawSize() { return size; }
}
