/*
 * Builds a fresh SDK for integration tests and records what it reports. newProcess clears the
 * static singletons and the stub radios' state. The constructor then starts a StubServer holding
 * one wallet and one reservation, takes the manager from the factory, and registers one listener
 * per event kind; each listener appends a "kind:details" string to the shared events queue. Tests
 * call register, deployedKey or manager methods directly, and read results with next, which pumps
 * the Robolectric loopers through until and idle while it searches the queue. The order matters:
 * newProcess must run before the factory call, or the previous test's manager would be reused.
 */
package com.telmerex.mobile.sdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteOpenHelper;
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
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFileState;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonSubFile;

import org.robolectric.RuntimeEnvironment;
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
import java.util.function.BooleanSupplier;

import stub.reader.BleReaderRadio;
import stub.reader.NfcRouting;
import stub.server.StubServer;

/**
 * Test support: the SDK from the factory in a new process, against the stand-in backend, with a
 * listener of each kind recording its events as text ("kind:details").
 */
public class RecordingSdk {
    /**
     * Wallet id used in four places: the server's wallet, the start call, the device name in
     * register, and the hotel key request. Keeping it in one constant keeps those places
     * consistent.
     */
    public static final long WALLET = 4711;

    /**
     * A concurrent queue, because listener callbacks may add entries from looper threads while the
     * test thread scans the queue in next. Only next removes entries, so events of kinds nobody
     * asks for stay queued.
     */
    public final ConcurrentLinkedQueue<String> events = new ConcurrentLinkedQueue<>();
    public final StubServer server;
    public final TelmerexMobileSdkManager manager;
    /**
     * Last reader-found report, set by the internal reader listener. It is volatile so that a
     * write from another thread is visible to the test thread.
     */
    public volatile ReaderFoundReport found;

    /** The manager and the database helpers are process-wide singletons: a new process forgets them. */
    public static void newProcess() throws Exception {
        // the stand-in radios keep static state too, which Robolectric resets only for its own shadows
        BleReaderRadio.GattServer.settle();
        BleReaderRadio.GattServer.reset();
        BleReaderRadio.Advertiser.reset();
        NfcRouting.reset();
        // Nulling the manager singleton makes the next factory call build a new manager, as a
        // restarted process would.
        forget(SdkManagerImpl.class, "instance");
        // Open helpers are closed before being nulled, so each test opens its database anew. A
        // field name that does not exist makes getDeclaredField throw NoSuchFieldException and
        // fails the test.
        forget(com.telmerex.mobile.sdk.storage3.DatabaseHelper.class, "primaryInstance", "secondaryInstance");
        forget(com.telmerex.mobile.sdk.database2.DatabaseHelper.class, "primaryHelper", "secondaryHelper", "tertiaryHelper", "quaternaryHelper");
    }

    /**
     * Reads each named static field by reflection and closes its value if it is an
     * SQLiteOpenHelper. Every field is then set to null, whatever it held.
     */
    private static void forget(Class<?> owner, String... names) throws Exception {
        for (String name : names) {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            // instanceof is false for null, so a field that is already empty is only nulled, not
            // closed.
            if (field.get(null) instanceof SQLiteOpenHelper) {
                ((SQLiteOpenHelper) field.get(null)).close();
            }
            field.set(null, null);
        }
    }

