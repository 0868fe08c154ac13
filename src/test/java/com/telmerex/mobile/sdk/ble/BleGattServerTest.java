package com.telmerex.mobile.sdk.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleTypes.BleAccess;
import com.telmerex.mobile.sdk.ble.BleTypes.BleAdapterState;
import com.telmerex.mobile.sdk.ble.BleTypes.BleConnectionState;
import com.telmerex.mobile.sdk.ble.BleTypes.BleServiceState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.reader.BleReaderRadio;

/**
 * A door reader against the older GATT server: it writes a frame in prepared parts, the server's
 * user answers on the read characteristic, and the reader reads the answer in MTU-sized chunks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleGattServerTest.Radio.class})
public class BleGattServerTest {
    private static final UUID SERVICE = UUID.fromString("0000ABCD-0001-1010-8000-E83935499F35");
    private static final UUID WRITE = UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF");
    private static final UUID READ = UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52");

    /** The stand-in Bluetooth stack, keeping the server it last served. */
    @Implements(BluetoothGattServer.class)
    public static class Radio extends BleReaderRadio.GattServer {
        static Radio last;

        @Implementation
        @Override
        protected boolean addService(BluetoothGattService service) {
            last = this;
            return super.addService(service);
        }
    }

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
    private final List<byte[]> written = new ArrayList<>();
    private BleGattServer server;
    private BleService service;
    private BluetoothGattService gattService;

    @Before
    public void enableService() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BleAdapterProvider adapter = new BleAdapterProvider() {
            @Override public android.bluetooth.le.BluetoothLeAdvertiser getAdvertiser() { return null; }
            @Override public android.bluetooth.le.BluetoothLeScanner getScanner() { return null; }
            @Override public void startLeScan(BluetoothAdapter.LeScanCallback callback) { }
            @Override public void stopLeScan(BluetoothAdapter.LeScanCallback callback) { }
            @Override public BleAdapterState getAdapterState() { return BleAdapterState.BleAdapterStateOn; }
        };
        server = new BleGattServer(context, context.getSystemService(BluetoothManager.class), adapter, new BleDeviceTracker(), new GattServerListener() {
            @Override public void onServiceAdded(BleService s) { events.add("added " + s.getUuid()); }
            @Override public void onServiceEnabled(BleService s) { events.add("enabled " + s.getUuid()); }
            @Override public void onServiceRemoved(BleService s) { events.add("removed " + s.getUuid()); }
            @Override public boolean onCharacteristicRead(BleService s, BleCharacteristic c, UUID deviceId, int offset) { events.add("read " + offset); return true; }
            @Override public void onCharacteristicReadComplete(BleService s, BleCharacteristic c, UUID deviceId, int offset) { events.add("read complete"); }
            @Override public void onConnectionStateChanged(BleConnectionState state) { events.add(state.toString()); }

            @Override
            public void onCharacteristicWrite(BleService s, BleCharacteristic c, UUID deviceId, int offset) {
                // the user takes the reader's frame and answers it on the read characteristic
                written.add(c.getReadData());
                try {
                    server.writeCharacteristic(s.getUuid(), READ, answer(), 0);
                } catch (BleException2 e) {
                    events.add("answer failed");
                }
            }
        });
        ArrayList<BleCharacteristic> characteristics = new ArrayList<>();
        characteristics.add(new BleCharacteristic(250, WRITE, SERVICE, BleAccess.BleAccessWriteOnly));
        characteristics.add(new BleCharacteristic(250, READ, SERVICE, BleAccess.BleAccessReadOnly));
        service = new BleService(SERVICE, characteristics);

        server.open();
        server.addService(service);
        assertTrue(server.enableService(SERVICE));
        assertEquals("added " + SERVICE, events.poll(5, TimeUnit.SECONDS));
        server.finishEnablingServices();
        assertEquals("enabled " + SERVICE, events.poll(5, TimeUnit.SECONDS));
        assertEquals(BleServiceState.ServiceStateEnabled, service.getState());
        gattService = service.getGattService();
    }

    private static byte[] answer() {
        byte[] answer = new byte[30];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = (byte) (0x80 + i);
        }
        return answer;
    }

    @Test
    public void readerWritesAFrameInPartsAndReadsTheAnswerInChunks() throws Exception {
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        Radio.last.notifyConnection(reader);
        assertEquals(BleConnectionState.BleConnectionStateConnected.toString(), events.poll(5, TimeUnit.SECONDS));

        byte[] frame = new byte[30];
        Arrays.fill(frame, (byte) 0x5A);
        BluetoothGattCharacteristic write = gattService.getCharacteristic(WRITE);
        server.onCharacteristicWriteRequest(reader, 1, write, true, true, 0, Arrays.copyOfRange(frame, 0, 18));
        server.onCharacteristicWriteRequest(reader, 2, write, true, true, 18, Arrays.copyOfRange(frame, 18, 30));
        assertTrue("prepared parts are not reported before the execute", written.isEmpty());
        server.onExecuteWrite(reader, 3, true);
        assertEquals(1, written.size());
        assertArrayEquals(frame, written.get(0));

        // each read answers from its offset; the stack sends MTU - 1 = 22 bytes of it
        BluetoothGattCharacteristic read = gattService.getCharacteristic(READ);
        server.onCharacteristicReadRequest(reader, 4, 0, read);
        assertEquals("read 0", events.poll());
        assertNull("the answer is longer than one chunk", events.poll());
        server.onCharacteristicReadRequest(reader, 5, 22, read);
        assertEquals("read complete", events.poll());
        List<byte[]> responses = Radio.last.getResponses();
        assertArrayEquals(answer(), responses.get(responses.size() - 2));
        assertArrayEquals(Arrays.copyOfRange(answer(), 22, 30), responses.get(responses.size() - 1));
        assertFalse(Radio.last.isConnectionCancelled(reader));
    }

    @Test
    public void aSecondDeviceIsRefusedAndDisconnected() throws Exception {
        BluetoothDevice reader = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        BluetoothGattCharacteristic write = gattService.getCharacteristic(WRITE);
        server.onCharacteristicWriteRequest(reader, 1, write, false, true, 0, new byte[]{0x01});
        assertEquals(1, written.size());

        server.onCharacteristicWriteRequest(other, 2, write, false, true, 0, new byte[]{0x02});
        assertEquals(1, written.size());
        assertEquals(0, Radio.last.getResponses().get(Radio.last.getResponses().size() - 1).length);
        assertTrue(Radio.last.isConnectionCancelled(other));
        assertFalse(Radio.last.isConnectionCancelled(reader));
    }
}
