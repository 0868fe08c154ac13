package com.telmerex.mobile.sdk.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telmerex.mobile.sdk.apdu.ReaderBridge;
import com.telmerex.mobile.sdk.config.AddressingMode2;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.plugintypes.AddressingMode;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The 001 command processor on the built transport (apdu/ReaderBridge): framing, replies and the
 * secure state a session leaves only when the transport removes the service.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandProcessorTest {

    private final List<Object[]> sent = new ArrayList<>();
    private final List<Object[]> removed = new ArrayList<>();
    private boolean removeResult;
    private Session session;
    private CommandProcessor processor;

    @Before
    public void setUp() throws Exception {
        // records what reaches the transport instead of the radios
        ReaderBridge bridge = new ReaderBridge(RuntimeEnvironment.getApplication()) {
            @Override
            public void forwardHceData(com.telmerex.mobile.sdk.config.PluginInterfaceSource source, long id,
                    AddressingMode2 mode, UUID uuid, byte[] apdu) {
                sent.add(new Object[]{source, id, mode, uuid, apdu});
            }

            @Override
            public boolean deactivateBle(long id, AddressingMode2 mode, com.telmerex.mobile.sdk.config.PluginInterfaceSource source) {
                removed.add(new Object[]{id, mode, source});
                return removeResult;
            }
        };
        session = new Session();
        session.initQueues();
        processor = new CommandProcessor(bridge, null, null, session);
    }

    @Test
    public void repliesGoOutOnTheTransportOfTheCommand() {
        UUID uuid = UUID.randomUUID();

        processor.processCommand(7, AddressingMode.ProjectIdMode, PluginInterfaceSource.BLE, uuid, new byte[]{0x02, 0x0C, 0x00});

        // an unlisted command byte gets {2, command, 5}; the 001 BLE source is the bridge's peripheral
        assertEquals(1, sent.size());
        assertEquals(com.telmerex.mobile.sdk.config.PluginInterfaceSource.BLE_PERIPHERAL, sent.get(0)[0]);
        assertEquals(7L, sent.get(0)[1]);
        assertEquals(AddressingMode2.ProjectIdMode, sent.get(0)[2]);
        assertEquals(uuid, sent.get(0)[3]);
        assertArrayEquals(new byte[]{0x02, 0x0C, 0x05}, (byte[]) sent.get(0)[4]);
        // the reply leaves one pending notification on the channel
        assertTrue(processor.isSessionActive(7, AddressingMode.ProjectIdMode, PluginInterfaceSource.BLE, uuid));
        assertFalse(processor.isSessionActive(7, AddressingMode.ProjectIdMode, PluginInterfaceSource.BLE, uuid));

        // a length byte that does not match the frame is not dispatched
        processor.processCommand(8, AddressingMode.MobileAppIdMode, PluginInterfaceSource.HCE, uuid, new byte[]{0x05, 0x0C, 0x00});
        assertEquals(com.telmerex.mobile.sdk.config.PluginInterfaceSource.HCE, sent.get(1)[0]);
        assertArrayEquals(new byte[0], (byte[]) sent.get(1)[4]);
    }

    @Test
    public void secureChannelStaysSecureUntilTheTransportRemovesTheService() {
        UUID uuid = UUID.randomUUID();
        processor.processCommand(9, AddressingMode.MobileAppIdMode, PluginInterfaceSource.HCE, uuid, new byte[]{0x02, 0x0C, 0x00});
        Channel channel = session.getChannel(PluginInterfaceSource.HCE);
        channel.setSecure(true);

        processor.finishCommand(9, AddressingMode.MobileAppIdMode, PluginInterfaceSource.HCE, uuid, new byte[0]);
        assertFalse(channel.isConnected());
        assertTrue(channel.isSecure());

        // an older session's removal does not touch the current one
        processor.endSession(PluginInterfaceSource.HCE, UUID.randomUUID());
        assertEquals(1, removed.size());

        removeResult = true;
        processor.endSession(PluginInterfaceSource.HCE, uuid);
        assertFalse(channel.isSecure());
        assertArrayEquals(new Object[]{9L, AddressingMode2.MobileAppIdMode, com.telmerex.mobile.sdk.config.PluginInterfaceSource.HCE}, removed.get(1));
    }
}
