package com.telmerex.mobile.sdk.command;

import static com.telmerex.mobile.sdk.filestore.FileStores.closeDatabases;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;


import com.telmerex.mobile.sdk.apdu.ApduException;
import com.telmerex.mobile.sdk.config.MessageMode;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.operation.Channel;
import com.telmerex.mobile.sdk.operation.Session;
import com.telmerex.mobile.sdk.pluginevent.PluginEventListener;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.reader.DoorReader;

/**
 * The 001 reader commands over HCE, driven by the stand-in door reader: each frame goes to the
 * command of its command byte (as reader/CommandProcessor dispatches them) against a stored file.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderCommandsTest {

    private static final byte[] KEY_RO = bytes(0x11);
    private static final byte[] DATA = bytes(0x5A);
    private static final byte[] FILE_ID = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private Session session;
    private Channel channel;
    private ReaderConfig config;
    private final List<Object[]> events = new ArrayList<>();
    private PluginEventListener listener;
    private DoorReader reader;

    private static byte[] bytes(int value) {
        byte[] out = new byte[16];
        Arrays.fill(out, (byte) value);
        return out;
    }

    private static String hex(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }


    @Before
    public void setUp() throws Exception {
        closeDatabases();
        ShtFilename name = new ShtFilename(42, FILE_ID);
        String hash = hex(bytes(0x22));
        JSONObject json = new JSONObject()
                .put("fileName", ShtFilename.toJson(name))
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", false).put("hce", true))
                .put("keyK2ROHash", hash).put("keyK2RWHash", hash).put("keyK2WOHash", hash).put("keyK2EHash", hash)
                .put("keyDeriveInfo", "01020304")
                .put("keyRO", hex(KEY_RO)).put("keyRW", hash).put("keyWO", hash)
                .put("data", hex(DATA));
        FileObjectManager store = new FileObjectManager(RuntimeEnvironment.getApplication());
        store.init(PluginSecurityCategory.NO_PROTECTION);
        store.save(store.createFromJson(json, name));

        config = new ReaderConfig(RuntimeEnvironment.getApplication());
        config.init();
        session = new Session();
        session.initQueues();
        channel = session.getChannel(PluginInterfaceSource.HCE);
        listener = (PluginEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{PluginEventListener.class}, (proxy, method, args) -> {
                    events.add(new Object[]{method.getName(), args});
                    return null;
                });
        reader = new DoorReader(this::transceive);
    }

    @After
    public void tearDown() throws Exception {
        closeDatabases();
    }

    private byte[] transceive(byte[] frame) {
        try {
            switch (frame[1]) {
                case 0x0B:
                    return ReadFileInfoCommand.buildReadFileInfoResponse(channel, session, config, frame);
                case (byte) 0xF0:
                    return KeyChallengeCommand.buildKeyChallenge(channel, config, frame);
                case (byte) 0xF1:
                    return ChallengeResponseCommand.verifyChallengeResponse(channel, frame);
                case 0x03:
                    return ReadDataCommand.readAuthenticatedData(channel, session, config, listener, frame);
                case 0x05:
                    return ReadFileCommand.readFileData(channel, listener, frame);
                case 0x09:
                    return SecureDispatchCommand.buildDispatchResponse(channel, listener, frame);
                default:
                    throw new AssertionError("no command " + frame[1]);
            }
        } catch (ApduException e) {
            return e.getData();
        }
    }

    private byte[] fileName() {
        byte[] out = new byte[16];
        out[3] = 42;
        System.arraycopy(FILE_ID, 0, out, 4, 12);
        return out;
    }

    @Test
    public void readerSelectsAuthenticatesAndReadsTheFile() throws Exception {
        session.addBinding(new FileId(42, FILE_ID), true, false, false);

        reader.selectFile(fileName());
        reader.authenticate(0, KEY_RO);

        assertArrayEquals(DATA, reader.read(0, 16));
        Object[] read = events.get(events.size() - 1);
        assertEquals("onFileReadResult", read[0]);
        assertEquals(new FileId(42, FILE_ID), ((Object[]) read[1])[0]);
    }

    @Test
    public void secureCommandPollsTheServiceMessageThenAcksIt() throws Exception {
        session.addBinding(new FileId(42, FILE_ID), true, false, false);
        reader.selectFile(fileName());
        reader.authenticate(0, KEY_RO);
        channel.enqueueServiceMessage(new byte[]{0x07, 0x08});

        assertArrayEquals(new byte[]{0x07, 0x08}, reader.secureCommand(new byte[0]));
        assertArrayEquals(new byte[0], reader.secureCommand(new byte[]{0x31, 0x32, 0x33, 0x34}));
        Object[] ack = events.get(events.size() - 1);
        assertEquals("onMessageAck", ack[0]);
        assertArrayEquals(new byte[]{0x31, 0x32, 0x33, 0x34}, (byte[]) ((Object[]) ack[1])[0]);
    }

    @Test
    public void plainLcMessageReachesTheListenerAndTheQueuedOneComesBack() throws Exception {
        channel.enqueueMessage(MessageMode.PLAIN, new byte[]{0x00, 0x01, 0x01});

        byte[] answer = reader.exchangeLcMessage(new byte[]{0x00, 0x01, 0x01, 0x41});

        assertArrayEquals(new byte[]{0x00, 0x01, 0x01}, answer);
        Object[] received = events.get(0);
        assertEquals("onMessageReceived", received[0]);
        assertArrayEquals(new byte[]{0x00, 0x01, 0x01, 0x41}, (byte[]) ((Object[]) received[1])[0]);
    }

    @Test
    public void fileWithoutBindingIsRefused() {
        try {
            reader.selectFile(fileName());
            fail("selected a file the plugin does not know");
        } catch (DoorReader.RefusedException e) {
            assertEquals(0x80, e.status);
        }
    }
}
