package com.telmerex.mobile.sdk.apdu;

/**
 * Class for storing/accessing a TLV element.
 * 
 */
public class Tlv {
    private byte[] value;
    private int tag;

    public Tlv(int tag, byte[] data) {
        this.tag = tag;
        // The value is copied, and getValue returns another copy, so the stored bytes cannot be
        // changed from outside.
        this.value = new byte[data.length];
        byte[] seg = new byte[2 + this.value.length];
        System.arraycopy(data, 0, this.value, 0, data.length);
        seg[0] = (byte) (this.tag & 0xFF);
        seg[1] = (byte) (this.value.length & 0xFF);
        System.arraycopy(data, 0, seg, 2, data.length);
    }

    /**
     * Getter method for the tag field.
     * @return The tag.
     */
    public int getTag() {
        return this.tag;
    }

    /**
     * Getter method to query the length of the value field.
     * @return The length of the data field.
     */
    public int getLength() {
        return this.value.length;
    }

    /**
     * Getter method for the data field.
     * @return The data field.
     */
    public byte[] getValue() {
        return this.value.clone();
    }
}
