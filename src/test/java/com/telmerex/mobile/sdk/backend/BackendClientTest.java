/*
 * Runs BackendClient's operations over HTTPS against one StubServer shared by the whole class, set
 * up with backend and pre-registration credentials and one wallet definition. Each test gets a
 * client whose callback slots are all the same Recorder, which logs every callback as an Event. A
 * test starts an operation and then awaits the named event; awaiting runs the main looper until
 * the asynchronous answer has been delivered. Instances are created by first fetching a token
 * straight from the pre-registration endpoint, then initiating registration through the client
 * and, if asked, completing it.
 */
package com.telmerex.mobile.sdk.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.telmerex.mobile.sdk.config.ConfigurationException;
import com.telmerex.mobile.sdk.filecontract.FileAccess;
import com.telmerex.mobile.sdk.filecontract.FileConverter;
import com.telmerex.mobile.sdk.filecontract.FileSession;
import com.telmerex.mobile.sdk.json.ConfirmationMethod;
import com.telmerex.mobile.sdk.json.DataPackage;
import com.telmerex.mobile.sdk.json.OsType;
import com.telmerex.mobile.sdk.json.PushType2;
import com.telmerex.mobile.sdk.listener.DeviceInfoCallback;
import com.telmerex.mobile.sdk.listener.HceControl;
import com.telmerex.mobile.sdk.listener.HceStateListener;
import com.telmerex.mobile.sdk.listener.LcMessageCallback;
import com.telmerex.mobile.sdk.listener.OperationResultCallback;
import com.telmerex.mobile.sdk.listener.RfCallback;
import com.telmerex.mobile.sdk.model.CallbackException;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.RfInterfaces;
import com.telmerex.mobile.sdk.model.SdkStatus2;
import com.telmerex.mobile.sdk.model.SecurityCategory2;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.StubServer;
import stub.server.StubState;

/**
 * Every backend operation of BackendClient, through BackendConnection and the callback/ handlers,
 * against the stand-in backend (stubs/stub/server) over HTTPS with pinning off.
 */
@RunWith(RobolectricTestRunner.class)
public class BackendClientTest {
    /**
     * The wallet id goes both into the server's definition and into each public registration id,
     * for example "custom#4711-phone2".
     */
    private static final long WALLET = 4711;
    private static final long PROJECT = 900;
    /**
     * The field is static, so the server starts once for the class and keeps state across tests;
     * each test uses its own device name to get a separate instance.
     */
    private static StubServer server;

