package com.telmerex.mobile.sdk.apdu;

import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.config.PluginInterfaceSource;
import com.telmerex.mobile.sdk.control.ConnectionContext;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.secureelement.RecordingCommandListener;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceExchange;
import com.telmerex.mobile.sdk.services.nfc.hce.NfcHceHandler;
import com.telmerex.mobile.sdk.storage.CardStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stub.reader.DoorReader;
import stub.reader.NfcReader;
import stub.reader.NfcRouting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A door reader over NFC against the SDK's reader side as CardStorage assembles it (ReaderBridge,
 * HceLib, CommandHandler, channel2 commands, RfStateManager), down to the CommandListener that
 * the SDK core implements.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcRouting.class)
public class ReaderNfcTest {
    private static final long FILE = 0x0000ABCDL;

    private final List<String> events = new ArrayList<>();
    private CardStorage storage;
    private NfcReader nfc;
    private DoorReader reader;

    @Before
    public void setUp() throws Exception {
        RecordingSdk.newProcess();
        NfcReader.phoneNfcOn(NfcHceExchange.class);
        storage = new CardStorage(RuntimeEnvironment.getApplication(), new RecordingCommandListener(events));
        storage.reset();
        storage.release();
        NfcReader.idle();
        // what the SDK core hands down for the session setup answer: reader state and version
        storage.writeData(new byte[]{0x41, 0x00, 0x07});
        storage.writeResponse(new byte[]{0x05, 0x01});
        assertTrue(storage.openChannel(FILE, AddressingMode2.MobileAppIdMode, PluginInterfaceSource.HCE));
        NfcReader.idle();
        nfc = new NfcReader(NfcHceHandler.class);
        reader = new DoorReader(nfc);
    }

    @Test
    public void commandsWithWrongLengthUnknownCodeOrBeforeAuthenticationAreRefused() {
        nfc.select(NfcReader.aid(FILE, true));
        reader.sessionSetup(0x10, 0x02, 0x00, 0x00);

        // length byte not matching the frame, and a session setup of the wrong size
        assertArrayEquals(new byte[]{0x02, (byte) 0xFF, 0x01}, reader.send(new byte[]{0x05, 0x0B, 0x00}));
        assertArrayEquals(new byte[]{0x02, 0x01, 0x02}, reader.send(new byte[]{0x04, 0x01, 0x00, 0x02, 0x10}));
        // unknown command
        assertArrayEquals(new byte[]{0x02, 0x0C, 0x05}, reader.send(new byte[]{0x02, 0x0C, 0x00}));
        // read (04) of 16 bytes at 0 before any F0/F1 authentication
        byte[] read = new byte[29];
        read[0] = 28;
        read[1] = 0x04;
        read[4] = 16;
        assertArrayEquals(new byte[]{0x02, 0x04, 0x04}, reader.send(read));
        assertTrue(events.toString(), events.stream().noneMatch(e -> e.startsWith("transfer")));
    }

    @Test
    public void newDataFromACentralReaderDropsTheMessagesQueuedForIt() throws Exception {
        ConnectionContext central = new ConnectionContext(PluginInterfaceSource.BLE_CENTRAL);
        central.offerDeviceMessage(new byte[]{0x01});
        central.clearQueues();
        assertEquals(0, central.pollDeviceMessage().length);
    }
}
