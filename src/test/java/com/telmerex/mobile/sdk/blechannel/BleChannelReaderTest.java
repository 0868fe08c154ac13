package com.telmerex.mobile.sdk.blechannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.secureelement.RecordingCommandListener;
import com.telmerex.mobile.sdk.storage.CardStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.reader.BleReader;
import stub.reader.BleReaderRadio;
import stub.reader.DoorReader;

/**
 * A door reader over BLE against the SDK's reader side as CardStorage assembles it (ReaderBridge,
 * BleChannel, BleManager, GATT server, CommandHandler), down to the CommandListener that the SDK
 * core implements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class BleChannelReaderTest {
    private static final long FILE = 0x0000ABCDL;

    private final List<String> events = new ArrayList<>();

    @Test
    public void readerConnectsExchangesLcMessagesAndLeaves() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CardStorage storage = new CardStorage(RuntimeEnvironment.getApplication(), new RecordingCommandListener(events));
        storage.reset();
        storage.release();
        shadowOf(Looper.getMainLooper()).idle();
        storage.writeData(new byte[]{0x41, 0x00, 0x07});
        storage.writeResponse(new byte[]{0x05, 0x01});
        assertTrue(storage.openChannel(FILE, AddressingMode2.MobileAppIdMode, PluginInterfaceSource.BLE_PERIPHERAL));
        BleReaderRadio.GattServer.settle();
        assertTrue(events.toString(), events.contains("state BLE_PERIPHERAL InterfaceStateEnabled"));

        BleReader ble = new BleReader("00:11:22:33:44:55");
        assertEquals(UUID.fromString("0000ABCD-0001-1010-8000-E83935499F35"), ble.findService());
        ble.connect();
        DoorReader reader = new DoorReader(ble);
        reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
        assertArrayEquals(new byte[]{0x05, 0x01}, reader.getPhoneVersion());
        String connect = events.stream().filter(e -> e.startsWith("command ")).findFirst().orElse("none");
        assertTrue(events.toString(), connect.endsWith(" abcd MobileAppIdMode 3 BLE_PERIPHERAL"));

        storage.sendFrame(new byte[]{0x0A, 0x0B}, MessageMode.PLAIN, PluginInterfaceSource.BLE_PERIPHERAL);
        assertArrayEquals(new byte[]{0x0A, 0x0B}, reader.exchangeLcMessage(new byte[]{0x01, 0x02, 0x03}));
        assertTrue(events.toString(), events.contains("dataIn [1, 2, 3] PLAIN BLE_PERIPHERAL"));

        assertTrue(storage.closeChannel(FILE, AddressingMode2.MobileAppIdMode, PluginInterfaceSource.BLE_PERIPHERAL));
        assertNull(ble.findService());
        ble.disconnect();
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.startsWith("ack ") && e.endsWith(" BLE_PERIPHERAL")));
    }
}
