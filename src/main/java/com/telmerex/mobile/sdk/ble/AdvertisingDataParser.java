/*
 * Locates the flags record and the complete 128-bit service UUID list in raw BLE advertising bytes
 * by storing each one's data offset and length. parse fills a little-endian buffer and walks its
 * records, and isValid and getServiceUuid read that buffer afterwards, so parse must run first.
 */
package com.telmerex.mobile.sdk.ble;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Retrieves information from the advertising data of a BLE device.
 */
public final class AdvertisingDataParser {

    private ByteBuffer buffer = null;

    private int flagsOffset = 32767; // marks "not found"
    private int flagsLength = 32767;

    private int uuidOffset = 32767;
    private int uuidLength = 32767;


    public void parse(byte[] r) {

        flagsOffset = 32767;
        uuidOffset = 32767;

        buffer = ByteBuffer.allocateDirect(r.length);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(r);
        buffer.flip();

        parseRecords();
    }

    public boolean isValid() {

        if (uuidOffset == 32767) { return false; }
        // Exactly one 128-bit UUID must be listed; a list of two gives length 32 and fails here.
        if (uuidLength != 16) { return false; }
        if (buffer == null) { return false; }

        return true;
    }

    public final UUID getServiceUuid() {

        if ( ! isValid()) { return null; }

        buffer.position(uuidOffset);

        // With the little-endian buffer, the first eight UUID bytes become the low half, because
        // BLE sends 128-bit UUIDs least significant byte first.
        long lowerHalf = buffer.getLong();
        long upperHalf = buffer.getLong();
        UUID r = new UUID( upperHalf, lowerHalf);
        return r;
    }

    private void parseRecords() {

        while(buffer.hasRemaining()) {

            int len = buffer.get() & 0xFF;
            // A record is a length byte that counts the type plus the data, followed by the type.
            // A zero length or a record running past the end stops parsing. Example: 02 01 06 11
            // 07 plus 16 bytes puts the flags data at offset 2 and the UUID at offset 5 with
            // length 16.
            if (len == 0 || buffer.remaining() < len) { break; }
            byte type = buffer.get();
            int position = buffer.position();

            //AdvDataType.AdvDataCompleteListOf128BitServiceClassUUIDs
            if (type==0x07) {
                uuidOffset = position;
                uuidLength = len-1;
                buffer.position(position+len-1);
                continue;
            }

            //AdvDataType.AdvDataFlags
            if (type==0x01) {
                flagsOffset = position;
                flagsLength = len-1;
                buffer.position(position+len-1);
                continue;
            }

            if (type==0x00) { break; }

            buffer.position(position+len-1);
        }

    }

}