    /** Lets the SDK's loopers run; the main looper's clock moves on, as the synchronisation's follow-ups wait for it. */
    public static void idle() {
        // Advances the main looper's clock by 100 ms, so delayed tasks due in that window run. It
        // then drains the tasks that are ready on every looper. A task posted further ahead than
        // 100 ms needs more calls.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** A new process with the stand-in backend (one wallet, one reservation) and the factory's manager, listeners registered. */
    public RecordingSdk() throws Exception {
        // Runs first so that the factory call below creates a new manager instead of returning the
        // old one.
        newProcess();
        server = StubServer.start();
        server.trustInJvm();
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        server.state.addWallet(WALLET);
        // The reservation must match the request body sent in deployedKey: number R1, last name
        // Doe, room 101.
        server.state.addReservation("R1", "Doe", "101", 77);
        manager = TelmerexMobileSdkManagerFactory.getInstance(RuntimeEnvironment.getApplication());
        manager.registerForRegistrationEvents(new TelmerexMobileSdkRegistrationEventListener() {
            @Override public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus s) { events.add("start:" + s.getError()); }
            @Override public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus s) { events.add("finished:" + s.getError()); }
            @Override public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus s) { }
        });
        manager.registerForReaderEvents(new TelmerexReaderEventListenerV2() {
            @Override public void readerLcMessageEvent(byte[] msg, LcMessageMode mode, RfInterface rf) { events.add("message:" + Arrays.toString(msg) + ":" + mode + ":" + rf); }
            @Override public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { events.add("polling:" + mode + ":" + rf); }
            @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, RfInterface rf) { events.add("connect:" + id + ":" + mode + ":" + rf); }
            @Override public void readerAddedLcMessageEvent(int size, RfInterface rf) { }
        });
        manager.registerForFileEvents(new TelmerexNeonFileEventListenerV2() {
            @Override public void backendFileChangedEvent(TelmerexNeonFile f) { }
            @Override public void backendRequestAddFileDoneEvent(TelmerexMobileSdkStatus s) { }
            @Override public void backendRequestRemoveFileDoneEvent(TelmerexMobileSdkStatus s) { }
            @Override public void readerReadFileEvent(TelmerexNeonFile f, RfInterface rf) { events.add("read:" + f.getDisplayName() + ":" + rf); }
            @Override public void readerWriteFileEvent(TelmerexNeonFile f, RfInterface rf) { events.add("write:" + rf); }
            @Override public void readerReadSubFileEvent(TelmerexNeonSubFile sub, TelmerexNeonFile f, RfInterface rf) { events.add("readSub:" + rf); }
            @Override public void readerWriteSubFileEvent(TelmerexNeonSubFile sub, TelmerexNeonFile f, RfInterface rf) { events.add("writeSub:" + rf); }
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
            @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, UUID session, RfInterface rf) { events.add("session:" + rf + ":" + session); }
            @Override public void readerConnectFailedEvent(TelmerexMobileSdkStatus status, UUID session, RfInterface rf) { events.add("failed:" + status.getReason().getSdkErrorCode() + ":" + rf); }
            @Override public void readerDisconnectEvent(UUID session, RfInterface rf) { events.add("disconnect:" + rf + ":" + session); }
            // found is assigned before the event is queued, so once next("found") returns, found
            // already holds this report.
            @Override public void readerReceivedReaderFoundReportEvent(ReaderFoundReport report) { found = report; events.add("found:" + report.getReaderOperationMode() + ":" + report.getRssi()); }
        });
    }

    /** Starts the SDK and registers the device with the stand-in backend. */
    public void register() throws Exception {
        manager.start(WALLET, "tech", "secret", server.restUrl() + "public/");
        // Pinning is turned off before registration; SdkManagerImplTest shows that with pinning
        // on, the server's certificate is refused and registration fails.
        manager.disableCertificatePinning();
        // Device name "custom#4711-device1". Its "device1" suffix is the AppDeviceUniqueId that
        // deployedKey sends to the hotel API.
        manager.initiateRegistration("custom#" + WALLET + "-device1", Collections.<RfInterface>emptyList(), LcConfirmationMethod.EMAIL);
        assertEquals("start:OK", next("start"));
        // Uses the token the server expects for its first instance, which assumes the registration
        // start created exactly one instance.
        manager.register(server.state.instances().get(0).expectedToken);
        assertEquals("finished:OK", next("finished"));
    }

    /** Lets the SDK's loopers run until the condition holds, for at most 20 s; false if it never did. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of real time for up to 20 s. Each round calls idle, so the main
        // looper's clock moves 100 ms per round, independent of the real time that passes.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the first event of the given kind, letting the SDK's loopers run meanwhile. */
    public String next(String kind) throws InterruptedException {
        // One-element array so the lambda can store the matching event for use after until
        // returns.
        String[] event = new String[1];
        // Takes the first match in arrival order; events of other kinds stay queued for later
        // calls.
        if (!until(() -> (event[0] = events.stream().filter(e -> e.startsWith(kind)).findFirst().orElse(null)) != null)) {
            fail("no " + kind + " event in " + events);
        }
        // remove deletes a single equal string, so an identical event that arrived later stays
        // queued.
        events.remove(event[0]);
        return event[0];
    }

    /** The hotel server gives the registered device a key, as the mobile-key module asks it, and the SDK synchronises it. */
    public TelmerexNeonFile deployedKey() throws Exception {
        // Asks the server's hotel API for a key for reservation R1, as the mobile-key module
        // would.
        HttpURLConnection c = (HttpURLConnection) new URL(server.hotelUrl() + "api/v1/requestkey").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"ReservationNumber\":\"R1\",\"LastName\":\"Doe\",\"RoomNumber\":\"101\",\"AppDeviceUniqueId\":\"device1\"}".getBytes());
        }
        // The test fails unless the server accepted the request.
        assertEquals(200, c.getResponseCode());
        manager.synchronizeWithBackend();
        // Same polling as until, but it returns the first file in DEPLOYED state as soon as the
        // synchronisation has produced one.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            List<TelmerexNeonFile> files = manager.getAllFilesWithState(TelmerexNeonFileState.DEPLOYED);
            if (!files.isEmpty()) {
                return files.get(0);
            }
        }
        fail("no deployed file");
        // Never reached because fail throws; the statement is only there for the compiler.
        return null;
    }
}
