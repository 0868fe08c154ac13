/*
 * Runs the mobile-key module end to end under Robolectric against a local stub backend, with the
 * test object itself serving as the module's callback sink. Each step calls one module operation,
 * then blocks in waitFor until the matching callback has been recorded. print records that
 * callback in `last`, and the wait condition reads it. Before the module starts, the stub server
 * gets the same credentials, wallet and reservation that the settings JSON and register later pass
 * in.
 */
package stub.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixdarex.android.apps.mobile_key.MobileKey;
import com.ixdarex.android.apps.mobile_key.MobileKeyInterface;
import com.ixdarex.android.apps.mobile_key.MobileWalletKey;
import com.ixdarex.android.apps.utils.Settings;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.model.ShtFilename;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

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
 * The example start: the hotel app's part and no more. It implements the module's callbacks,
 * starts the stand-in server, switches the SDK's certificate pinning off and runs a guest through
 * initialize, register, requestKeys, refreshKeys, accessLock (the stand-in door reader answering
 * over BLE) and revokeKeys, printing each callback. It asserts nothing; the test command does not
 * run it (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BleReaderRadio.GattServer.class, BleReaderRadio.Advertiser.class})
public class HotelExample implements MobileKeyInterface {
    // Wallet id used both for the server's addWallet and inside the settings JSON, so the module
    // asks for the wallet the server knows.
    private static final long WALLET = 4711;
    // Text of the most recent callback, including any error suffix. print overwrites it and
    // waitFor(String) tests its prefix.
    private String last = "";

