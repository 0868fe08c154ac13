package com.telmerex.mobile.sdk.filestore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.model.ShtFilename;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The reader plugin's key-file store (CardStorage's FileObjectManager over PluginManager and
 * PluginStorage) with the software key store.
 */
@RunWith(RobolectricTestRunner.class)
public class FileObjectManagerTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final String DATA = "0102030405060708090a0b0c0d0e0f10";


    private static FileObjectManager open() throws Exception {
        RecordingSdk.newProcess();
        FileObjectManager manager = new FileObjectManager(RuntimeEnvironment.getApplication());
        manager.init(PluginSecurityCategory.SW_PROTECTION);
        return manager;
    }

    @After
    public void tearDown() throws Exception {
        RecordingSdk.newProcess();
    }

    @Test
    public void savedFileIsListedAndReadBackAfterRestart() throws Exception {
        ShtFilename name = new ShtFilename(42, new byte[12]);
        JSONObject json = new JSONObject()
                .put("fileName", ShtFilename.toJson(name))
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", true))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304")
                .put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", DATA);

        FileObjectManager first = open();
        first.save(first.createFromJson(json, name));

        FileObjectManager second = open();
        ArrayList<ShtFilename> files = second.listFiles();
        assertEquals(1, files.size());
        assertEquals(name, files.get(0));
        StoredFile stored = second.loadFile(name, true);
        assertArrayEquals(hex(DATA), second.readBlock(stored, 0, 16));

        try {
            second.loadFile(new ShtFilename(43, new byte[12]), true);
            fail();
        } catch (FileAccessException expected) {
        }
    }

    private static byte[] hex(String s) {
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
