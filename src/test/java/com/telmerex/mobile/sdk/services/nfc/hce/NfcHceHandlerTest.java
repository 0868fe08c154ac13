/*
 * Drives one door-reader visit over NFC HCE against an SDK built by RecordingSdk: registration, a
 * deployed key, activation of the interface and the file, then select, session setup, an LC
 * message each way, an authenticated read, a secure command and deactivation. Each step is checked
 * on the reader side by the bytes it gets back and on the app side by the next event string from
 * sdk.next. NfcRouting is installed as a Robolectric shadow for this class.
 */
package com.telmerex.mobile.sdk.services.nfc.hce;

import static com.telmerex.mobile.sdk.impl.RecordingSdk.WALLET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.api.TelmerexMobileSdkManager;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.TelmerexNeonFile;
import com.telmerex.mobile.sdk.impl.RecordingSdk;
import com.telmerex.mobile.sdk.model.ShtFilename;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import java.util.Arrays;
import stub.reader.DoorReader;
import stub.reader.NfcReader;
import stub.reader.NfcRouting;
import stub.server.StubState;

/**
 * A door reader reads the guest's key over NFC: the SDK from the factory, a key deployed by the
 * stand-in backend and activated, the stand-in reader selecting it through the phone's HCE.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NfcRouting.class)
public class NfcHceHandlerTest {
    /**
     * Kept in a field so tearDown can stop its server even when the test fails partway.
     */
    private RecordingSdk sdk;

    @After
    public void tearDown() {
        // sdk is null when the test failed before RecordingSdk was built, and then there is no
        // server to stop.
        if (sdk != null) {
            sdk.server.stop();
        }
    }

    @Test
    public void readerConnectsReadsTheKeyExchangesLcMessagesAsksForAPasswordAndLeaves() throws Exception {
        // Runs before new RecordingSdk() so the phone's NFC state is already set when the SDK
        // starts.
        NfcReader.phoneNfcOn(NfcHceExchange.class);
        sdk = new RecordingSdk();
        sdk.register();
        TelmerexMobileSdkManager manager = sdk.manager;
        TelmerexNeonFile key = sdk.deployedKey();
        manager.activateRfInterface(RfInterface.NFC_HCE);
        manager.activateFile(key);
        // sdk.next takes the next event with the given prefix. Activation must be recorded before
        // the reader selects.
        assertEquals("activated:" + WALLET + ":NFC_HCE", sdk.next("activated"));

        NfcReader nfc = new NfcReader(NfcHceHandler.class);
        DoorReader reader = new DoorReader(nfc);
        // 0x90 0x00 is the ISO 7816 success status word for the SELECT of the wallet's AID.
        assertArrayEquals(new byte[]{(byte) 0x90, 0x00}, nfc.select(NfcReader.aid(WALLET, true)));
        reader.sessionSetup(0x30, 0x02, 0x00, 0x00);
        assertEquals("connect:" + WALLET + ":LC_MOBILE_APP_ID:NFC_HCE", sdk.next("connect"));
        // Strips the fixed prefix "session:NFC_HCE:" so the session id can be matched at
        // disconnect.
        String session = sdk.next("session").substring("session:NFC_HCE:".length());

        // the app's LC message goes to the reader, the reader's comes back to the app
        manager.sendLcMessage(new byte[]{0x00, 0x01, 0x01}, LcMessageMode.PLAIN, RfInterface.NFC_HCE);
        // The reader receives the app's 00 01 01 and sends 00 01 01 4F 4B. The app event prints
        // those bytes as decimals, so 0x4F 0x4B appear as 79, 75.
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01}, reader.exchangeLcMessage(new byte[]{0x00, 0x01, 0x01, 0x4F, 0x4B}));
        assertEquals("message:[0, 1, 1, 79, 75]:PLAIN:NFC_HCE", sdk.next("message"));

        // the reader authenticates with the key's read-only key, reads it and asks for a password
        StubState.FileEntry deployed = sdk.server.state.instances().get(0).deployedKey();
        // Only the first 16 bytes of the deployed key file are compared, matching the length 16
        // passed to readFile. keyRO is the key the reader authenticates with.
        assertArrayEquals(Arrays.copyOf(deployed.keyFile.data, 16),
                reader.readFile(new ShtFilename(deployed.projectId, deployed.fileId).toBytes(), deployed.keyFile.keyRO, 16));
        assertEquals("read:Room 101:NFC_HCE", sdk.next("read"));
        reader.secureCommand(new byte[]{0x12, 0x34});
        // The command bytes 0x12 0x34 appear in the event as 18, 52.
        assertEquals("password:[18, 52]:NFC_HCE", sdk.next("password"));

        nfc.deactivate(0);
        assertEquals("disconnect:NFC_HCE:" + session, sdk.next("disconnect"));
        // Deactivation must produce a disconnect for the same session and no deactivated event.
        // The whole event list is printed if the check fails.
        assertTrue(sdk.events.toString(), sdk.events.stream().noneMatch(e -> e.startsWith("deactivated")));
    }
}