    @Test
    public void run() throws Exception {
        StubServer server = StubServer.start();
        server.trustInJvm();
        // These four credentials must equal the tech and preauth names and passwords written into
        // settings().
        server.state.preauthUser = "preauth";
        server.state.preauthPassword = "preauth-secret";
        server.state.backendUser = "tech";
        server.state.backendPassword = "tech-secret";
        server.state.addWallet(WALLET);
        // Reservation number, last name and room here are the same values register passes at the
        // call below.
        server.state.addReservation("R-1001", "Guest", "101", 26);
        // The shadow adapter is switched on and enabled before the module is built or initialized.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setState(BluetoothAdapter.STATE_ON);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try {
            // Points the module's REST base URL at the stub, before MobileKey is constructed.
            Settings.kaba_Telmerex_Rest_Web_Service_URL = server.restUrl();
            MobileKey mobileKey = new MobileKey(this);
            mobileKey.initialize(settings(server.hotelUrl()));
            // The prefix matches Completed or Failed but not Started. waitFor returns after 20 s
            // whether or not the callback came, and nothing is asserted, so later steps still run.
            waitFor("onDeviceInitialization");
            // pinning can be switched only on a started SDK: the test host's certificate is its own
            TelmerexMobileSdkManagerFactory.getInstance(getApplicationContext()).disableCertificatePinning();
            mobileKey.register("device-1", "R-1001", "Guest", "101");
            waitFor("onRegistrationCompleted");
            mobileKey.requestKeys(null);
            waitFor("onKeysRefreshCompleted");
            mobileKey.refreshKeys();
            waitFor("onKeysRefreshCompleted");
            mobileKey.accessLock();
            // Here the prefix is the Started callback itself. The exclusion would need
            // "onLockAccessStartedStarted", so "onLockAccessStarted" matches.
            waitFor("onLockAccessStarted");
            // the door reader finds the phone, reads the key, gets the module's LC message and opens
            BleReader ble = new BleReader("00:11:22:33:44:55");
            // Polls until the simulated reader sees the phone's service. It is checked again below
            // because the wait can time out.
            waitFor(() -> ble.findService() != null);
            if (ble.findService() != null) {
                ble.connect();
                DoorReader reader = new DoorReader(ble);
                reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
                // The first registered instance's deployed key supplies the project id, file id
                // and read key the reader needs to read the key file.
                StubState.FileEntry key = server.state.instances().get(0).deployedKey();
                reader.readFile(new ShtFilename(key.projectId, key.fileId).toBytes(), key.keyFile.keyRO, 16);
                // One-element array so the lambda, which may only capture effectively final
                // locals, can hand the exchanged message back.
                byte[][] request = {new byte[0]};
                // Sends empty messages until the phone answers with a non-empty LC message, or 20
                // s pass.
                waitFor(() -> (request[0] = reader.exchangeSecureLcMessage(new byte[0])).length > 0);
                System.out.println("reader: LC message from the phone " + Arrays.toString(request[0]));
                // The answer {00, 01, 01} is format 00, access command 01, result 01, which
                // BLEDataHandler reads as access granted.
                reader.exchangeSecureLcMessage(new byte[] {0x00, 0x01, 0x01});
                ble.disconnect();
            } else {
                System.out.println("reader: the phone serves no key over BLE");
            }
            // Matches onLockAccessGranted or onLockAccessFailed; onLockAccessStarted is excluded
            // because it begins with the prefix plus "Started".
            waitFor("onLockAccess");
            mobileKey.revokeKeys();
            // Revocation is judged on the server side, by its list of registered instances
            // becoming empty.
            waitFor(() -> server.state.instances().isEmpty());
            System.out.println("revokeKeys: devices registered at the backend: " + server.state.instances().size());
        } finally {
            // The stub server is stopped even when a step throws.
            server.stop();
        }
    }

    // Builds config.integrations.mobileKey.Kaba with the hotel URL, both credential pairs and the
    // wallet id, matching what run() set on the server.
    private static JsonObject settings(String hotelUrl) {
        return JsonParser.parseString("{\"config\":{\"integrations\":{\"mobileKey\":{\"Kaba\":{"
                + "\"endPointSetupURL\":\"" + hotelUrl + "\","
                + "\"kaba_Telmerex_Wallet_Tech_User_Name\":\"tech\",\"kaba_Telmerex_Wallet_Tech_Password\":\"tech-secret\","
                + "\"kaba_Telmerex_Preauth_User_Name\":\"preauth\",\"kaba_Telmerex_Preauth_User_Password\":\"preauth-secret\","
                + "\"kaba_Telmerex_WalletId\":" + WALLET + "}}}}}").getAsJsonObject();
    }

    /** Runs the main looper (its clock too: the SDK posts delayed work) until a callback starting with the prefix came (at most 20 s). */
    private void waitFor(String prefix) throws InterruptedException {
        // Example: with prefix "onRegistration", "onRegistrationStarted" does not match, while
        // "onRegistrationFailed x" and "onRegistrationCompleted" do.
        waitFor(() -> last.startsWith(prefix) && !last.startsWith(prefix + "Started"));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // Deadline of 20000 ms from now. The loop condition is tested first, so an already-true
        // condition returns without running the looper.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The sleep gives other threads real time to make progress between looper steps.
            Thread.sleep(20);
        }
    }

    // Synchronized because the module may call back from threads other than the test thread.
    private synchronized void print(String callback) {
        last = callback;
        System.out.println("callback: " + callback);
    }

    @Override public Context getApplicationContext() { return RuntimeEnvironment.getApplication(); }
    // Failed callbacks append the error text after the name, so prefix matching in waitFor still
    // recognises them.
    @Override public void onDeviceInitializationStarted() { print("onDeviceInitializationStarted"); }
    @Override public void onDeviceInitializationCompleted(Object result) { print("onDeviceInitializationCompleted"); }
    @Override public void onDeviceInitializationFailed(String error) { print("onDeviceInitializationFailed " + error); }
    @Override public void onRegistrationStarted() { print("onRegistrationStarted"); }
    @Override public void onRegistrationCompleted(Object result) { print("onRegistrationCompleted"); }
    @Override public void onRegistrationFailed(String error) { print("onRegistrationFailed " + error); }
    @Override public void onUnRegistrationStarted() { print("onUnRegistrationStarted"); }
    @Override public void onUnRegistrationCompleted(Object result) { print("onUnRegistrationCompleted"); }
    @Override public void onKeyRequestStarted() { print("onKeyRequestStarted"); }
    @Override public void onKeyRequestCompleted(ArrayList<MobileWalletKey> keys) { print("onKeyRequestCompleted " + names(keys)); }
    @Override public void onKeyRequestFailed(String error) { print("onKeyRequestFailed " + error); }
    @Override public void onKeysRefreshStarted() { print("onKeysRefreshStarted"); }
    @Override public void onKeysRefreshCompleted(ArrayList<MobileWalletKey> keys) { print("onKeysRefreshCompleted " + names(keys)); }
    @Override public void onKeysRefreshFailed(String error) { print("onKeysRefreshFailed " + error); }
    @Override public void onLockAccessStarted() { print("onLockAccessStarted"); }
    @Override public void onLockAccessGranted() { print("onLockAccessGranted"); }
    @Override public void onLockAccessFailed(String error) { print("onLockAccessFailed " + error); }

    // A null list gives "". Otherwise, two keys "A"/"x" and "B"/"y" give "A (x) B (y)" after trim
    // drops the trailing space.
    private static String names(ArrayList<MobileWalletKey> keys) {
        StringBuilder s = new StringBuilder();
        for (MobileWalletKey key : keys == null ? new ArrayList<MobileWalletKey>() : keys) {
            s.append(key.name).append(" (").append(key.description).append(") ");
        }
        return s.toString().trim();
    }
}
