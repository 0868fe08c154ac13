/*
 * Checks that an LcMessage, serialised with LcMessage.toJson and parsed back from text, is turned
 * by MessageRouting.toRoutingJson into the backend's routing object. route builds messages that
 * differ only in source, destination and file. The test compares a message from MOB to a project
 * that names a file with a HOST message to LCMOB that has no file.
 */
package com.telmerex.mobile.sdk.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.MessageType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageRoutingTest {

    /**
     * Every other constructor argument is fixed, so the assertions depend only on source,
     * destination and file.
     */
    private static JSONObject route(MessageType source, MessageOrigin destination, FileName file) throws Exception {
        LcMessage message = new LcMessage(1, 1, source, destination, file, 5L, "instance-1",
                TransportType.BLE_PERIPHERAL, new byte[] {1, 2, 3});
        // stored as text, read back as text
        return MessageRouting.toRoutingJson(new JSONObject(LcMessage.toJson(message).toString()));
    }

    @Test
    public void storedLcMessageBecomesBackendRouting() throws Exception {
        FileName file = new FileName(9L, new byte[12]);
        JSONObject toProject = route(MessageType.MOB, MessageOrigin.LCPROJ, file);
        assertEquals("MOB", toProject.getString("source"));
        assertEquals("instance-1", toProject.getString("sourceId"));
        assertEquals("LCPROJ", toProject.getString("destination"));
        assertEquals(9L, toProject.getJSONObject("fileInfo").getJSONObject("fileName").getLong("projectId"));
        // data carries the message payload in its encoded text form.
        assertEquals("AQID", toProject.getString("data"));

        JSONObject fromReader = route(MessageType.HOST, MessageOrigin.LCMOB, null);
        assertEquals("HOST", fromReader.getString("source"));
        // For a HOST source, no sourceId is emitted, although the message holds an instance id.
        assertFalse(fromReader.has("sourceId"));
        assertEquals("LCMOB", fromReader.getString("destination"));
        // A null file means the fileInfo key is left out entirely, rather than written as null.
        assertFalse(fromReader.has("fileInfo"));
    }
}
