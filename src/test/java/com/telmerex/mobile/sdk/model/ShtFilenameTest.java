/*
 * Checks that ShtFilename writes the project id as four big-endian bytes followed by the file id.
 * It also checks that every form of the name (bytes, filename string, JSON) converts back to an
 * equal object, and that fromJson rejects a project id above 32 bits or a bad file id.
 */
package com.telmerex.mobile.sdk.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShtFilenameTest {

    /**
     * Twelve bytes; the last one, 0xFF, is negative as a Java byte, so the round trips also cover
     * sign handling.
     */
    private static final byte[] FILE_ID = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, (byte) 0xFF};

    @Test
    public void encodesProjectIdBigEndianThenFileIdAndDecodesBack() throws Exception {
        ShtFilename name = new ShtFilename(0x12345678L, FILE_ID);

        byte[] bytes = name.toBytes();
        // For 0x12345678, big-endian order puts 0x12 first and 0x78 fourth.
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, java.util.Arrays.copyOf(bytes, 4));
        assertEquals(name, ShtFilename.fromFilename(name.getFilename()));
        assertEquals(name, new ShtFilename(bytes));
        assertEquals(name, ShtFilename.fromJson(ShtFilename.toJson(name)));
    }

    @Test
    public void fromJsonRejectsProjectIdAbove32BitsAndFileIdNot12Bytes() throws Exception {
        // 0x100000000 is 2^32, one more than the largest 32-bit unsigned value.
        JSONObject tooBig = ShtFilename.toJson(new ShtFilename(1L, FILE_ID)).put("projectId", 0x100000000L);
        // The second object replaces the id with a short fileId string; fromJson must throw
        // JSONException for both objects.
        JSONObject shortId = new JSONObject().put("projectId", 1L).put("fileId", "AQID");
        for (JSONObject json : new JSONObject[] {tooBig, shortId}) {
            try {
                ShtFilename.fromJson(json);
                fail("accepted " + json);
            } catch (JSONException expected) {
            }
        }
    }
}
