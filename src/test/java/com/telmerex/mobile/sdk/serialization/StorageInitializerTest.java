/*
 * Tests StorageInitializer under Robolectric. Each start() first calls RecordingSdk.newProcess()
 * and then builds and initializes a new instance, so a second start() in one test reads back what
 * the first instance wrote. The tests cover values surviving into a new instance, defaults on an
 * empty database, reads failing after close() until initDatabase runs, and a reset once the stored
 * magic word no longer matches. The Callback is a dynamic proxy that answers only loadDeviceInfo
 * and notifyReset. Any other call throws UnsupportedOperationException, so a test fails if storage
 * calls anything else on it.
 */
package com.telmerex.mobile.sdk.serialization;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model2.FileName;
import com.telmerex.mobile.sdk.model2.LcMessage;
import com.telmerex.mobile.sdk.model2.MessageOrigin;
import com.telmerex.mobile.sdk.model2.MessageType;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.model2.SdkFile;
import com.telmerex.mobile.sdk.storage2.StorageException;
import com.telmerex.mobile.sdk.storage3.DatabaseHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;

/**
 * The SDK state through StorageInitializer as SdkController uses it. The AndroidKeyStore provider
 * is absent under Robolectric, so the key store's own software fallback (SW protection) runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageInitializerTest {

    /**
     * Robolectric's application context. Both StorageInitializer and the direct DatabaseHelper
     * access in the magic-word test use it.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Test double of SdkController's side: device info for the defaults, and the reset notice. */
    private final Callback callback = (Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
            new Class[]{Callback.class}, (proxy, method, args) -> {
                // Dispatch is by method name only, so overloads of the same name would share a
                // branch.
                switch (method.getName()) {
                    case "loadDeviceInfo":
                        // The last argument is the SW_PROTECTION level that the tests later expect
                        // from readProtectionLevel and getProtectionLevel.
                        return new DeviceInfo("Vendor", "Model", "15", "1.0", PushType2.UNKNOWN, "",
                                new RfInterfaces(true, true, true, true), OsType.ANDROID, SecurityCategory2.SW_PROTECTION);
                    case "notifyReset":
                        // Returning null works only if notifyReset returns void or a reference
                        // type; with a primitive return type the proxy would throw
                        // NullPointerException.
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });

    /**
     * RecordingSdk.newProcess() runs before each construction, which lets a second start() in the
     * same test act as a fresh instance over the same stored data.
     */
    private StorageInitializer start() throws Exception {
        RecordingSdk.newProcess();
        StorageInitializer storage = new StorageInitializer(context, callback);
        storage.initialize();
        return storage;
    }

    @After
    public void tearDown() throws Exception {
        // Runs again after each test so state left by one test does not carry into the next.
        RecordingSdk.newProcess();
    }

    /**
     * Builds the JSON that SdkFile.fromJson is given here. Project id 42 is the value the
     * read-back test checks.
     */
    private static SdkFile file() throws Exception {
        JSONObject json = new JSONObject();
        json.put("storageVersion", 3).put("fileType", 0).put("fileVersion", 0)
                .put("RFU0", 0).put("RFU1", 0).put("RFU2", 0).put("RFU3", 0)
                .put("fileStatus", "deployed").put("metadataVersion", 5)
                .put("fileId", FileName.toJson(new FileName(42, new byte[12])))
                .put("missingSeData", false).put("fileValid", true);
        return SdkFile.fromJson(0, "", json);
    }

    @Test
    public void newInstanceReadsBackWhatThePreviousOneStored() throws Exception {
        // The fresh-database test never calls setFlag and sees isInitialized() false. Here the
        // flag is set and is expected to still read true in the second instance.
        StorageInitializer first = start();
        first.setFlag(true);
        first.setPushToken("push-token");
        first.addStoredEntry(file());
        first.addStoredRecord(new LcMessage(1, 1, MessageType.MOB, MessageOrigin.LCPROJ,
                new FileName(42, new byte[12]), 4711L, "instance-1", TransportType.HCE, new byte[]{1, 2, 3}));

        // A second instance built in the same test reads the database that first wrote.
        StorageInitializer second = start();
        assertTrue(second.isInitialized());
        assertEquals("push-token", second.getPushToken());

        // getStoredList returns a raw ArrayList, so each element needs a cast.
        ArrayList files = second.getStoredList();
        assertEquals(1, files.size());
        SdkFile stored = (SdkFile) files.get(0);
        assertEquals(42, stored.getFileId().getProjectId());

        // The queued message is marked pending, fetched and then removed.
        assertEquals(1, second.getLcMessageCounter());
        // Expected to count the single record added above, the same as getLcMessageCounter.
        assertEquals(1, second.getStoredInt(10000));
        JSONArray pending = second.getStoredJson();
        assertEquals(1, pending.length());
        assertEquals("instance-1", pending.getJSONObject(0).getString("sourceId"));
        // Returns the number of messages removed, here 1, after which the counter drops to 0.
        assertEquals(1, second.removePendingLcMessages());
        assertEquals(0, second.getLcMessageCounter());
    }

    @Test
    public void freshDatabaseGetsDefaultsAndMissingValuesAreFilledIn() throws Exception {
        StorageInitializer storage = start();
        assertFalse(storage.isInitialized());
        // -1 and "NOT SET" are what a fresh database answers before anything is stored.
        assertEquals(-1L, storage.getStoredLong());
        assertEquals("NOT SET", storage.getStoredString());
        assertEquals("", storage.getPushToken());
        assertEquals(0L, storage.getMessageCounter());
        // No stored level record: the read fails and tryInitDatabase stores UNKNOWN.
        assertEquals(SecurityCategory2.UNKNOWN, storage.readStoredProtectionLevel());
        // The level read now is SW_PROTECTION, matching the proxy's DeviceInfo, while the stored
        // record holds UNKNOWN.
        assertEquals(SecurityCategory2.SW_PROTECTION, storage.readProtectionLevel());
        // The certificate array has six slots, and every slot is null on a fresh database.
        assertArrayEquals(new Object[6], storage.getCertificates());
    }

    @Test
    public void missingRegistrationRecordsFailUntilTheDatabaseIsSetUpAgain() throws Exception {
        StorageInitializer storage = start();
        storage.setFlag(true);
        // A non-default value is stored before close(), so the later -1 shows the value was
        // dropped and not just left unread.
        storage.setStoredLong(4711L);

        // What SdkController does before a new registration: drop the user data ...
        storage.close();
        // After close(), reads throw StorageException; fail() catches the case where the read
        // returns instead.
        try {
            storage.getStoredLong();
            fail();
        } catch (StorageException expected) {
        }

        // ... and set the tables up again with their defaults.
        storage.initDatabase(storage.getProtectionLevel());
        // After initDatabase, both values are back at their defaults: the flag and 4711 set before
        // close() are gone.
        assertFalse(storage.isInitialized());
        assertEquals(-1L, storage.getStoredLong());
    }

    @Test
    public void wrongMagicWordResetsTheDatabase() throws Exception {
        StorageInitializer first = start();
        first.setFlag(true);
        first.setStoredLong(4711L);

        // Overwrite the config table's stored magic word record (legacy layout: table AFSPV,
        // record 103) so that it no longer reads back as the expected word.
        DatabaseHelper.getPrimaryInstance(context, "", 1).getWritableDatabase()
                .execSQL("UPDATE AFSPV SET val5 = x'00112233445566778899aabbccddeeff' WHERE id = 103");

        // The new instance finds the mismatch and resets, so the flag and 4711 are lost, while the
        // protection level still comes out as SW_PROTECTION.
        StorageInitializer second = start();
        assertFalse(second.isInitialized());
        assertEquals(-1L, second.getStoredLong());
        assertEquals(SecurityCategory2.SW_PROTECTION, second.getProtectionLevel());
    }
}
