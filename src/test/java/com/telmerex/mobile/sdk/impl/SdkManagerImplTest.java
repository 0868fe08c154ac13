/*
 * Exercises the public manager end to end under Robolectric with the NfcRouting shadow, against a
 * StubServer. setUp clears the singletons, seeds one key definition for the wallet, and registers
 * three listeners that write "name:status" strings into a blocking queue. The helpers chain into a
 * flow: start, then register, then synchronize; deployed runs that flow, requests the single
 * available file, and synchronises again so the file becomes deployed. next pumps every looper and
 * advances the main looper's clock between polls, so events posted by SDK handlers arrive; await
 * discards events until the expected one appears. tearDown stops the server and clears the
 * singletons so no state leaks into the next test.
 */
package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.exception.TelmerexMobileSdkException;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexNeonFileEventListenerV2;
import com.telmerex.mobile.sdk.api.types.BleRole;
import com.telmerex.mobile.sdk.api.types.LcConfirmationMethod;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkError;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkPushType;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileDefaultMode;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileParameter;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.reader.NfcReader;
import stub.reader.NfcRouting;
import stub.server.StubServer;
import stub.server.StubState;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's public API as the host app drives it: through the factory, against the stand-in
 * backend server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcRouting.class)
public class SdkManagerImplTest {
    /**
     * Must match the wallet the server definition is added for and the wallet passed to start.
     */
    private static final long WALLET = 4711;
    private static final long PROJECT = 77;

