package com.telmerex.mobile.sdk.bridge.operation;

import static com.telmerex.mobile.sdk.filestore.FileStores.closeDatabases;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.telmerex.mobile.sdk.bridge.core.store.CardStore;
import com.telmerex.mobile.sdk.bridge.plugin.rf.RfManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SDK->plugin JSON protocol (caller "SDK") beside the LC bridge on the same session.
 */
@RunWith(RobolectricTestRunner.class)
public class OperationHandler2Test {

    private OperationHandler lcHandler;
    private OperationHandler2 handler;

    private static JSONObject sdk(String operation) throws Exception {
        return new JSONObject().put("operation", operation).put("caller", "SDK").put("apiVersion", 2);
    }

    private static JSONObject activation(String operation, String rfInterface) throws Exception {
        return sdk(operation).put("identifier", 42).put("addressingMode", 0).put("rfInterface", rfInterface);
    }

    /** The nested plugin code of an sdkStatus reply. */
    private static int reason(JSONObject reply) throws Exception {
        return reply.getJSONObject("sdkStatus").getJSONObject("reason").getInt("code");
    }

    @Before
    public void setUp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, true);
        CardStore store = OperationHandlerTest.openStore();
        SessionState session = new SessionState();
        session.initChannels();
        lcHandler = new OperationHandler(store, session);
        handler = new OperationHandler2(store, new RfManager(RuntimeEnvironment.getApplication()), session);
    }

    @After
    public void tearDown() throws Exception {
        closeDatabases();
    }

    @Test
    public void configuresActivatesAndSetsTheStateOfADeployedFile() throws Exception {
        // activation needs the SDK version and the device id first
        JSONObject refused = handler.dispatch(activation("SDK_ACTIVATE_INTERFACE", "hce"));
        assertEquals(0x0A, reason(refused));

        JSONObject set = handler.dispatch(sdk("SDK_SET_CONFIG_PARAM").put("sdkVersion", "0102").put("deviceId", "A1B2C3D4"));
        assertEquals(0, set.getJSONObject("sdkStatus").getInt("code"));
        assertEquals("A1B2C3D4", handler.dispatch(sdk("SDK_GET_CONFIG_PARAM").put("key", "deviceId")).getString("value"));

        assertEquals(0, reason(handler.dispatch(activation("SDK_ACTIVATE_INTERFACE", "hce"))));
        assertEquals(0, reason(handler.dispatch(activation("SDK_DEACTIVATE_INTERFACE", "hce"))));
        // deactivated: a second deactivation is refused
        assertEquals(0x0B, reason(handler.dispatch(activation("SDK_DEACTIVATE_INTERFACE", "hce"))));

        lcHandler.handleOperation(OperationHandlerTest.deployRequest(42));
        JSONObject inventory = handler.dispatch(sdk("SDK_INVENTORY"));
        assertEquals(1, inventory.getJSONArray("files").length());
        assertEquals(42, inventory.getJSONArray("files").getJSONObject(0).getJSONObject("fileName").getLong("projectId"));

        JSONObject fileName = OperationHandlerTest.fileName(42);
        assertEquals(0, reason(handler.dispatch(sdk("SDK_SET_FILE_STATE").put("fileName", fileName)
                .put("fileIsActive", true).put("fileIsDefault", false).put("fileIsProjectDefault", true))));
        JSONObject state = handler.dispatch(sdk("SDK_GET_FILE_STATE").put("fileName", fileName)).getJSONObject("fileStateInfo");
        assertTrue(state.getBoolean("fileIsActive"));
        assertFalse(state.getBoolean("fileIsDefault"));
        assertTrue(state.getBoolean("fileIsProjectDefault"));

        // a new registration drops the files and the device id
        assertEquals(0, reason(handler.dispatch(sdk("SDK_AFTER_REGISTRATION"))));
        assertEquals(0, handler.dispatch(sdk("SDK_INVENTORY")).getJSONArray("files").length());
        assertEquals(0x1E, reason(handler.dispatch(sdk("SDK_GET_FILE_STATE").put("fileName", fileName))));
        assertEquals(0x0A, reason(handler.dispatch(activation("SDK_ACTIVATE_INTERFACE", "hce"))));
    }

    @Test
    public void answersRequestErrorsWithTheirCodes() throws Exception {
        assertEquals(3, handler.dispatch(sdk("SDK_INVENTORY").put("apiVersion", 3)).getJSONObject("status").getInt("code"));
        assertEquals(4, handler.dispatch(sdk("SDK_INVENTORY").put("caller", "LC")).getJSONObject("status").getInt("code"));

        JSONObject unknown = handler.dispatch(sdk("SDK_UNKNOWN"));
        assertEquals(60, unknown.getJSONObject("sdkStatus").getInt("code"));
        assertEquals(2, reason(unknown));

        JSONObject fileName = OperationHandlerTest.fileName(7);
        assertEquals(0x1E, reason(handler.dispatch(sdk("SDK_GET_FILE_STATE").put("fileName", fileName))));
        assertEquals(0x1E, reason(handler.dispatch(sdk("SDK_SET_FILE_STATE").put("fileName", fileName)
                .put("fileIsActive", true).put("fileIsDefault", true).put("fileIsProjectDefault", true))));
        assertEquals(4, reason(handler.dispatch(sdk("SDK_SET_CONFIG_PARAM").put("deviceId", "XYZ"))));
        assertEquals(4, reason(handler.dispatch(sdk("SDK_GET_CONFIG_PARAM").put("key", "color"))));
    }
}