    /**
     * JUnit builds a new test object for every test, so each test starts with an empty Recorder.
     */
    private final Recorder rec = new Recorder();
    private BackendClient client;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        server.trustInJvm();
        // The backend pair must match the user and password that newClient passes, and the
        // pre-registration pair must match the Basic header that prepare sends. Any other password
        // draws the 401 that httpErrorIsReported expects.
        server.state.backendUser = "tech";
        server.state.backendPassword = "secret";
        server.state.preauthUser = "pre";
        server.state.preauthPassword = "auth";
        server.state.addDefinition(WALLET, PROJECT, "guestKey", "Guest key");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        client = newClient("secret");
    }

    /**
     * Hands the one Recorder to all nine callback parameters. The password parameter lets a test
     * build a client that the server rejects.
     */
    private BackendClient newClient(String password) throws Exception {
        BackendClient c = new BackendClient(rec, rec, rec, rec, rec, rec, rec, rec, rec);
        c.initialize(server.restUrl() + "public/", "tech", password, false, new Certificate[0], "1.2.3");
        return c;
    }

    @Test
    public void registerWithWrongTokenFails() throws Exception {
        String id = registeredInstance("phone2", false);
        client.register(id, "not-the-token");
        Event failed = rec.await("onRegisterFailed");
        // The server's refusal comes back as a remote error whose reason code is the stub's
        // WRONG_TOKEN, and the server leaves the instance unregistered.
        assertEquals(SdkStatus2.StatusCode.BACKEND_REMOTE_ERROR, failed.status.getCode());
        assertEquals(StubState.WRONG_TOKEN, failed.status.getReason().getCode());
        assertFalse(server.state.instance(id).registered);
    }

    @Test
    public void httpErrorIsReported() throws Exception {
        String id = registeredInstance("phone7", true);
        // The wrong password gets HTTP 401. The client reports it as BACKEND_HTTP_ERROR and
        // carries the HTTP code as the reason code.
        newClient("wrong").synchronizeNeonFiles(id, false);
        Event failed = rec.await("onStatus");
        assertEquals(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, failed.status.getCode());
        assertEquals(401, failed.status.getReason().getCode());
    }

    @Test
    public void rejectedFileIsReportedToTheBackend() throws Exception {
        String id = registeredInstance("phone8", true);
        // Makes Recorder.setState throw a CORE_ERROR CallbackException for every file the sync
        // hands over.
        rec.rejectFiles = true;
        // The server keeps results from earlier tests, so this index marks the first report added
        // by this test.
        int before = server.state.operationResults.size();
        client.synchronizeNeonFiles(id, false);
        assertEquals(SdkStatus2.StatusCode.CORE_ERROR, rec.await("onStatus").status.getCode());
        assertTrue(rec.await("onOperationResult").status.isOk());
        JsonObject report = server.state.operationResults.get(before);
        assertEquals(id, report.get("mobileAppInstanceId").getAsString());
        assertEquals(1, report.getAsJsonObject("status").get("code").getAsInt());
        // 36 characters is the length of a UUID in canonical text form: 32 hex digits plus 4
        // hyphens.
        assertEquals(36, report.get("correlationId").getAsString().length());
    }

    @Test
    public void onlyHttpsUrlsAreAccepted() {
        BackendClient c = new BackendClient(rec, rec, rec, rec, rec, rec, rec, rec, rec);
        try {
            // The stub's hotel URL is refused at initialize with a ConfigurationException carrying
            // BACKEND_ERROR.
            c.initialize(server.hotelUrl(), "tech", "secret", false, new Certificate[0], "1.2.3");
            fail();
        } catch (ConfigurationException e) {
            assertEquals(SdkStatus2.StatusCode.BACKEND_ERROR, e.getStatus().getCode());
        }
        // not initialised: the request is refused locally
        c.unregister("any");
        // The refused call is still answered through its callback, with BACKEND_ERROR.
        assertEquals(SdkStatus2.StatusCode.BACKEND_ERROR, rec.await("onUnregisterDone").status.getCode());
    }

    /** A new instance of the wallet: initiated, and registered if asked. */
    private String registeredInstance(String device, boolean register) throws Exception {
        String publicId = "custom#" + WALLET + "-" + device;
        // register must present this token; registerWithWrongToken presents a different one.
        String token = prepare(publicId);
        client.initiateRegistration(WALLET, null, PushType2.NONE, publicId, new RfInterfaces(true, true, false, true),
                ConfirmationMethod.NONE, "1.2.3", OsType.ANDROID, "14", "Vendor", "Model", SecurityCategory2.SW_PROTECTION);
        // The new instance id arrives as the message text of onInitiateRegistrationDone.
        String id = rec.await("onInitiateRegistrationDone").text;
        if (register) {
            client.register(id, token);
            rec.await("onRegisterDone");
        }
        return id;
    }

    /** The pre-registration the mobile-key module makes before initiateRegistration. */
    private static String prepare(String publicId) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server.restUrl()
                + "public/mobileappserver/PrepareCustomRegistration").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // The Basic credentials must be the pre-registration pair set in startServer, not the
        // backend user's pair.
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                "pre:auth".getBytes(StandardCharsets.UTF_8)));
        // try-with-resources closes the stream, which completes the request body before the
        // response is read.
        try (OutputStream os = c.getOutputStream()) {
            os.write(("{\"prepareCustomRegistrationRequest\":{\"publicRegistrationId\":\"" + publicId + "\"}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // For an HTTP error status, getInputStream throws an IOException, so a failed preparation
        // fails the calling test.
        String body = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new JSONObject(body).getJSONObject("prepareCustomRegistrationResponse").getString("token");
    }

    /**
     * One recorded callback: its name, its status, and text, which holds the message of callbacks
     * that carry one and is null otherwise.
     */
    private static final class Event {
        final String name;
        final SdkStatus2 status;
        final String text;

        Event(String name, SdkStatus2 status, String text) {
            this.name = name;
            this.status = status;
            this.text = text;
        }
    }

    /** The SDK side the backend client reports to, recording each call. */
    private static final class Recorder implements HceControl, HceStateListener, RfCallback, LcMessageCallback,
            DeviceInfoCallback, OperationResultCallback, FileAccess, FileConverter, FileSession {
        /**
         * Events are kept in arrival order. add and the scan in await both lock the Recorder, so
         * an insert never overlaps a removal.
         */
        final List<Event> events = new ArrayList<>();
        final List<DataPackage> files = new ArrayList<>();
        /**
         * exportChanges hands out this array; commit replaces it with an empty one and rollback
         * leaves it unchanged.
         */
        JSONArray pending = new JSONArray();
        long version;
        boolean active;
        boolean rejectFiles;

        synchronized void add(String name, SdkStatus2 status, String text) {
            events.add(new Event(name, status, text));
        }

        /** Runs the main looper (where BackendRequest posts) until the named call arrives. */
        Event await(String name) {
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                // the fake clock moves on, for SyncTask's follow-up request after "done" ms
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                synchronized (this) {
                    for (int i = 0; i < events.size(); i++) {
                        if (events.get(i).name.equals(name)) {
                            return events.remove(i);
                        }
                    }
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            throw new AssertionError("no " + name + " in " + events.size() + " events");
        }

        @Override public void start() throws CallbackException { }
        @Override public void onInitiateRegistrationDone(SdkStatus2 s, String m) { add("onInitiateRegistrationDone", s, m); }
        @Override public void onInitiateRegistrationFailed(SdkStatus2 s, boolean b) { add("onInitiateRegistrationFailed", s, null); }
        @Override public void onRegisterDone(SdkStatus2 s, String m) { add("onRegisterDone", s, m); }
        @Override public void onRegisterFailed(SdkStatus2 s) { add("onRegisterFailed", s, null); }
        @Override public void onUnregisterDone(SdkStatus2 s) { add("onUnregisterDone", s, null); }
        @Override public void setActive(boolean a) { active = a; }
        @Override public void onRequestAddFileDone(SdkStatus2 s) { add("onRequestAddFileDone", s, null); }
        @Override public void onRequestRemoveFileDone(SdkStatus2 s) { add("onRequestRemoveFileDone", s, null); }
        @Override public void onStatus(SdkStatus2 s) { add("onStatus", s, null); }
        @Override public void onLcMessageResult(SdkStatus2 s) { add("onLcMessageResult", s, null); }
        @Override public void onOperationResult(SdkStatus2 s) { add("onOperationResult", s, null); }

        @Override public void setVersion(long v) { version = v; }
        @Override public long getVersion() { return version; }
        @Override public List getHistory() { return new ArrayList(); }

        /**
         * When rejectFiles is set, the package is refused with CORE_ERROR and reason 77, which
         * rejectedFileIsReportedToTheBackend expects as the onStatus code. Otherwise the package
         * is kept in files.
         */
        @Override
        public void setState(DataPackage p) throws CallbackException {
            if (rejectFiles) {
                throw new CallbackException(new SdkStatus2(SdkStatus2.StatusCode.CORE_ERROR, new ErrorReason(77, "rejected")));
            }
            files.add(p);
        }

        /**
         * Returns its input unchanged, so files pass through as the backend sent them.
         */
        @Override public JSONArray convert(JSONArray in) { return in; }
        @Override public void commit() { pending = new JSONArray(); }
        @Override public void rollback() { }
        @Override public JSONArray exportChanges() { return pending; }
    }
}
