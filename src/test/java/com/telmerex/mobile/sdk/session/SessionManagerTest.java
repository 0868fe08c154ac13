/*
 * Runs SessionManager's registration and file synchronisation against a StubServer started once
 * per class. The core Callback is replaced by a proxy that records every call and answers the few
 * this test relies on. registeredSession goes through initiateRegistration and register and waits
 * for setPendingRegistration and finishRegistration. The test then requests a file, synchronises,
 * reads the file back through PluginAdapter.resolveAlias, removes it and synchronises again. await
 * drives Robolectric's main looper in 10 ms steps and polls the calls list, which the proxy may
 * fill from other threads, so both sides lock on that list.
 */
package com.telmerex.mobile.sdk.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.telmerex.mobile.sdk.control.ResultCode;
import com.telmerex.mobile.sdk.core.Callback;
import com.telmerex.mobile.sdk.device.DeviceInfo;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.FileIdentifier;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;
import com.telmerex.mobile.sdk.model.ShtFilename;
import com.telmerex.mobile.sdk.model2.OsType;
import com.telmerex.mobile.sdk.model2.PushType2;
import com.telmerex.mobile.sdk.plugin3.PluginAdapter;

import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;
import stub.server.StubState;

/**
 * The session path as SdkController drives it: SessionManager with the real adapters and
 * BackendClient against the stand-in backend; the core is a recording Callback.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionManagerTest {
    /**
     * Wallet id used both for the server's file definition and inside the public registration id.
     */
    private static final long WALLET = 815;
    private static StubServer server;

    /**
     * Each entry is {method name, argument array}. await removes the first match, so each recorded
     * call is consumed at most once.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * Set from setPendingRegistration's second argument, and returned by the proxy for both
     * getPendingRegistration and getMobileAppInstanceId.
     */
    private String instanceId;
    /**
     * Null until a test sets it; while it is null, communicatePlugin answers null.
     */
    private PluginAdapter plugin;
    /**
     * Round-trips getMetadataVersion and setMetadataVersion, starting at 0.
     */
    private long version;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        server.trustInJvm();
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        // Definition for project 33 named "roomKey", which the test later requests through
        // FileIdentifier(33, "roomKey").
        server.state.addDefinition(WALLET, 33, "roomKey", "Room key");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The core as SessionManager and PluginAdapter call it; communicatePlugin as SdkController's. */
    private Callback core() {
        // Each call is recorded before dispatch, so calls answered with the default null are still
        // visible to await.
        return (Callback) Proxy.newProxyInstance(Callback.class.getClassLoader(),
                new Class<?>[]{Callback.class}, (proxy, method, args) -> {
                    synchronized (calls) {
                        calls.add(new Object[]{method.getName(), args});
                    }
                    switch (method.getName()) {
                        case "getDeviceInfo":
                            return new DeviceInfo("Vendor", "Model", "14", "2.0.0", PushType2.FCM, "push",
                                    new RfInterfaces(true, true, false, true), OsType.ANDROID, SecurityCategory2.SW_PROTECTION);
                        case "getPendingRegistration":
                        case "getMobileAppInstanceId":
                            return instanceId;
                        case "getMetadataVersion":
                            return version;
                        case "setMetadataVersion":
                            // A long argument arrives boxed in args, hence the cast to Long.
                            version = (Long) args[0];
                            return null;
                        case "getMigrationInfo":
                            return new ArrayList<>();
                        case "getPendingLcMessages":
                            return new JSONArray();
                        case "communicatePlugin":
                            // Hands the request text to the real PluginAdapter, so plugin
                            // operations during synchronisation act on the same store the test
                            // reads later.
                            return plugin == null ? null : plugin.resolveAlias((String) args[0]);
                        default:
                            // Every other call, including the ones await waits for, returns null.
                            // A method with a primitive return type would then throw
                            // NullPointerException in the proxy.
                            return null;
                    }
                });
    }

    /** SessionManager as SdkController configures it, with a registered instance of the device. */
    private SessionManager registeredSession(Callback core, String device) throws Exception {
        SessionManager session = new SessionManager();
        session.setCallback(core);
        session.setSdkVersion("2.0.0");
        // SdkController.configureBackend with start(walletId, user, password, url)'s last three
        session.setBackendUrl(server.restUrl() + "public/");
        session.setCertificates(false, new Certificate[0]);
        session.setBackendUser("tech");
        session.setBackendPassword("secret");

        // For device "reader" this gives "custom#" + WALLET + "-reader", which the server must
        // record unchanged.
        String publicId = "custom#" + WALLET + "-" + device;
        // as SdkController.startRegistration passes them: push token second, public id fourth
        session.initiateRegistration(WALLET, "push", PushType2.FCM, publicId, new RfInterfaces(true, true, false, true),
                ConfirmationMethod.EMAIL);
        // The second argument, index 1, is the instance id used to look the registration up on the
        // server.
        Object[] pending = await("setPendingRegistration");
        instanceId = (String) pending[1];
        StubState.Instance instance = server.state.instance(instanceId);
        assertEquals(publicId, instance.publicRegistrationId);
        assertEquals("push", instance.deviceInfo.get("pushId").getAsString());
        assertEquals("Model", instance.deviceInfo.get("phoneModel").getAsString());

        // Registration completes with the token the server expects. finishRegistration's second
        // argument must equal the device id the server recorded.
        session.register(instance.expectedToken);
        Object[] finished = await("finishRegistration");
        assertEquals(instance.deviceId, finished[1]);
        return session;
    }

    @Test
    public void aDeployedFileLandsInTheReaderSideFileStore() throws Exception {
        Callback core = core();
        // the reader-side plugin as SdkController.start sets it up
        plugin = new PluginAdapter(RuntimeEnvironment.getApplication());
        plugin.setStatusListener(core);
        plugin.disconnect();
        plugin.sendCommand(SecurityCategory2.SW_PROTECTION);
        SessionManager session = registeredSession(core, "reader");
        session.requestAddFileWithParams(new FileIdentifier(33, "roomKey"), Collections.emptyList());
        await("notifyRequestAddFileDone");

        // the answer that deploys the file carries its LC_DEPLOY_2; the follow-up brings the result
        session.synchronizeNeonFiles(false);
        // Argument 0 of onNeonFilesSynchronized is the SdkStatus2 of the run.
        assertTrue(((SdkStatus2) await("onNeonFilesSynchronized")[0]).isOk());
        // Takes the first operation the server recorded for this instance; the next line checks
        // that it is the deploy.
        StubState.SeOperation deploy = server.state.instance(instanceId).seOperations.values().iterator().next();
        assertEquals("LC_DEPLOY_2", deploy.request.get("operation").getAsString());
        JSONObject result = new JSONObject(deploy.result);
        // The full result is the assertion message, so a nonzero code shows the whole answer.
        assertEquals(result.toString(), 0, result.getJSONObject("status").getInt("code"));

        // the store holds the stub's content: all of it, read back through the same plugin call
        JSONObject name = new JSONObject(deploy.request.get("mainFileName").toString());
        // Builds an LC_READ_2 request for 32 bytes from offset 0 of the deployed file, named
        // exactly as in the deploy request.
        String readRequest = new JSONObject().put("operation", "LC_READ_2").put("apiVersion", 3).put("caller", "LC")
                .put("mainFileName", name).put("fileList", new JSONArray().put(new JSONObject().put("fileName", name)
                        .put("dataOffset", 0).put("dataLength", 32))).toString();
        JSONObject read = new JSONObject(plugin.resolveAlias(readRequest));
        assertEquals(read.toString(), 0, read.getJSONObject("status").getInt("code"));
        JSONObject file = read.getJSONArray("fileList").getJSONObject(0);
        StubState.KeyFile content = deploy.file.keyFile;
        // hex() always writes lowercase, so lowercasing the plugin's text makes the comparison
        // independent of its letter case.
        assertEquals(hex(content.data), file.getString("data").toLowerCase());
        // The plugin reports a hash of keyRW, compared against StubState.KeyFile.hash of the same
        // key, not the key itself.
        assertEquals(hex(StubState.KeyFile.hash(content.keyRW)), file.getString("keyK2RWHash").toLowerCase());
        assertEquals(hex(content.keyDeriveInfo), file.getString("keyDeriveInfo").toLowerCase());

        // a removed file is deleted from the store by the next synchronisation's LC_DELETE_2
        session.requestRemoveFile(new ShtFilename(33, deploy.file.fileId));
        await("notifyRequestRemoveFileDone");
        session.synchronizeNeonFiles(false);
        assertTrue(((SdkStatus2) await("onNeonFilesSynchronized")[0]).isOk());
        // The delete is expected under the next operation id, deploy.id + 1.
        StubState.SeOperation delete = server.state.instance(instanceId).seOperations.get(deploy.id + 1);
        assertEquals("LC_DELETE_2", delete.request.get("operation").getAsString());
        assertEquals(delete.result, 0, new JSONObject(delete.result).getJSONObject("status").getInt("code"));
        // The same read request used before now answers FILE_NOT_FOUND, showing the file left the
        // store.
        assertEquals(ResultCode.FILE_NOT_FOUND.getCode(),
                new JSONObject(plugin.resolveAlias(readRequest)).getJSONObject("status").getInt("code"));
    }

    /**
     * Each byte becomes two lowercase hex digits; %x adds 256 to a negative Byte, so {(byte) 0xAB,
     * 0x01} gives "ab01".
     */
    private static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    /** Runs the main looper until the core gets the named call; returns its arguments. */
    private Object[] await(String name) throws InterruptedException {
        // Gives up after 20 seconds of wall time with an AssertionError naming the call.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // the fake clock moves on, for SyncTask's follow-up request after "done" ms
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            synchronized (calls) {
                // Scans from the oldest call so the earliest match is returned. Removing it makes
                // a later await for the same name wait for a new call.
                for (int i = 0; i < calls.size(); i++) {
                    if (calls.get(i)[0].equals(name)) {
                        return (Object[]) calls.remove(i)[1];
                    }
                }
            }
            // A real sleep gives threads outside the looper time to record their calls before the
            // next scan.
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }
}
