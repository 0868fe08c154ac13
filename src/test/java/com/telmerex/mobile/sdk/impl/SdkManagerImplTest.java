package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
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
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The SDK's public API as the host app drives it: through the factory, against the stand-in
 * backend server.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerImplTest {
    private static final long WALLET = 4711;
    private static final long PROJECT = 77;

    private StubServer server;
    private TelmerexMobileSdkManager manager;
    /** Every event the listeners receive, as "name:OK" or "name:ERROR_NAME". */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    private final TelmerexMobileSdkRegistrationEventListener registration = new TelmerexMobileSdkRegistrationEventListener() {
        @Override public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus s) { events.add("start:" + s.getError()); }
        @Override public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus s) { events.add("finished:" + s.getError()); }
        @Override public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus s) { events.add("unregister:" + s.getError()); }
    };
    private final TelmerexMobileSdkSynchronizeEventListener synchronize = new TelmerexMobileSdkSynchronizeEventListener() {
        @Override public void backendSynchronizeStartEvent() { events.add("syncStart"); }
        @Override public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus s) { events.add("syncDone:" + s.getError()); }
    };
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
        // the manager is a process-wide singleton; each test starts from a fresh one
        Field instance = SdkManagerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = StubServer.start();
        server.trustInJvm();
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        server.state.addDefinition(WALLET, PROJECT, "KEY", "Room key");
        Context context = RuntimeEnvironment.getApplication();
        manager = TelmerexMobileSdkManagerFactory.getInstance(context);
        manager.registerForRegistrationEvents(registration);
        manager.registerForSynchronizeEvents(synchronize);
        manager.registerForFileEvents(files);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Waits for the next event, letting the SDK's loopers run meanwhile. */
    private String next() throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            String event = events.poll(50, TimeUnit.MILLISECONDS);
            if (event != null) {
                return event;
            }
        }
        fail("no event");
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
        assertTrue(server.state.instances().isEmpty());
    }

    @Test
    public void keepsItsSettings() throws Exception {
        start();
        manager.setLcProjectAddressingMode(true);
        assertTrue(manager.getLcProjectAddressingMode());
        assertFalse(manager.isCertificatePinningEnabled());
        manager.enableCertificatePinning();
        assertTrue(manager.isCertificatePinningEnabled());
        assertEquals(BleRole.PERIPHERAL, manager.getCurrentBleRole());
    }
}
