/*
 * Reads one length-prefixed packet at a time into a fixed 65535-byte buffer, then hands out its
 * fields in order. readNextPacket fills the buffer and takes the opcode, and the scan methods then
 * move a shared position toward length. Each packet overwrites the last, so its fields must be
 * scanned before the next read. A short stream, an I/O error or a scan past the end becomes
 * BAD_PROTOCOL.
 */
package com.sap.relayserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;

/** Reads the rs_admin packets that Packer describes, one at a time */
class Unpacker {
    private final byte[] packet = new byte[0xffff];
    private int length, position, opcode;

    // A stream that ends before a packet begins reads as opcode 0, the end of the response.
    void readNextPacket(InputStream in) throws RSException {
        try {
            int high = in.read();
            if (high == -1) { opcode = 0; length = position = 0; return; }
            int low = in.read();
            length = (high << 8) | low;
            // A missing second byte makes low -1 and length -1, and a length under 2 leaves no
            // room for the opcode.
            if (low == -1 || length < 2) throw new RSException(RSException.RSE.BAD_PROTOCOL);
            for (int n = 0, read; n < length; n += read)
                if ((read = in.read(packet, n, length - n)) == -1) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        } catch (IOException e) { throw new RSException(RSException.RSE.BAD_PROTOCOL); }
        position = 0; opcode = scanUint16();
    }
    int getOpcode() { return opcode; }
    int lenRemain() { return length - position; }
    private long scan(int bytes) throws RSException {
        if (lenRemain() < bytes) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        long value = 0;
        // Big-endian: bytes 0x01 0x02 give 0x0102 = 258, and & 0xff stops a byte above 127 from
        // sign-extending.
        for (int i = 0; i < bytes; ++i) value = (value << 8) | (packet[position++] & 0xff);
        return value;
    }
    int scanUint16() throws RSException { return (int)scan(2); }
    long scanUint32() throws RSException { return scan(4); }
    void scanTheRest(OutputStream out) throws IOException { out.write(packet, position, lenRemain()); position = length; }
    void scanTheRest(String charsetName, Writer out) throws IOException {
        out.write(new String(packet, position, lenRemain(), charsetName)); position = length;
    }
    String scanString2k(String charsetName) throws RSException, IOException {
        int n = scanUint16();
        if (lenRemain() < n) throw new RSException(RSException.RSE.BAD_PROTOCOL);
        String s = new String(packet, position, n, charsetName); position += n;
        return s;
    }
}
