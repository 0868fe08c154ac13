package com.telmerex.mobile.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManagerFactory;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkPasswordEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkRegistrationEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexMobileSdkSynchronizeEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListener;
import com.telmerex.mobile.sdk.api.listener.TelmerexReaderEventListenerV2;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.RfInterfaceState;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkFileAddressingMode;
import com.telmerex.mobile.sdk.api.types.TelmerexMobileSdkStatus;
import com.telmerex.mobile.sdk.device.AddressingMode2;
import com.telmerex.mobile.sdk.device.AuthKey;
import com.telmerex.mobile.sdk.device.DeviceStatus;
import com.telmerex.mobile.sdk.device.TransportType;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.impl.SdkManagerImpl;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The controller's notifications reach the public listeners of each kind registered through the
 * factory's manager, and stop reaching them once they are unregistered there.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkControllerEventsTest {
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private SdkController core;

    private final TelmerexMobileSdkRegistrationEventListener registration = new TelmerexMobileSdkRegistrationEventListener() {
        @Override public void backendRegistrationStartDoneEvent(TelmerexMobileSdkStatus s) { events.add("start:" + s.getError()); }
        @Override public void backendRegistrationFinishedDoneEvent(TelmerexMobileSdkStatus s) { events.add("finished:" + s.getError()); }
        @Override public void backendUnregisterDoneEvent(TelmerexMobileSdkStatus s) { events.add("unregister:" + s.getError()); }
    };
    private final TelmerexMobileSdkSynchronizeEventListener synchronize = new TelmerexMobileSdkSynchronizeEventListener() {
        @Override public void backendSynchronizeStartEvent() { events.add("syncStart"); }
        @Override public void backendSynchronizeDoneEvent(TelmerexMobileSdkStatus s) { events.add("syncDone:" + s.getError()); }
    };
    private final TelmerexMobileSdkPasswordEventListener password = new TelmerexMobileSdkPasswordEventListener() {
        @Override public void readerPasswordRequestEvent(byte[] data, RfInterface rf) { events.add("password:" + data.length + ":" + rf); }
    };
    private final TelmerexMobileSdkEventListener sdk = new TelmerexMobileSdkEventListener() {
        @Override public void sdkActivatedEvent(long id, TelmerexMobileSdkFileAddressingMode mode, RfInterface rf) { events.add("activated:" + id + ":" + mode + ":" + rf); }
        @Override public void sdkDeactivatedEvent(long id, TelmerexMobileSdkFileAddressingMode mode, RfInterface rf) { events.add("deactivated:" + id + ":" + mode + ":" + rf); }
        @Override public void sdkRfInterfaceChangeEvent(RfInterface rf, RfInterfaceState state) { events.add("change:" + rf + ":" + state); }
    };
    /** The deprecated reader listener has no queue-size event. */
    private final TelmerexReaderEventListener readerV1 = new TelmerexReaderEventListener() {
        @Override public void readerLcMessageEvent(byte[] msg, LcMessageMode mode, RfInterface rf) { events.add("v1 message:" + mode + ":" + rf); }
        @Override public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { events.add("v1 polling:" + mode); }
        @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, RfInterface rf) { events.add("v1 connect:" + id + ":" + mode); }
    };
    private final TelmerexReaderEventListenerV2 readerV2 = new TelmerexReaderEventListenerV2() {
        @Override public void readerLcMessageEvent(byte[] msg, LcMessageMode mode, RfInterface rf) { events.add("v2 message:" + mode + ":" + rf); }
        @Override public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { events.add("v2 polling:" + mode); }
        @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, RfInterface rf) { events.add("v2 connect:" + id + ":" + mode); }
        @Override public void readerAddedLcMessageEvent(int size, RfInterface rf) { events.add("v2 added:" + size); }
    };

    private TelmerexMobileSdkManager manager;

    /** Listeners register through the factory's manager; the events come from its SdkController. */
    @Before
    public void setUp() throws Exception {
        RecordingSdk.newProcess();
        manager = TelmerexMobileSdkManagerFactory.getInstance(RuntimeEnvironment.getApplication());
        Field field = SdkManagerImpl.class.getDeclaredField("core");
        field.setAccessible(true);
        core = (SdkController) field.get(manager);
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void eachEventKindReachesItsListenersUntilUnregistered() throws Exception {
        manager.registerForRegistrationEvents(registration);
        manager.registerForSynchronizeEvents(synchronize);
        manager.registerForPasswordEvents(password);
        manager.registerForSdkEvents(sdk);
        core.setPendingRegistration(new SdkStatus2(), "instance");
        assertEquals("start:OK", next());
        core.notifyRegistrationError(ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
        assertEquals("finished:REGISTRATION_FAILED", next());
        core.finishSynchronization(new SdkStatus2());
        assertEquals("syncDone:OK", next());
        core.notifyReaderPasswordRequest(new byte[3], TransportType.HCE);
        assertEquals("password:3:NFC_HCE", next());
        core.notifyActivated(7, AddressingMode2.ProjectIdMode, TransportType.BLE_PERIPHERAL);
        assertEquals("activated:7:LC_PROJECT_ID:BLE_PERIPHERAL", next());
        core.notifyInterfaceEvent(TransportType.HCE, DeviceStatus.HW_ENABLED);
        assertEquals("change:NFC_HCE:HARDWARE_ENABLED", next());

        manager.unregisterForSynchronizeEvents(synchronize);
        manager.unregisterAnyEvents(password);
        core.finishSynchronization(new SdkStatus2());
        core.notifyReaderPasswordRequest(new byte[3], TransportType.HCE);
        core.finishUnregistration(ErrorFactory.createError(ErrorCode.GENERAL_ERROR));
        assertEquals("unregister:UNREGISTER_FAILED", next());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void readerEventsGoToBothReaderListenerVersionsAndTheQueueSizeOnlyToV2() throws Exception {
        manager.registerForReaderEvents(readerV1);
        manager.registerForReaderEvents(readerV2);
        core.notifyMessage(new byte[]{1}, AuthKey.ENCRYPTED_MACED_FILE_KEYS, TransportType.BLE_PERIPHERAL);
        String a = next();
        String b = next();
        assertEquals(2, java.util.Arrays.asList("v1 message:ENCRYPTED_MACED_FILE_KEYS:BLE_PERIPHERAL",
                "v2 message:ENCRYPTED_MACED_FILE_KEYS:BLE_PERIPHERAL").stream().filter(e -> e.equals(a) || e.equals(b)).count());
        // the connect event is delivered to one listener after the other
        core.notifyReaderConnect(UUID.randomUUID(), 12, 1, TransportType.BLE_PERIPHERAL);
        assertEquals("v1 connect:12:LC_MOBILE_APP_ID", next());
        assertEquals("v2 connect:12:LC_MOBILE_APP_ID", next());
        core.notifyReaderAddedLcMessage(TransportType.BLE_PERIPHERAL);
        assertEquals("v2 added:0", next());
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aListenerThatUnregistersOnConnectDoesNotCostTheOthersTheConnectEvent() throws Exception {
        TelmerexReaderEventListener leaving = new TelmerexReaderEventListener() {
            @Override public void readerLcMessageEvent(byte[] msg, LcMessageMode mode, RfInterface rf) { }
            @Override public void readerLcMessagePollingEvent(LcMessageMode mode, RfInterface rf) { }
            @Override public void readerConnectEvent(long id, TelmerexMobileSdkFileAddressingMode mode, int count, RfInterface rf) {
                events.add("leaving connect:" + id);
                manager.unregisterForReaderEvents(this);
            }
        };
        manager.registerForReaderEvents(leaving);
        manager.registerForReaderEvents(readerV2);
        core.notifyReaderConnect(UUID.randomUUID(), 12, 1, TransportType.BLE_PERIPHERAL);
        assertEquals("leaving connect:12", next());
        assertEquals("v2 connect:12:LC_MOBILE_APP_ID", next());
    }
}
