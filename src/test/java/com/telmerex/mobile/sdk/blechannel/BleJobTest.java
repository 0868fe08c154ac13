package com.telmerex.mobile.sdk.blechannel;

import static com.telmerex.mobile.sdk.impl.RecordingSdk.WALLET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.BleOutputPower;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.mobile.sdk.model.ShtFilename;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.Arrays;
import stub.reader.BleReader;
import stub.reader.BleReaderRadio;
import stub.reader.DoorReader;
import stub.server.StubState;

/**
 * A door reader reads the guest's key over Bluetooth LE: the SDK from the factory, a key deployed
 * by the stand-in backend and activated, the stand-in reader finding the phone's GATT service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class BleJobTest {
    private RecordingSdk sdk;

    @After
    public void tearDown() {
        if (sdk != null) {
            sdk.server.stop();
        }
    }

    /** The SDK from the factory with Bluetooth on, started and registered against the stand-in backend. */
    private TelmerexMobileSdkManager registeredSdk() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sdk = new RecordingSdk();
        sdk.register();
        return sdk.manager;
    }

    @Test
    public void readerFindsThePhoneReadsTheKeyExchangesLcMessagesAndActivationEnds() throws Exception {
        TelmerexMobileSdkManager manager = registeredSdk();
        TelmerexNeonFile key = sdk.deployedKey();

        assertTrue(manager.isRfInterfaceSupported(RfInterface.BLE_PERIPHERAL));
        manager.setBleOutputPower(BleOutputPower.LOW);
        manager.activateRfInterface(RfInterface.BLE_PERIPHERAL);
        manager.activateFile(key);
        manager.setDefault(key, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
        manager.setDefault(key, TelmerexNeonFileDefaultMode.MOBILE_APP_DEFAULT, true);
        assertEquals("activated:" + WALLET + ":BLE_PERIPHERAL", sdk.next("activated"));
        BleReader ble = new BleReader("00:11:22:33:44:55");
        assertTrue(RecordingSdk.until(() -> ble.findService() != null));
        assertEquals(AdvertiseSettings.ADVERTISE_TX_POWER_LOW, BleReaderRadio.Advertiser.getSettings().getTxPowerLevel());

        ble.connect();
        DoorReader reader = new DoorReader(ble);
        reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
        assertEquals("connect:" + WALLET + ":LC_MOBILE_APP_ID:BLE_PERIPHERAL", sdk.next("connect"));
        assertTrue(sdk.next("session").startsWith("session:BLE_PERIPHERAL:"));
        assertTrue(manager.isRfInterfaceActive(RfInterface.BLE_PERIPHERAL));

        manager.sendLcMessage(new byte[]{0x00, 0x01, 0x01}, LcMessageMode.PLAIN, RfInterface.BLE_PERIPHERAL);
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01}, reader.exchangeLcMessage(new byte[]{0x00, 0x01, 0x01, 0x4F, 0x4B}));
        assertEquals("message:[0, 1, 1, 79, 75]:PLAIN:BLE_PERIPHERAL", sdk.next("message"));

        StubState.FileEntry deployed = sdk.server.state.instances().get(0).deployedKey();
        // a lock may select the app's default key by a blank name, its project's by a blank file id
        reader.selectFile(new byte[16]);
        reader.selectFile(new ShtFilename(deployed.projectId, new byte[12]).toBytes());
        assertArrayEquals(Arrays.copyOf(deployed.keyFile.data, 16),
                reader.readFile(new ShtFilename(deployed.projectId, deployed.fileId).toBytes(), deployed.keyFile.keyRO, 16));
        assertEquals("read:Room 101:BLE_PERIPHERAL", sdk.next("read"));
        // the reader asks for a password and polls for the app's answer
        assertArrayEquals(new byte[0], reader.secureCommand(new byte[]{0x12, 0x34}));
        assertEquals("password:[18, 52]:BLE_PERIPHERAL", sdk.next("password"));
        manager.sendPassword(new byte[]{0x07}, RfInterface.BLE_PERIPHERAL);
        assertArrayEquals(new byte[]{0x07}, reader.secureCommand(new byte[0]));

        manager.deactivateRfInterface(RfInterface.BLE_PERIPHERAL);
        assertEquals("deactivated:" + WALLET + ":BLE_PERIPHERAL", sdk.next("deactivated"));
        assertNull(ble.findService());
        assertNull(ble.advertisedServices());
        ble.disconnect();
        assertTrue(sdk.next("disconnect").startsWith("disconnect:BLE_PERIPHERAL:"));
    }

    @Test
    public void aReaderFoundInTheCentralRoleThatDoesNotAnswerTheConnectFailsWithATimeout() throws Exception {
        TelmerexMobileSdkManager manager = registeredSdk();
        manager.setBleRssiConnectionThreshold(-60);
        manager.activateRfInterface(RfInterface.BLE_CENTRAL);
        assertEquals("activated:" + WALLET + ":BLE_CENTRAL", sdk.next("activated"));
        BleReaderRadio.GattServer.settle();

        // the reader advertises FD17 with its manufacturer 2651 (0x0A5B) payload: connectable; heard
        // below the RSSI threshold it is not reported
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        byte[] record = {0x03, 0x03, 0x17, (byte) 0xFD, 0x0A, (byte) 0xFF, 0x5B, 0x0A, 0x00, 0x00, 0x01, 0x00, 0x01, 0x01, 0x07};
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record), -70, 1L));
        scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 1L));
        assertEquals("found:CONNECTABLE:-50", sdk.next("found"));

        ((SdkManagerImpl) manager).connectToReader(sdk.found, 500);
        assertEquals("failed:CONNECTION_FAILED_TIMEOUT:BLE_CENTRAL", sdk.next("failed"));
    }
}
