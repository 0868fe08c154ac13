package com.telmerex.mobile.sdk.apdu;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Extremely simple TLV parser For usage to find a specific TLV block in a byte stream
 * 
 */
public class TlvParser {
    private ByteBuffer buffer = null;

    /**
     * Method for encoding a TLV element.
     * @param tag Type of the TLV element
     * @param data Data for this TLV element.
     * @return encoded TLV, i.e. type (1 byte), length (1 byte) value (n bytes)
     */
    public static byte[] encodeTlv(int tag, byte[] data) {
        // Only one length byte is written, so the length is kept modulo 256. For example, 300
        // bytes of data is marked as 44.
        byte[] result = new byte[2 + data.length];
        result[0] = (byte) (tag & 0xFF);
        result[1] = (byte) (data.length & 0xFF);
        System.arraycopy(data, 0, result, 2, data.length);
        return result;
    }

    /**
     * Method for encoding a TLV element as 2 byte.
     * @param tag Type of the TLV element
     * @param data Data for this TLV element.
     * @return encoded TLV, i.e. type (1 byte), length (1 byte), value (2 bytes)
     */
    public static byte[] encodeTlvWord(int tag, int data) {
        byte[] result = new byte[4];
        result[0] = (byte) (tag & 0xFF);
        result[1] = (byte) (2);
        // Big-endian, low 16 bits only. For example, 0x1234 gives 12 34.
        result[2] = (byte) ((data >> 8) & 0xFF);
        result[3] = (byte) (data & 0xFF);
        return result;
    }

    private Tlv readTlv() throws TlvException {
        int tag;
        byte[] value;

        try {
            int length;
            tag = buffer.get() & 0xFF;
            length = buffer.get() & 0xFF;
            // A length byte larger than the bytes left makes get underflow, which is rethrown as
            // TlvException.
            value = new byte[length];
            buffer.get(value, 0, length);
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
        return new Tlv(tag, value);
    }

    /**
     * Method to set the data to be searched.
     * @param data Data to be searched, incl. all TLV elements
     */
    public void setData(byte[] data) throws TlvException {
        if (data == null) {
            throw new TlvException("Stream is not valid");
        }
        // put leaves the position at the end. findTlv rewinds before each search.
        buffer = ByteBuffer.allocateDirect(data.length);
        buffer.order(ByteOrder.BIG_ENDIAN);
        buffer.put(data);
    }

    /**
     * Method to find the right TLV element.
     * @param tag Type of the TLV to be searched
     * @return The found TLV element. Throws if the TLV was not found.
     */
    public Tlv findTlv(int tag) throws TlvException {
        if (buffer == null) {
            throw new TlvException("TlvStream not initialized.");
        }
        // Each search starts at the first element, so lookups do not depend on earlier ones.
        buffer.rewind();
        Tlv seg;
        try {
            // Elements are skipped until the tag matches and the first match wins. Running out of
            // data ends in TlvException from readTlv.
            while ((seg = readTlv()).getTag() != tag) {
            }
        } catch (BufferUnderflowException ex) {
            throw new TlvException(ex);
        }
        return seg;
    }
}
