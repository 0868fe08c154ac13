package com.telmerex.mobile.sdk.hce;

import com.telmerex.mobile.sdk.channel.LibTypes.LibState;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.plugin.AddressingMode2;
import com.telmerex.mobile.sdk.plugin.HceLibListener;
import com.telmerex.mobile.sdk.plugin.LibSource;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.reader.NfcReader;
import stub.reader.NfcRouting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * HCE as Android drives it: the OS starts NfcHceHandler for a reader, which reaches the SDK's
 * HceLib through NfcHceExchange and NfcConnectivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcRouting.class)
public class HceLibTest {
    private static final long ENTITY = 0x12345678L;
    private static final AddressingMode2 MODE = AddressingMode2.MobileAppIdMode;
    private static final byte[] OK = {(byte) 0x90, 0x00};

    /** Plays the SDK side above HceLib (ReaderBridge): keeps each frame it gets. */
    private final List<byte[]> frames = new ArrayList<>();
    private HceLib hce;

    @Before
    public void setUp() throws Exception {
        RecordingSdk.newProcess();
        NfcReader.phoneNfcOn(NfcHceExchange.class);
        hce = new HceLib(RuntimeEnvironment.getApplication());
        hce.setCallback(new HceLibListener() {
            public void onLibStatus(LibSource source, LibState status) { }
            public void disconnect(LibSource source, long id, AddressingMode2 mode) { }
            public void connect(LibSource source, long id, AddressingMode2 mode) { }
            public boolean canProcess(LibSource source, long id, AddressingMode2 mode, UUID device) { return true; }
            public void sendData(LibSource source, long id, AddressingMode2 mode, byte[] data, UUID device) {
                frames.add(data);
            }
            public void receiveData(LibSource source, long id, AddressingMode2 mode, byte[] data, UUID device) { }
            public void removeDevice(LibSource source, UUID device) { }
        });
        hce.init();
        NfcReader.idle();
        assertTrue(hce.isActive());
        hce.addService(ENTITY, MODE);
        assertTrue(hce.enableService(ENTITY, MODE));
        NfcReader.idle();
    }

    @Test
    public void disableDuringSessionRefusesFramesAndUnregistersTheAidWhenTheReaderLeaves() throws Exception {
        NfcReader reader = new NfcReader(NfcHceHandler.class);
        String aid = NfcReader.aid(ENTITY, true);
        assertArrayEquals(OK, reader.select(aid));

        // while the reader is connected the AID stays registered, but the service takes no data
        hce.disableService(ENTITY, MODE);
        assertArrayEquals(new byte[]{0x6F, 0x00}, reader.transceive(new byte[]{0x02, 0x0B, 0x00}));
        assertTrue(frames.isEmpty());

        reader.deactivate(0);
        assertArrayEquals(NfcReader.NOT_ROUTED, reader.select(aid));
    }

    @Test
    public void malformedApdusGetNoFrameThrough() {
        NfcReader reader = new NfcReader(NfcHceHandler.class);
        assertArrayEquals(OK, reader.select(NfcReader.aid(ENTITY, true)));

        // SELECT too short to carry entity id and mode
        assertArrayEquals(new byte[]{0x6F, 0x00}, reader.sendApdu(new byte[]{0x00, (byte) 0xA4, 0x04, 0x00, 0x02, 0x01, 0x02, 0x00}));
        // data frame with P1 set, or without the closing 00: no answer and nothing reaches the SDK
        assertNull(reader.sendApdu(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0x02, 0x02, 0x0B, 0x00}));
        assertNull(reader.sendApdu(new byte[]{0x00, (byte) 0xC2, 0x00, 0x00, 0x02, 0x02, 0x0B}));
        assertTrue(frames.isEmpty());
    }
}
