package stub.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.Base64;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the project talks to (they are not part of it): one small server on
 * loopback at free ports with one shared state ({@link StubState}), serving
 * <ul>
 * <li>over HTTPS at {@link #restUrl()}: the pre-registration
 * {@code public/mobileappserver/PrepareCustomRegistration} (Basic auth of the pre-auth user) and
 * the SDK backend {@code public/v5/sdk/<Endpoint>} (Basic auth of the wallet's technical user);</li>
 * <li>over HTTP at {@link #hotelUrl()}: the hotel server {@code api/v1/requestkey}.</li>
 * </ul>
 * The HTTPS certificate is made for localhost by the JDK's keytool when the server starts;
 * {@link #trustInJvm()} makes the JVM's default trust settings trust it.
 */
public final class StubServer {
    public final StubState state = new StubState();
    private final File keyStoreFile;
    private final File trustStoreFile;
    private final char[] password;
    private HttpsServer https;
    private HttpServer http;

    private StubServer() throws Exception {
        // one certificate per JVM (its trust settings are read once), kept in system properties
        // because each test class may load this class anew
        String dir = System.getProperty("stub.server.dir");
        if (dir == null) {
            dir = Files.createTempDirectory("stub-server").toString();
            System.setProperty("stub.server.password", UUID.randomUUID().toString());
        }
        password = System.getProperty("stub.server.password").toCharArray();
        keyStoreFile = new File(dir, "server.p12");
        trustStoreFile = new File(dir, "trust.p12");
        if (System.getProperty("stub.server.dir") == null) {
            makeCertificate();
            System.setProperty("stub.server.dir", dir);
        }
    }

    /** Starts both listeners on free loopback ports. */
    public static StubServer start() throws Exception {
        StubServer server = new StubServer();
        server.listen();
        return server;
    }

    public void stop() {
        https.stop(0);
        http.stop(0);
    }

    /** Base URL of the pre-registration and SDK backend host, with a trailing slash. */
    public String restUrl() {
        return "https://localhost:" + https.getAddress().getPort() + "/";
    }

    /** Base URL of the hotel server, with a trailing slash. */
    public String hotelUrl() {
        return "http://localhost:" + http.getAddress().getPort() + "/";
    }

    /** Lets the JVM's default trust managers (javax.net.ssl.trustStore) trust the stub's certificate. */
    public void trustInJvm() {
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(password));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private void makeCertificate() throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC",
                "-groupname", "secp256r1", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.getAbsolutePath(),
                "-storepass", new String(password), "-keypass", new String(password))
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", loadKeyStore().getCertificate("stub"));
        try (OutputStream os = new FileOutputStream(trustStoreFile)) {
            trust.store(os, password);
        }
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream is = new FileInputStream(keyStoreFile)) {
            ks.load(is, password);
        }
        return ks;
    }

    private void listen() throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadKeyStore(), password);
        // the JDK's own provider, whatever providers a test run puts first
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        // JSSE reads its EC groups once, through the first provider of "AlgorithmParameters.EC"; a
        // test run (Robolectric) puts providers first that JSSE can't read them from, so the JDK's
        // own providers alone are in place while JSSE sets itself up.
        Provider[] providers = Security.getProviders();
        for (Provider provider : providers) {
            if (!provider.getClass().getModule().isNamed()) {
                Security.removeProvider(provider.getName());
            }
        }
        try {
            ssl.createSSLEngine();
        } finally {
            for (int i = 0; i < providers.length; i++) {
                if (!providers[i].getClass().getModule().isNamed()) {
                    Security.insertProviderAt(providers[i], i + 1);
                }
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::serveRest);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/", this::serveHotel);
        http.start();
    }

    private void serveRest(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/public/mobileappserver/PrepareCustomRegistration")) {
                if (!authorized(ex, state.preauthUser, state.preauthPassword)) {
                    reply(ex, 401, "");
                    return;
                }
                JsonObject request = body(ex).getAsJsonObject("prepareCustomRegistrationRequest");
                JsonObject reply = new JsonObject();
                reply.addProperty("requestId", UUID.randomUUID().toString());
                reply.add("prepareCustomRegistrationResponse", state.prepareCustomRegistration(request));
                reply(ex, 200, reply.toString());
            } else if (path.startsWith("/public/v5/sdk/")) {
                if (!authorized(ex, state.backendUser, state.backendPassword)) {
                    reply(ex, 401, "");
                    return;
                }
                String endpoint = path.substring("/public/v5/sdk/".length());
                String name = Character.toLowerCase(endpoint.charAt(0)) + endpoint.substring(1);
                JsonObject request = body(ex).getAsJsonObject(name + "Request");
                JsonObject response = state.backend(endpoint, request);
                if (response == null) {
                    reply(ex, 404, "");
                    return;
                }
                JsonObject reply = new JsonObject();
                reply.add(name + "Response", response);
                reply(ex, 200, reply.toString());
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            // a request the stub cannot read (bad JSON, missing wrapper or field)
            reply(ex, 400, "");
        }
    }

    private void serveHotel(HttpExchange ex) throws IOException {
        try {
            if (ex.getRequestURI().getPath().equals("/api/v1/requestkey")) {
                JsonObject reply = new JsonObject();
                reply.addProperty("IsValidRequest", state.requestKey(body(ex)));
                reply(ex, 200, reply.toString());
            } else {
                reply(ex, 404, "");
            }
        } catch (RuntimeException e) {
            reply(ex, 400, "");
        }
    }

    private static boolean authorized(HttpExchange ex, String user, String password) {
        if (user == null) {
            return true;
        }
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return expected.equals(ex.getRequestHeaders().getFirst("Authorization"));
    }

    private static JsonObject body(HttpExchange ex) throws IOException {
        return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.getResponseHeaders().set("X-Correlation-Id", UUID.randomUUID().toString());
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
