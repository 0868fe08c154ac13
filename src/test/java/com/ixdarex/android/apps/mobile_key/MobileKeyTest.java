package com.ixdarex.android.apps.mobile_key;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdarex.android.apps.utils.Settings;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.reader.BleReader;
import stub.reader.BleReaderRadio;
import stub.reader.DoorReader;
import stub.server.StubServer;
import stub.server.StubState;

/**
 * The mobile-key module as the hotel app drives it, against the stand-in servers (stubs/): the
 * module's own checks and its hotel key request; the door is the stand-in reader over BLE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class MobileKeyTest implements MobileKeyInterface {
    private static final long WALLET = 4711;
    private static StubServer server;

    private final List<String> callbacks = new ArrayList<>();
    private MobileKey mobileKey;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        server.trustInJvm();
        server.state.preauthUser = "preauth";
        server.state.preauthPassword = "preauth-secret";
        server.state.backendUser = "tech";
        server.state.backendPassword = "tech-secret";
        server.state.addWallet(WALLET);
        server.state.addReservation("R-1001", "Guest", "101", 26);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        // each test is a new process: the SDK and its databases are process-wide singletons
        RecordingSdk.newProcess();
        Settings.kaba_Telmerex_Rest_Web_Service_URL = server.restUrl();
        mobileKey = new MobileKey(this);
        // the module keeps its guest details in static fields: start each test as a new guest
        mobileKey.revokeKeys();
    }

    static JsonObject settings(String kaba) {
        return JsonParser.parseString("{\"config\":{\"integrations\":{\"mobileKey\":{\"Kaba\":{" + kaba + "}}}}}")
                .getAsJsonObject();
    }

    static String kaba(String hotelUrl) {
        return "\"endPointSetupURL\":\"" + hotelUrl + "\","
                + "\"kaba_Telmerex_Wallet_Tech_User_Name\":\"tech\",\"kaba_Telmerex_Wallet_Tech_Password\":\"tech-secret\","
                + "\"kaba_Telmerex_Preauth_User_Name\":\"preauth\",\"kaba_Telmerex_Preauth_User_Password\":\"preauth-secret\","
                + "\"kaba_Telmerex_WalletId\":" + WALLET;
    }

    /**
     * Runs the main looper, its clock too (the SDK posts delayed work), until n callbacks came;
     * retrofit answers on its own threads. At most 20 s.
     */
    private void await(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (count() < n && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private synchronized int count() {
        return callbacks.size();
    }

    /**
     * accessLock, then the stand-in door reader finds the phone, reads the key, takes the module's
     * access request and gives its answer; returns the module's lock callback.
     */
    private String openDoor(byte[] lockAnswer) throws Exception {
        int n = count();
        mobileKey.accessLock();
        BleReader ble = new BleReader("00:11:22:33:44:55");
        assertTrue(RecordingSdk.until(() -> ble.findService() != null));
        assertEquals("onLockAccessStarted", callbacks.get(n));
        ble.connect();
        DoorReader reader = new DoorReader(ble);
        reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
        StubState.FileEntry key = server.state.instances().get(0).deployedKey();
        reader.readFile(new ShtFilename(key.projectId, key.fileId).toBytes(), key.keyFile.keyRO, 16);
        // the module answers the read with its access request, as an LC message the reader polls
        byte[][] request = {new byte[0]};
        assertTrue(RecordingSdk.until(() -> (request[0] = reader.exchangeSecureLcMessage(new byte[0])).length > 0));
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01}, request[0]);
        reader.exchangeSecureLcMessage(lockAnswer);
        await(n + 2);
        ble.disconnect();
        return callbacks.get(n + 1);
    }

    @Test
    public void guestInitializesRegistersGetsTheRoomKeyOpensTheDoorAndRevokes() throws Exception {
        // one test for the chain: the module keeps one SDK (a process-wide singleton started once)
        long wallet = 4712;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        mobileKey.initialize(settings(kaba(server.hotelUrl()).replace(":" + WALLET, ":" + wallet)));
        assertEquals(Arrays.asList("onDeviceInitializationStarted", "onDeviceInitializationCompleted"), callbacks);
        TelmerexMobileSdkManagerFactory.getInstance(getApplicationContext()).disableCertificatePinning();

        // the pre-registration server does not know the wallet yet: its answer has no token
        mobileKey.register("device-1", "R-1001", "Guest", "101");
        await(4);
        assertEquals("onRegistrationFailed Failed to retrieve registration token", callbacks.get(3));

        server.state.addWallet(wallet);
        mobileKey.register("device-1", "R-1001", "Guest", "101");
        await(6);
        assertEquals(Arrays.asList("onRegistrationStarted", "onRegistrationCompleted"), callbacks.subList(4, 6));
        assertEquals("custom#" + wallet + "-device-1", server.state.instances().get(0).publicRegistrationId);
        assertTrue(server.state.instances().get(0).registered);

        // the hotel server gives the registered guest's device its room key; the refresh lists it
        mobileKey.requestKeys(null);
        await(9);
        assertEquals(Arrays.asList("onKeyRequestStarted", "onKeysRefreshStarted", "onKeysRefreshCompleted [Room 101]"),
                callbacks.subList(6, 9));
        mobileKey.refreshKeys();
        await(11);
        assertEquals(Arrays.asList("onKeysRefreshStarted", "onKeysRefreshCompleted [Room 101]"), callbacks.subList(9, 11));
        assertTrue(mobileKey.isReady());

        // the door reader reads the key, the module asks for access, the lock's answer decides
        assertEquals("onLockAccessGranted", openDoor(new byte[]{0x00, 0x01, 0x01}));
        assertEquals("onLockAccessFailed Key expired", openDoor(new byte[]{0x00, 0x01, 0x02, 'K', 'e', 'y', ' ', 'e', 'x', 'p', 'i', 'r', 'e', 'd'}));

        // cancelLockAccess undoes accessLock: BLE goes off and a reader finds the key no more
        TelmerexMobileSdkManager manager = TelmerexMobileSdkManagerFactory.getInstance(getApplicationContext());
        mobileKey.accessLock();
        assertTrue(RecordingSdk.until(() -> new BleReader("00:11:22:33:44:66").findService() != null));
        mobileKey.cancelLockAccess();
        assertFalse(manager.isRfInterfaceActive(RfInterface.BLE));
        assertTrue(RecordingSdk.until(() -> new BleReader("00:11:22:33:44:66").findService() == null));

        // unRegister and onDestroy only detach the module: the SDK's synchronisations reach it no more
        TelmerexMobileSdkSynchronizeEventListener host = new TelmerexMobileSdkSynchronizeEventListener() {
            @Override public void backendSynchronizeStartEvent() { }
            @Override public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus status) { add("synchronized " + status.isSuccess()); }
        };
        manager.registerForSynchronizeEvents(host);
        int n = count();
        mobileKey.unRegister();
        manager.synchronizeWithBackend();
        await(n + 3);
        assertEquals(Arrays.asList("onUnRegistrationStarted", "onUnRegistrationCompleted", "synchronized true"), callbacks.subList(n, count()));
        mobileKey.refreshKeys();
        await(n + 6);
        assertTrue(callbacks.subList(n + 3, n + 6).contains("onKeysRefreshCompleted [Room 101]"));
        mobileKey.onDestroy();
        manager.synchronizeWithBackend();
        await(n + 7);
        assertEquals("synchronized true", callbacks.get(n + 6));
        assertEquals(n + 7, count());
        manager.unregisterForSynchronizeEvents(host);

        // revokeKeys unregisters the device from the backend and forgets the guest
        mobileKey.revokeKeys();
        assertTrue(RecordingSdk.until(() -> server.state.instances().isEmpty()));
        assertFalse(mobileKey.isReady());
    }

    @Test
    public void settingsMissingAFieldFailInitialization() {
        mobileKey.initialize(settings(kaba(server.hotelUrl()).replace("\"kaba_Telmerex_Wallet_Tech_Password\":\"tech-secret\",", "")));
        mobileKey.initialize(settings(kaba(server.hotelUrl()).replace(":" + WALLET, ":0")));
        assertEquals(Arrays.asList("onDeviceInitializationStarted", "onDeviceInitializationFailed Missing Configuration settings",
                "onDeviceInitializationStarted", "onDeviceInitializationFailed Missing Configuration settings"), callbacks);
    }

    @Test
    public void requestKeysWithoutGuestDetailsFails() {
        Settings.parseSettings(settings(kaba(server.hotelUrl())));
        mobileKey.requestKeys(null);
        assertEquals(Arrays.asList("onKeyRequestStarted", "onKeyRequestFailed Error, Guest details error"), callbacks);
    }

    @Test
    public void refreshKeysWithoutAStartedSdkFails() {
        // the hotel server's success answer calls refreshKeys; without initialize there is no SDK
        mobileKey.refreshKeys();
        assertEquals(Arrays.asList("onKeysRefreshStarted", "onKeysRefreshFailed No keys available"), callbacks);
    }

    @Test
    public void hotelServerRefusesAGuestWhoseDeviceIsNotRegistered() throws Exception {
        Settings.parseSettings(settings(kaba(server.hotelUrl())));
        // without a started SDK register only keeps the guest details (module and Prefs)
        mobileKey.register("device-x", "R-1001", "Guest", "101");
        mobileKey.requestKeys(null);
        await(2);
        assertEquals(Arrays.asList("onKeyRequestStarted", "onKeyRequestFailed Request keys error"), callbacks);
    }

    private synchronized void add(String callback) {
        callbacks.add(callback);
    }

    @Override public Context getApplicationContext() { return RuntimeEnvironment.getApplication(); }
    @Override public void onDeviceInitializationStarted() { add("onDeviceInitializationStarted"); }
    @Override public void onDeviceInitializationCompleted(Object result) { add("onDeviceInitializationCompleted"); }
    @Override public void onDeviceInitializationFailed(String error) { add("onDeviceInitializationFailed " + error); }
    @Override public void onRegistrationStarted() { add("onRegistrationStarted"); }
    @Override public void onRegistrationCompleted(Object result) { add("onRegistrationCompleted"); }
    @Override public void onRegistrationFailed(String error) { add("onRegistrationFailed " + error); }
    @Override public void onUnRegistrationStarted() { add("onUnRegistrationStarted"); }
    @Override public void onUnRegistrationCompleted(Object result) { add("onUnRegistrationCompleted"); }
    @Override public void onKeyRequestStarted() { add("onKeyRequestStarted"); }
    @Override public void onKeyRequestCompleted(ArrayList<MobileWalletKey> keys) { add("onKeyRequestCompleted " + names(keys)); }

    private static List<String> names(ArrayList<MobileWalletKey> keys) {
        List<String> names = new ArrayList<>();
        for (MobileWalletKey key : keys) {
            names.add(key.name);
        }
        return names;
    }
    @Override public void onKeyRequestFailed(String error) { add("onKeyRequestFailed " + error); }
    @Override public void onKeysRefreshStarted() { add("onKeysRefreshStarted"); }
    @Override public void onKeysRefreshCompleted(ArrayList<MobileWalletKey> keys) { add("onKeysRefreshCompleted " + names(keys)); }
    @Override public void onKeysRefreshFailed(String error) { add("onKeysRefreshFailed " + error); }
    @Override public void onLockAccessStarted() { add("onLockAccessStarted"); }
    @Override public void onLockAccessGranted() { add("onLockAccessGranted"); }
    @Override public void onLockAccessFailed(String error) { add("onLockAccessFailed " + error); }
}
