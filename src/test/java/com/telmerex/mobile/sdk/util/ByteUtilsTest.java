package com.telmerex.mobile.sdk.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.telmerex.mobile.sdk.core.EncodingException;

import org.junit.Test;

public class ByteUtilsTest {

    @Test
    public void hexRoundTripAndInvalidHex() throws Exception {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x00};
        assertEquals("0AFF00", ByteUtils.toHex(bytes));
        assertArrayEquals(bytes, ByteUtils.fromHex("0aff00"));
        assertNull(ByteUtils.hexToBytes("0AF"));
        assertNull(ByteUtils.hexToBytes("0G"));
        try {
            ByteUtils.fromHex("XY");
            fail();
        } catch (EncodingException expected) {
        }
    }

    @Test
    public void storedFileNumbersAreBigEndianAndCrcIsCrc32() {
        assertEquals(0xCBF43926, ByteUtils.crc32("123456789".getBytes()));
        assertEquals(4294967295L, ByteUtils.bytesToUInt32(ByteUtils.uint32ToBytes(4294967295L)));
        assertArrayEquals(new byte[] {0x12, 0x34}, ByteUtils.uint16ToBytes(0x1234));
        assertEquals(0xFFFE, ByteUtils.bytesToUInt16(new byte[] {(byte) 0xFF, (byte) 0xFE}));
    }
}
