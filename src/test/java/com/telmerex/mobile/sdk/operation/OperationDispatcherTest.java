package com.telmerex.mobile.sdk.operation;

import static com.telmerex.mobile.sdk.filestore.FileStores.closeDatabases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;


import com.telmerex.mobile.sdk.apdu.CommandHandler;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model3.FileId;
import com.telmerex.mobile.sdk.plugintypes.PluginInterfaceSource;
import com.telmerex.mobile.sdk.storage.ReaderConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The 001 LC operations (OperationDispatcher -> handler/*) on the plugin's reader store and session.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationDispatcherTest {

    private static final String KEY = "00112233445566778899aabbccddeeff";
    private static final String DATA = "0102030405060708090a0b0c0d0e0f10";
    private static final byte[] FILE_ID = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};

    private Session session;
    private OperationDispatcher dispatcher;
    private JSONObject mainFileName;


    @Before
    public void setUp() throws Exception {
        closeDatabases();
        ReaderConfig config = new ReaderConfig(RuntimeEnvironment.getApplication());
        config.init();
        session = new Session();
        session.initQueues();
        dispatcher = new OperationDispatcher(config, session);
        mainFileName = ShtFilename.toJson(new ShtFilename(42, FILE_ID));
    }

    @After
    public void tearDown() throws Exception {
        closeDatabases();
    }

    private JSONObject request(String operation) throws Exception {
        return new JSONObject().put("operation", operation).put("apiVersion", 3).put("caller", "LC")
                .put("mainFileName", mainFileName);
    }

    private static int code(JSONObject response) throws Exception {
        return response.getJSONObject("status").getInt("code");
    }

    @Test
    public void deploysReadsAndDeletesAFile() throws Exception {
        FileId fid = FileId.fromJson(mainFileName);
        session.addBinding(fid, true, true, true);
        Channel channel = session.getChannel(PluginInterfaceSource.HCE);
        channel.setFile(fid);
        channel.setState(CommandHandler.ReaderState.eLC_State_challenged);

        JSONObject file = new JSONObject().put("fileName", mainFileName)
                .put("fileSize", 16).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", true))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304").put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", DATA);
        JSONObject deployed = dispatcher.dispatch(request("LC_DEPLOY_2").put("fileList", new JSONArray().put(file)));
        assertEquals(deployed.toString(), 0, code(deployed));
        // a reader in a transaction on the deployed file starts over
        assertEquals(CommandHandler.ReaderState.eLC_State_ready, channel.getState());

        JSONObject read = dispatcher.dispatch(request("LC_READ_2").put("fileList", new JSONArray()
                .put(new JSONObject().put("fileName", mainFileName).put("dataOffset", 0).put("dataLength", 16))));
        assertEquals(read.toString(), 0, code(read));
        assertEquals(16, read.getJSONArray("fileList").getJSONObject(0).getInt("fileSize"));
        assertEquals(DATA.toLowerCase(), read.getJSONArray("fileList").getJSONObject(0).getString("data").toLowerCase());

        assertNotNull(session.getBinding(fid));
        JSONObject deleted = dispatcher.dispatch(request("LC_DELETE_2").put("fileList", new JSONArray()
                .put(new JSONObject().put("fileName", mainFileName))));
        assertEquals(deleted.toString(), 0, code(deleted));
        assertNull(session.getBinding(fid));
    }

    @Test
    public void refusesWrongVersionCallerAndOperation() throws Exception {
        assertEquals(4, code(dispatcher.dispatch(request("LC_READ_2").put("apiVersion", 2))));
        assertEquals(3, code(dispatcher.dispatch(request("LC_READ_2").put("caller", "SDK"))));
        JSONObject unknown = dispatcher.dispatch(request("LC_MOVE"));
        assertEquals(2, code(unknown));
        assertEquals("LC_MOVE", unknown.getString("operation"));
    }
}
