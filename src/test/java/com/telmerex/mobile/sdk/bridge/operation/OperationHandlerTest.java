package com.telmerex.mobile.sdk.bridge.operation;

import static com.telmerex.mobile.sdk.filestore.FileStores.closeDatabases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;


import com.telmerex.mobile.sdk.bridge.core.store.CardStore;
import com.telmerex.mobile.sdk.config.PluginSecurityCategory;
import com.telmerex.mobile.sdk.filestore.FileObjectManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * The apiVersion-2 LC JSON bridge over the plugin's file store.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationHandlerTest {

    static final String KEY = "00112233445566778899AABBCCDDEEFF";
    static final String DATA = "0102030405060708090A0B0C0D0E0F101112131415161718191A1B1C1D1E1F20";

    private OperationHandler handler;


    static CardStore openStore() throws Exception {
        closeDatabases();
        FileObjectManager manager = new FileObjectManager(RuntimeEnvironment.getApplication());
        manager.init(PluginSecurityCategory.SW_PROTECTION);
        return new CardStore(manager);
    }

    static JSONObject fileName(long projectId) throws Exception {
        return new JSONObject().put("projectId", projectId).put("fileId", "AAECAwQFBgcICQoL");
    }

    static JSONObject lc(String operation, long projectId) throws Exception {
        return new JSONObject().put("operation", operation).put("caller", "LC").put("apiVersion", 2)
                .put("fileName", fileName(projectId));
    }

    static JSONObject deployRequest(long projectId) throws Exception {
        return lc("LC_DEPLOY", projectId).put("fileSize", 32).put("fileType", 1)
                .put("rfInterfaces", new JSONObject().put("ble", true).put("hce", false))
                .put("keyK2ROHash", KEY).put("keyK2RWHash", KEY).put("keyK2WOHash", KEY).put("keyK2EHash", KEY)
                .put("keyDeriveInfo", "01020304").put("keyRO", KEY).put("keyRW", KEY).put("keyWO", KEY)
                .put("data", DATA);
    }

    static int code(JSONObject reply) throws Exception {
        return reply.getJSONObject("status").getInt("code");
    }

    @Before
    public void setUp() throws Exception {
        handler = new OperationHandler(openStore(), new SessionState());
    }

    @After
    public void tearDown() throws Exception {
        closeDatabases();
    }

    @Test
    public void deploysReadsWritesAndDeletesAFile() throws Exception {
        JSONObject deployed = handler.handleOperation(deployRequest(42));
        assertEquals(deployed.toString(), 0, code(deployed));
        String precondition = deployed.getString("precondition");

        JSONObject read = handler.handleOperation(lc("LC_READ", 42).put("dataOffset", 0).put("dataLength", 32));
        assertEquals(read.toString(), 0, code(read));
        assertEquals(DATA, read.getString("data"));
        assertEquals(KEY, read.getString("keyK2ROHash"));
        assertEquals("01020304", read.getString("keyDeriveInfo"));
        assertEquals(true, read.getJSONObject("rfInterfaces").getBoolean("ble"));
        assertEquals(precondition, read.getString("precondition"));

        String page = "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        JSONObject written = handler.handleOperation(lc("LC_WRITE", 42).put("dataOffset", 16).put("data", page)
                .put("precondition", precondition));
        assertEquals(written.toString(), 0, code(written));
        assertNotEquals(precondition, written.getString("precondition"));
        read = handler.handleOperation(lc("LC_READ", 42).put("dataOffset", 16).put("dataLength", 16));
        assertEquals(page, read.getString("data"));

        // a deploy with the file's precondition replaces it
        JSONObject redeployed = handler.handleOperation(deployRequest(42).put("precondition", written.getString("precondition")));
        assertEquals(redeployed.toString(), 0, code(redeployed));
        assertEquals(precondition, redeployed.getString("precondition"));
        read = handler.handleOperation(lc("LC_READ", 42).put("dataOffset", 0).put("dataLength", 32));
        assertEquals(DATA, read.getString("data"));

        assertEquals(0, code(handler.handleOperation(lc("LC_DELETE", 42))));
        assertEquals(100, code(handler.handleOperation(lc("LC_READ", 42).put("dataOffset", 0).put("dataLength", 16))));
    }

    @Test
    public void answersRequestErrorsWithTheirCodes() throws Exception {
        assertEquals(3, code(handler.handleOperation(lc("LC_READ", 42).put("apiVersion", 3))));
        assertEquals(4, code(handler.handleOperation(lc("LC_READ", 42).put("caller", "SDK"))));
        assertEquals(2, code(handler.handleOperation(lc("LC_DEPLOY_2", 42))));
        assertEquals(100, code(handler.handleOperation(lc("LC_READ", 7).put("dataOffset", 0).put("dataLength", 16))));
        // a precondition names a file that must exist
        assertEquals(100, code(handler.handleOperation(deployRequest(7).put("precondition", "00"))));

        assertEquals(0, code(handler.handleOperation(deployRequest(42))));
        assertEquals(103, code(handler.handleOperation(deployRequest(42).put("precondition", "00"))));
        assertEquals(103, code(handler.handleOperation(lc("LC_WRITE", 42).put("dataOffset", 0).put("data", KEY)
                .put("precondition", "00"))));
        // data must fit the file's pages
        assertEquals(4, code(handler.handleOperation(lc("LC_WRITE", 42).put("dataOffset", 32).put("data", KEY))));
        assertEquals(103, code(handler.handleOperation(lc("LC_DELETE", 42).put("precondition", "00"))));
    }
}
