/*
 * Drives BleChannel under Robolectric with the GATT server and advertiser shadowed, switching the
 * Bluetooth adapter on before init. Listener stands in for the plugin: it logs each callback as a
 * short string and answers each reader frame with its answer field. In the peripheral role a
 * BleReader stub acts as the remote reader that finds the service, connects and exchanges frames.
 * In the central role the tests feed scan results and connect calls directly. Adapter changes
 * arrive as state-changed broadcasts, and idle lets the shadowed server settle before events are
 * checked.
 */
package com.telmerex.mobile.sdk.blechannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.ConnectionError;
import com.telmerex.mobile.sdk.plugin.InterfaceListener;
import com.telmerex.mobile.sdk.plugin.InterfaceType;
import com.telmerex.mobile.sdk.plugin.PluginException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stub.reader.BleReader;
import stub.reader.BleReaderRadio;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class BleChannelTest {
    // The service UUID a reader finds while project 26 is served. It differs from the UUID the
    // reader sees advertised.
    private static final UUID SERVICE = UUID.fromString("0000001A-0001-1000-8000-E83935499F35");

    /** Records what the BLE channel hands to the plugin, and answers each reader frame. */
    static class Listener implements InterfaceListener {
        /**
         * Holds strings such as "start BLE_Peripheral 26" or "found -50 []", checked with contains
         * or with the prefix filter in events(kind).
         */
        final List<String> events = new ArrayList<>();
        final List<byte[]> frames = new ArrayList<>();
        /**
         * transmit returns this for every frame; null means the plugin has no answer, which fails
         * the reader's write.
         */
        byte[] answer;

        @Override public void onInterfaceStatus(InterfaceType type, LibState status) { events.add(type.name() + " " + status.name()); }
        @Override public void startInterface(InterfaceType type, long projectId, AddressingMode2 mode) { events.add("start " + type.name() + " " + projectId); }
        @Override public void stopInterface(InterfaceType type, long projectId, AddressingMode2 mode) { events.add("stop " + type.name() + " " + projectId); }
        /**
         * The frame is recorded before answering, so frames shows what reached the plugin even
         * when answer is null.
         */
        @Override public byte[] transmit(InterfaceType type, long projectId, AddressingMode2 mode, byte[] data, UUID id) { frames.add(data); return answer; }
        /**
         * Logs only the length of data going back to the reader, for example "sent 30" for the
         * 30-byte answer.
         */
        @Override public void receive(InterfaceType type, long projectId, AddressingMode2 mode, byte[] data, UUID id) { events.add("sent " + data.length); }
        @Override public void onDataReceived(InterfaceType type, byte[] data, boolean isFragment, long timestampMillis, int rssi, int txPowerLevel, UUID id, BluetoothDevice device) { events.add("found " + rssi + " " + Arrays.toString(data)); }
        @Override public void onInterfaceConnected(UUID id, InterfaceType type) { events.add("connected"); }
        @Override public void onInterfaceDisconnected(UUID id, InterfaceType type) { events.add("disconnected"); }
        @Override public void onError(ConnectionError error, String description, UUID id, InterfaceType type) { events.add("error " + error); }
    }

    private final Listener listener = new Listener();
    private final BleChannel channel = new BleChannel();

    @Before
    public void setUp() throws Exception {
        RecordingSdk.newProcess();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is switched on before init, and init logs "BLE_Peripheral LibStateInitDone",
        // which the first test checks.
        channel.init(RuntimeEnvironment.getApplication(), listener, new byte[] {1, 2, 3, 4});
    }

    // Callbacks caused by addService, such as start and LibStateEnabled, show up only after this
    // settle.
    private static void idle() throws InterruptedException {
        BleReaderRadio.GattServer.settle();
    }

    @Test
    public void readerExchangesFramesWhileBlePeripheralIsActive() throws Exception {
        assertTrue(listener.events.contains("BLE_Peripheral LibStateInitDone"));
        assertTrue(channel.addService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode));
        idle();
        assertTrue(listener.events.contains("start BLE_Peripheral 26"));
        assertTrue(listener.events.contains("BLE_Peripheral LibStateEnabled"));
        assertTrue(channel.isInterfaceReady(InterfaceType.BLE_Peripheral));

        BleReader reader = new BleReader("00:11:22:33:44:55");
        // The advertised UUID differs from the service the reader then finds.
        assertEquals(UUID.fromString("00000000-0001-1000-8000-E83935499F35"), reader.advertisedServices().get(0).getUuid());
        assertEquals(SERVICE, reader.findService());
        reader.connect();
        assertTrue(listener.events.contains("connected"));

        // The bytes are 0 through 29, so the check below catches any loss or reordering of the
        // answer.
        byte[] answer = new byte[30];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) i;
        }
        listener.answer = answer;
        byte[] frame = {0x02, 0x04, 0x00};
        assertArrayEquals(answer, reader.transceive(frame));
        assertArrayEquals(frame, listener.frames.get(0));
        // Shows the whole answer went back to the reader through receive.
        assertTrue(listener.events.contains("sent 30"));

        // a frame the plugin cannot answer fails the write, which refuses the one read after it
        listener.answer = null;
        assertNull(reader.transceive(frame));
        listener.answer = new byte[] {0x02, 0x04, 0x00};
        assertArrayEquals(listener.answer, reader.transceive(frame));

        // Removing the service logs stop and LibStateDisabled, and the still-connected reader no
        // longer finds the service until it disconnects.
        assertTrue(channel.removeService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode));
        assertTrue(listener.events.contains("stop BLE_Peripheral 26"));
        assertTrue(listener.events.contains("BLE_Peripheral LibStateDisabled"));
        assertNull(reader.findService());
        reader.disconnect();
        assertTrue(listener.events.contains("disconnected"));
    }

    @Test
    public void centralActivationsTooFrequentAreAnOverload() throws Exception {
        // Four activate-then-deactivate cycles of the central role are accepted. The fifth
        // addService throws a PluginException with InterfaceOverload instead of returning a
        // result.
        for (int i = 0; i < 4; i++) {
            assertTrue(channel.addService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode));
            idle();
            assertTrue(channel.removeService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode));
        }
        try {
            channel.addService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode);
            fail();
        } catch (PluginException e) {
            assertEquals(ConnectionError.InterfaceOverload, e.getError());
        }
    }

    @Test
    public void adapterOffStopsServingAndOnServesAgain() throws Exception {
        channel.addService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode);
        idle();
        BleReader reader = new BleReader("00:11:22:33:44:55");

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        // Turning the adapter off takes down the served service: the channel logs
        // LibStateErrorNotActivated and the reader no longer finds the service.
        assertTrue(listener.events.contains("BLE_Peripheral LibStateErrorNotActivated"));
        assertNull(reader.findService());

        // Cleared so that the LibStateEnabled checked below can only come from switching the
        // adapter back on.
        listener.events.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertTrue(listener.events.contains("BLE_Peripheral LibStateEnabled"));
        assertEquals(SERVICE, reader.findService());
    }

    @Test
    public void aServiceActivatedWhileTheAdapterIsOffIsServedOnceItIsOn() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_OFF);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        // While the adapter is off, addService returns false and logs no start. The request is
        // still kept: once the adapter is on, exactly one start follows.
        assertFalse(channel.addService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode));
        idle();
        assertTrue(events("start").isEmpty());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        idle();
        assertEquals(Arrays.asList("start BLE_Peripheral 26"), events("start"));
        assertEquals(SERVICE, new BleReader("00:11:22:33:44:55").findService());
    }

    @Test
    public void framesThePhoneCannotTakeAreRefused() throws Exception {
        channel.addService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode);
        idle();
        BleReader reader = new BleReader("00:11:22:33:44:55");
        assertEquals(SERVICE, reader.findService());
        listener.answer = new byte[] {0x02, 0x04, 0x00};
        // A 40-byte frame whose first byte, 39, counts the bytes after it, with command byte 0x04
        // as in the 3-byte frame.
        byte[] frame = new byte[40];
        frame[0] = 39;
        frame[1] = 0x04;

        // a reader that has not connected has no session: nothing reaches the plugin
        assertNull(reader.transceive(frame));
        assertTrue(listener.frames.isEmpty());

        // a frame longer than one write request comes as a long write, taken when executed
        reader.connect();
        assertArrayEquals(listener.answer, reader.transceive(frame));
        assertArrayEquals(frame, listener.frames.get(0));
        // one past the phone's 256-byte buffer is refused; the reader's next frame is served
        assertNull(reader.transceive(new byte[257]));
        assertArrayEquals(listener.answer, reader.transceive(frame));

        // a service taken off while the reader stays connected takes no more frames
        channel.removeService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode);
        // Counts the frames taken so far, so the refused frame must add none.
        int taken = listener.frames.size();
        assertNull(reader.transceive(frame));
        assertEquals(taken, listener.frames.size());
    }

    @Test
    public void theWriteOfAReaderWithoutASessionIsAnsweredNotLeftWaiting() throws Exception {
        channel.addService(26, InterfaceType.BLE_Peripheral, AddressingMode2.ProjectIdMode);
        idle();
        BleReader reader = new BleReader("00:11:22:33:44:55");
        assertEquals(SERVICE, reader.findService());
        // Reads the shadow's static "current" field by reflection to reach the server instance and
        // its log of responses.
        java.lang.reflect.Field current = BleReaderRadio.GattServer.class.getDeclaredField("current");
        current.setAccessible(true);
        BleReaderRadio.GattServer server = (BleReaderRadio.GattServer) current.get(null);

        // a reader that has not connected gets a refusal (no data), not silence
        int before = server.getResponses().size();
        assertNull(reader.transceive(new byte[] {0x02, 0x04, 0x00}));
        // Exactly one response is logged for the write, and it carries null data.
        assertEquals(before + 1, server.getResponses().size());
        assertNull(server.getResponses().get(before));
    }

    @Test
    public void advertisementsTheCentralRoleCannotUseAreDroppedAndAFailedScanIsAnError() throws Exception {
        channel.addService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode);
        idle();
        // The callback the central role registered with the shadowed scanner; results are injected
        // through it.
        ScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        // FD17 without the manufacturer 2651 payload, then with a payload of 21 bytes
        byte[] bare = {0x03, 0x03, 0x17, (byte) 0xFD};
        // 29 bytes: the 4-byte bare record, then a structure of length 24 that covers the type
        // byte 0xFF, the two manufacturer id bytes and 21 payload bytes.
        byte[] tooLong = new byte[4 + 1 + 3 + 21];
        System.arraycopy(bare, 0, tooLong, 0, 4);
        tooLong[4] = 24;
        tooLong[5] = (byte) 0xFF;
        tooLong[6] = 0x5B;
        tooLong[7] = 0x0A;
        // the project's 128-bit service UUID 00000000-0001-1100-8000-E83935499F35: a reader without payload
        byte[] project = {0x11, 0x07, 0x35, (byte) 0x9F, 0x49, 0x35, 0x39, (byte) 0xE8, 0x00, (byte) 0x80, 0x00, 0x11, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00};
        for (byte[] record : Arrays.asList(bare, tooLong, project)) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, ScanRecord.parseFromBytes(record), -50, 1L));
        }
        // Of the three records, only the project record reaches the listener, with RSSI -50 and an
        // empty payload.
        assertEquals(Arrays.asList("found -50 []"), events("found"));

        // A failed scan is reported as LibStateErrorGeneral for the central role.
        scan.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(listener.events.contains("BLE_Central LibStateErrorGeneral"));
    }

    @Test
    public void aConnectToAReaderIsAbortedByAConnectToAnotherOne() throws Exception {
        channel.addService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode);
        idle();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertTrue(channel.connect(adapter.getRemoteDevice("00:11:22:33:44:66"), 5000));
        // A second connect to the same device is accepted without error. A connect to another
        // device ends the earlier one with the error whose text form is "Aborted by App".
        assertTrue(channel.connect(adapter.getRemoteDevice("00:11:22:33:44:66"), 5000));
        assertTrue(events("error").isEmpty());
        assertTrue(channel.connect(adapter.getRemoteDevice("00:11:22:33:44:77"), 5000));
        assertEquals(Arrays.asList("error Aborted by App"), events("error"));
    }

    @Test
    public void aReaderThatDropsTheLinkEndsItsConnectWithoutALaterTimeout() throws Exception {
        channel.addService(26, InterfaceType.BLE_Central, AddressingMode2.ProjectIdMode);
        idle();
        BleReader reader = new BleReader("00:11:22:33:44:66");
        reader.findService();
        // The connect uses a 500 ms timeout. The fake clock is then moved 1000 ms, past that
        // timeout, and no error may appear, because the disconnect has already ended the connect.
        assertTrue(channel.connect(reader.getDevice(), 500));
        reader.connect();
        reader.disconnect();
        assertTrue(listener.events.contains("disconnected"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(events("error").isEmpty());
    }

    // Returns the listener events that start with kind, in logging order; for example,
    // events("start") gives the start entries.
    private List<String> events(String kind) {
        List<String> found = new ArrayList<>();
        for (String event : listener.events) {
            if (event.startsWith(kind)) {
                found.add(event);
            }
        }
        return found;
    }
}
