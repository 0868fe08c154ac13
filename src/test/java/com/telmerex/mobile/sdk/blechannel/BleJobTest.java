package com.telmerex.mobile.sdk.blechannel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.listener.ReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.ReaderFoundReport;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.mobile.sdk.model.ShtFilename;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import stub.reader.BleReader;
import stub.reader.BleReaderRadio;
import stub.reader.DoorReader;
import stub.server.StubServer;
import stub.server.StubState;

/**
 * A door reader reads the guest's key over Bluetooth LE: the SDK from the factory, a key deployed
 * by the stand-in backend and activated, the stand-in reader finding the phone's GATT service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class BleJobTest {
    private static final long WALLET = 4711;

    private final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    private StubServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** Waits for the first event of the given kind, letting the SDK's loopers run meanwhile. */
    private String next(String kind) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            idle();
            for (String event : events) {
                if (event.startsWith(kind)) {
                    events.remove(event);
                    return event;
                }
            }
            Thread.sleep(20);
        }
        fail("no " + kind + " event in " + events);
        return null;
    }

    private void requestKey() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.hotelUrl() + "api/v1/requestkey").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"ReservationNumber\":\"R1\",\"LastName\":\"Doe\",\"RoomNumber\":\"101\",\"AppDeviceUniqueId\":\"device1\"}".getBytes());
        }
        assertEquals(200, c.getResponseCode());
    }

    private TelmerexNeonFile deployedKey(TelmerexMobileSdkManager manager) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            List<TelmerexNeonFile> files = manager.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
            if (!files.isEmpty()) {
                return files.get(0);
            }
            Thread.sleep(20);
        }
        fail("no deployed file");
        return null;
    }

    /** The phone's GATT service, once the SDK has added it and advertises. */
    private UUID service(BleReader ble) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle();
            UUID found = ble.findService();
            if (found != null) {
                return found;
            }
            Thread.sleep(20);
        }
        return null;
    }

    @Test
    public void readerFindsThePhoneReadsTheKeyExchangesLcMessagesAndActivationEnds() throws Exception {
        Field instance = SdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start();
        server.trustInJvm();
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        server.state.addWallet(WALLET);
        server.state.addReservation("R1", "Doe", "101", 77);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TelmerexMobileSdkManager manager = TelmerexMobileSdkManagerFactory.getInstance(RuntimeEnvironment.getApplication());
        manager.registerForRegistrationEvents(new TelmerexMobileSdkRegistrationEventListener() {
            @Override public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus s) { events.add("start:" + s.getError()); }
            @Override public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus s) { events.add("finished:" + s.getError()); }
            @Override public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus s) { }
        });
        manager.registerForReaderEvents(new TelmerexReaderEventListenerV2() {
            @Override public void readerLcMessageEvent(byte[] msg, LcMessageMode mode, RfInterface rf) { events.add("message:" + Arrays.toString(msg) + ":" + mode + ":" + rf); }
            @Override public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { }
            @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, RfInterface rf) { events.add("connect:" + id + ":" + mode + ":" + rf); }
            @Override public void readerAddedLcMessageEvent(int size, RfInterface rf) { }
        });
        manager.registerForFileEvents(new TelmerexNeonFileEventListenerV2() {
            @Override public void backendFileChangedEvent(TelmerexNeonFile f) { }
            @Override public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus s) { }
            @Override public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus s) { }
            @Override public void readerReadFileEvent(TelmerexNeonFile f, RfInterface rf) { events.add("read:" + f.getDisplayName() + ":" + rf); }
            @Override public void readerWriteFileEvent(TelmerexNeonFile f, RfInterface rf) { }
            @Override public void readerReadSubFileEvent(TelmerexNeonSubFile sub, TelmerexNeonFile f, RfInterface rf) { }
            @Override public void readerWriteSubFileEvent(TelmerexNeonSubFile sub, TelmerexNeonFile f, RfInterface rf) { }
        });
        manager.registerForPasswordEvents(new TelmerexMobileSdkPasswordEventListener() {
            @Override public void readerPasswordRequestEvent(byte[] data, RfInterface rf) { events.add("password:" + Arrays.toString(data) + ":" + rf); }
        });
        manager.registerForSdkEvents(new TelmerexMobileSdkEventListener() {
            @Override public void sdkActivatedEvent(long id, TelmerexMobileSdkFileAddressingMode mode, RfInterface rf) { events.add("activated:" + id + ":" + rf); }
            @Override public void sdkDeactivatedEvent(long id, TelmerexMobileSdkFileAddressingMode mode, RfInterface rf) { events.add("deactivated:" + id + ":" + rf); }
            @Override public void sdkRfInterfaceChangeEvent(RfInterface rf, RfInterfaceState state) { }
        });
        ((SdkManagerImpl) manager).registerForReaderEvents(new ReaderEventListener() {
            @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, UUID session, RfInterface rf) { events.add("session:" + rf); }
            @Override public void readerConnectFailedEvent(TelmerexMobileSdkStatus status, UUID session, RfInterface rf) { events.add("failed:" + rf); }
            @Override public void readerDisconnectEvent(UUID session, RfInterface rf) { events.add("disconnect:" + rf); }
            @Override public void readerReceivedReaderFoundReportEvent(ReaderFoundReport report) { }
        });

        manager.start(WALLET, "tech", "secret", server.restUrl() + "public/");
        manager.disableCertificatePinning();
        manager.initiateRegistration("custom#" + WALLET + "-device1", Collections.<RfInterface>emptyList(), LcConfirmationMethod.EMAIL);
        assertEquals("start:OK", next("start"));
        manager.register(server.state.instances().get(0).expectedToken);
        assertEquals("finished:OK", next("finished"));
        requestKey();
        manager.synchronizeWithBackend();
        TelmerexNeonFile key = deployedKey(manager);

        assertTrue(manager.isRfInterfaceSupported(RfInterface.BLE_PERIPHERAL));
        manager.activateRfInterface(RfInterface.BLE_PERIPHERAL);
        manager.activateFile(key);
        manager.setDefault(key, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
        assertEquals("activated:" + WALLET + ":BLE_PERIPHERAL", next("activated"));
        BleReader ble = new BleReader("00:11:22:33:44:55");
        assertNotNull(service(ble));
        assertTrue(manager.isRfInterfaceActive(RfInterface.BLE_PERIPHERAL));

        ble.connect();
        DoorReader reader = new DoorReader(ble);
        reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
        assertEquals("connect:" + WALLET + ":LC_MOBILE_APP_ID:BLE_PERIPHERAL", next("connect"));
        assertEquals("session:BLE_PERIPHERAL", next("session"));

        manager.sendLcMessage(new byte[]{0x00, 0x01, 0x01}, LcMessageMode.PLAIN, RfInterface.BLE_PERIPHERAL);
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01}, reader.exchangeLcMessage(new byte[]{0x00, 0x01, 0x01, 0x4F, 0x4B}));
        assertEquals("message:[0, 1, 1, 79, 75]:PLAIN:BLE_PERIPHERAL", next("message"));

        StubState.FileEntry deployed = null;
        for (StubState.FileEntry f : server.state.instances().get(0).files) {
            deployed = f.keyFile != null ? f : deployed;
        }
        StubState.KeyFile content = deployed.keyFile;
        reader.selectFile(new ShtFilename(deployed.projectId, deployed.fileId).toBytes());
        reader.authenticate(0, content.keyRO);
        assertArrayEquals(Arrays.copyOf(content.data, 16), reader.read(0, 16));
        assertEquals("read:Room 101:BLE_PERIPHERAL", next("read"));
        // the reader asks for a password and polls for the app's answer
        assertArrayEquals(new byte[0], reader.secureCommand(new byte[]{0x12, 0x34}));
        assertEquals("password:[18, 52]:BLE_PERIPHERAL", next("password"));
        manager.sendPassword(new byte[]{0x07}, RfInterface.BLE_PERIPHERAL);
        assertArrayEquals(new byte[]{0x07}, reader.secureCommand(new byte[0]));

        manager.deactivateRfInterface(RfInterface.BLE_PERIPHERAL);
        assertEquals("deactivated:" + WALLET + ":BLE_PERIPHERAL", next("deactivated"));
        assertNull(ble.findService());
        assertNull(ble.advertisedServices());
        ble.disconnect();
        assertEquals("disconnect:BLE_PERIPHERAL", next("disconnect"));
    }
}