    private StubServer server;
    private TelmerexMobileSdkManager manager;
    /** Every event the listeners receive, as "name:OK" or "name:ERROR_NAME". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Records only each callback's error value, so assertions compare strings such as "start:OK".
     */
    private final TelmerexMobileSdkRegistrationEventListener registration = new TelmerexMobileSdkRegistrationEventListener() {
        @Override public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus s) { events.add("start:" + s.getError()); }
        @Override public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus s) { events.add("finished:" + s.getError()); }
        @Override public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus s) { events.add("unregister:" + s.getError()); }
    };
    private final TelmerexMobileSdkSynchronizeEventListener synchronize = new TelmerexMobileSdkSynchronizeEventListener() {
        @Override public void backendSynchronizeStartEvent() { events.add("syncStart"); }
        @Override public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus s) { events.add("syncDone:" + s.getError()); }
    };
    /**
     * Backend file changes are recorded by file state only; reader callbacks are recorded by RF
     * interface only.
     */
    private final TelmerexNeonFileEventListenerV2 files = new TelmerexNeonFileEventListenerV2() {
        @Override public void backendFileChangedEvent(TelmerexNeonFile f) { events.add("changed:" + f.getFileState()); }
        @Override public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus s) { events.add("added:" + s.getError()); }
        @Override public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus s) { events.add("removed:" + s.getError()); }
        @Override public void readerReadFileEvent(TelmerexNeonFile f, RfInterface rf) { events.add("read:" + rf); }
        @Override public void readerWriteFileEvent(TelmerexNeonFile f, RfInterface rf) { events.add("write:" + rf); }
        @Override public void readerReadSubFileEvent(TelmerexNeonSubFile s, TelmerexNeonFile f, RfInterface rf) { events.add("readSub:" + rf); }
        @Override public void readerWriteSubFileEvent(TelmerexNeonSubFile s, TelmerexNeonFile f, RfInterface rf) { events.add("writeSub:" + rf); }
    };

    @Before
    public void setUp() throws Exception {
        RecordingSdk.newProcess();
        server = StubServer.start();
        server.trustInJvm();
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        // One definition for the wallet; after the first synchronisation it shows up as exactly
        // one AVAILABLE file.
        server.state.addDefinition(WALLET, PROJECT, "KEY", "Room key");
        Context context = RuntimeEnvironment.getApplication();
        manager = TelmerexMobileSdkManagerFactory.getInstance(context);
        manager.registerForRegistrationEvents(registration);
        manager.registerForSynchronizeEvents(synchronize);
        manager.registerForFileEvents(files);
    }


    @After
    public void tearDown() throws Exception {
        server.stop();
        RecordingSdk.newProcess();
    }

    /** Waits for the next event, letting the SDK's loopers run meanwhile. */
    private String next() throws InterruptedException {
        return next(true);
    }

    /**
     * With required set, runs up to 200 rounds of about 50 ms of real polling each, and fails if
     * no event arrives. Without it, runs only 2 rounds and returns null, which lets callers pump
     * the loopers while they watch server state.
     */
    private String next(boolean required) throws InterruptedException {
        for (int i = 0; i < (required ? 200 : 2); i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // a synchronisation's follow-up request is posted with a delay on the main looper
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // poll blocks for up to 50 ms of real time, which gives callbacks running on other
            // threads time to queue their events.
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        if (required) {
            fail("no event");
        }
        return null;
    }

    private void start() throws TelmerexMobileSdkException {
        manager.start(WALLET, "tech", "secret", server.restUrl() + "public/");
        manager.disableCertificatePinning();
    }

    private void register() throws Exception {
        manager.initiateRegistration("custom#" + WALLET + "-device1", Collections.<RfInterface>emptyList(), LcConfirmationMethod.EMAIL);
        assertEquals("start:OK", next());
        manager.register(server.state.instances().get(0).expectedToken);
        assertEquals("finished:OK", next());
    }

    /** Waits until the given event arrives; other events before it are passed over. */
    private void await(String expected) throws InterruptedException {
        // Has no limit of its own: next fails after 200 empty rounds, and that is what ends a wait
        // for an event that never comes. Events queued after the expected one stay for the next
        // call.
        while (!next().equals(expected)) {
        }
    }

    private void synchronize() throws Exception {
        manager.synchronizeWithBackend();
        await("syncDone:OK");
    }

    /**
     * Asserts that exactly one file has the given state, so a duplicate or missing file fails
     * here.
     */
    private TelmerexNeonFile only(TelmerexNeonFileState state) throws Exception {
        List<TelmerexNeonFile> found = manager.getAllFilesWithState(state);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** A deployed key file, as the backend gives it after an add request. */
    private TelmerexNeonFile deployed() throws Exception {
        start();
        register();
        synchronize();
        // The first synchronisation turns the single definition into the one AVAILABLE file.
        manager.requestAddFile(only(TelmerexNeonFileState.AVAILABLE));
        await("added:OK");
        synchronize();
        return only(TelmerexNeonFileState.DEPLOYED);
    }

    @Test
    public void startsAndReportsItsState() throws Exception {
        assertEquals("3.1.2.0", manager.getVersion());
        assertFalse(manager.isStarted());
        start();
        assertTrue(manager.isStarted());
        assertFalse(manager.isRegisteredToBackend());
    }

    @Test
    public void anErrorTheCoreReportsReachesTheCallerAsException() {
        try {
            // not started yet: the core refuses
            manager.activateFile(null);
            fail("no exception");
        } catch (TelmerexMobileSdkException e) {
            assertEquals(TelmerexMobileSdkError.SET_NEON_FILE_ACTIVE_FAILED, e.getStatus().getError());
        }
    }

    @Test
    public void registersAndUnregistersWithTheBackend() throws Exception {
        start();
        register();
        assertTrue(manager.isRegisteredToBackend());
        assertTrue(server.state.instances().get(0).registered);
        manager.unregister();
        assertEquals("unregister:OK", next());
        assertFalse(manager.isRegisteredToBackend());
        // Unregistering removes the device instance from the server's state as well as from the
        // SDK.
        assertTrue(server.state.instances().isEmpty());
    }

    @Test
    public void synchronizesOnRequestAndOnPushAndSendsThePushToken() throws Exception {
        start();
        register();
        manager.synchronizeWithBackend();
        // Compared with equals, so syncStart must be the very first event after the request.
        assertEquals("syncStart", next());
        await("syncDone:OK");
        manager.setPushToken("push-1", TelmerexMobileSdkPushType.FCM);
        StubState.Instance instance = server.state.instances().get(0);
        // Up to 100 optional rounds that pump the loopers until the server's device info holds
        // pushId.
        for (int i = 0; i < 100 && !instance.deviceInfo.has("pushId"); i++) {
            next(false);
        }
        assertEquals("push-1", instance.deviceInfo.get("pushId").getAsString());
        Bundle push = new Bundle();
        // A push whose collapse_key is "synchDevice" should start a synchronisation, which the two
        // awaits below check.
        push.putString("collapse_key", "synchDevice");
        manager.handlePushMessage(new RemoteMessage(push));
        await("syncStart");
        await("syncDone:OK");
    }

    @Test
    public void requestsAddingAndRemovingFiles() throws Exception {
        TelmerexNeonFile key = deployed();
        // Two files: the deployed key and the AVAILABLE file that the same definition still
        // offers.
        assertEquals(2, manager.getAllFiles().size());
        TelmerexNeonFileParameter room = new TelmerexNeonFileParameter() {
            @Override public String getKey() { return "room"; }
            @Override public String getValue() { return "101"; }
        };
        manager.requestAddFile(only(TelmerexNeonFileState.AVAILABLE), Collections.singletonList(room));
        await("added:OK");
        manager.requestRemoveFile(key);
        await("removed:OK");
        synchronize();
        // the removed file leaves the list; the one added with parameters is deployed
        assertEquals(2, manager.getAllFiles().size());
        // The deployed file left after removing the old one has a different id, so it is the one
        // added with the room parameter.
        assertFalse(Arrays.equals(key.getFileId(), only(TelmerexNeonFileState.DEPLOYED).getFileId()));
    }

    @Test
    public void activatesDeployedFilesAndKeepsTheDefault() throws Exception {
        TelmerexNeonFile key = deployed();
        manager.activateFile(key);
        // Activation is visible on the same file object that was passed in.
        assertTrue(key.isActivated());
        manager.setDefault(key, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT, true);
        assertTrue(manager.isDefault(key, TelmerexNeonFileDefaultMode.LC_PROJECT_DEFAULT));
        assertFalse(manager.isDefault(key, TelmerexNeonFileDefaultMode.MOBILE_APP_DEFAULT));
        manager.deactivateFile(key);
        assertFalse(key.isActivated());
        try {
            // Only deployed files can be activated; an available one is refused with the same
            // error as activating before start.
            manager.activateFile(only(TelmerexNeonFileState.AVAILABLE));
            fail("an available file was activated");
        } catch (TelmerexMobileSdkException e) {
            assertEquals(TelmerexMobileSdkError.SET_NEON_FILE_ACTIVE_FAILED, e.getStatus().getError());
        }
    }

    @Test
    public void queuesLcMessagesForTheBackendAndUploadsThemOnSynchronisation() throws Exception {
        TelmerexNeonFile key = deployed();
        manager.sendLcMessageThroughLcMobileApp(new byte[]{1, 2});
        manager.sendLcMessageThroughLcProject(new byte[]{3}, key);
        // Both messages are counted as queued for the backend before any synchronisation.
        assertEquals(2, manager.getNumberOfLcMessagesForBackend());
        synchronize();
        StubState.Instance instance = server.state.instances().get(0);
        // The upload may finish after syncDone, so the loopers keep running until the server has
        // both messages.
        for (int i = 0; i < 100 && instance.lcMessages.size() < 2; i++) {
            next(false);
        }
        assertEquals(2, instance.lcMessages.size());
    }

    @Test
    public void activatesAndDeactivatesTheNfcInterface() throws Exception {
        // Turns on the phone's NFC in the stub reader with NfcHceExchange as the card-emulation
        // service, before start.
        NfcReader.phoneNfcOn(NfcHceExchange.class);
        start();
        register();
        assertTrue(manager.isRfInterfaceHardwareEnabled(RfInterface.NFC_HCE));
        assertTrue(manager.isRfInterfaceSupported(RfInterface.NFC_HCE));
        assertFalse(manager.isRfInterfaceActive(RfInterface.NFC_HCE));
        manager.activateRfInterface(RfInterface.NFC_HCE);
        // the interface reports its new state through the plugin's events
        for (int i = 0; i < 100 && !manager.isRfInterfaceActive(RfInterface.NFC_HCE); i++) {
            next(false);
        }
        assertTrue(manager.isRfInterfaceActive(RfInterface.NFC_HCE));
        manager.deactivateRfInterface(RfInterface.NFC_HCE);
        for (int i = 0; i < 100 && manager.isRfInterfaceActive(RfInterface.NFC_HCE); i++) {
            next(false);
        }
        assertFalse(manager.isRfInterfaceActive(RfInterface.NFC_HCE));
        try {
            // not active any more
            manager.deactivateRfInterface(RfInterface.NFC_HCE);
            fail("no exception");
        } catch (TelmerexMobileSdkException e) {
            assertEquals(TelmerexMobileSdkError.SET_RF_INTERFACE_ACTIVE_FAILED, e.getStatus().getError());
        }
    }

    @Test
    public void settingsHoldAndPinningRefusesTheBackendsUnpinnedCertificate() throws Exception {
        start();
        manager.setLcProjectAddressingMode(true);
        assertTrue(manager.getLcProjectAddressingMode());
        assertFalse(manager.isCertificatePinningEnabled());
        manager.enableCertificatePinning();
        assertTrue(manager.isCertificatePinningEnabled());
        // Peripheral is the BLE role the SDK reports by default.
        assertEquals(BleRole.PERIPHERAL, manager.getCurrentBleRole());
        // pinned, the stand-in backend's own certificate is refused
        manager.initiateRegistration("custom#" + WALLET + "-device1", Collections.<RfInterface>emptyList(), LcConfirmationMethod.EMAIL);
        // With pinning on, the failure comes back through the registration listener as an error
        // status, not as an exception.
        assertEquals("start:REGISTRATION_FAILED", next());
    }
}
