package com.telmerex.mobile.sdk.network;

import android.os.Handler;
import android.util.Base64;

import com.telmerex.mobile.sdk.callback.ResponseHandler;
import com.telmerex.mobile.sdk.exception.BackendException;
import com.telmerex.mobile.sdk.json.ResultCode;
import com.telmerex.mobile.sdk.model.ErrorReason;
import com.telmerex.mobile.sdk.model.SdkStatus2;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import lombok.SneakyThrows;

import org.json.JSONObject;

/**
 * Representation of a connection to the backend.
 */
public class BackendConnection {
    private final Handler handler;
    private final String baseUrl;
    private final String clientVersion;
    private final boolean useCertificatePinning;
    private final Certificate[] certificates;

    private boolean authEnabled = false;
    private String authHeader;

    private PinnedSocketFactory sslSocketFactory = null;

    /**
     * Main constructor
     *
     * @param timeoutHandler        Handler to post callbacks on
     * @param baseUrl               Base URL of the target backend
     * @param user                  Service user Name
     * @param password              Service user Password
     * @param useCertificatePinning Use SSL certificate pinning
     * @param certificates          The certificates, which should be pinned
     * @param clientVersion         The version sent in the User-Agent header
     */
    public BackendConnection(Handler timeoutHandler, String baseUrl, String user,
            String password, boolean useCertificatePinning, Certificate[] certificates,
            String clientVersion) {
        this.handler = timeoutHandler;
        this.baseUrl = baseUrl;
        this.clientVersion = clientVersion;
        this.useCertificatePinning = useCertificatePinning;
        // The array is copied so later changes to the caller's array do not affect pinning. Null
        // becomes an empty array, so certificates is never null after this line.
        this.certificates = certificates != null ? certificates.clone() : new Certificate[]{};
        // Basic auth is only enabled when both parts are non-null and non-empty. Otherwise no
        // Authorization header is sent.
        if (user != null && !"".equals(user) && password != null
                && !"".equals(password)) {
            this.authEnabled = true;
            // NO_WRAP keeps the encoded value on one line, because a line break would corrupt the
            // header. Example: "a" and "b" give "a:b", which encodes to "YTpi".
            this.authHeader = Base64.encodeToString(
                    String.format("%s:%s", user, password).getBytes(
                            StandardCharsets.UTF_8), Base64.NO_WRAP);
        }
        initSslFactory();
    }

    /**
     * Initialize the internal SSL/TLS socket factory.
     */
    @SneakyThrows
    private void initSslFactory() {
        try {
            // no pinning selected? use default trust manager
            if (!useCertificatePinning) {
                // Without pinning, the context gets null trust managers, so the platform's default
                // trust store decides.
                sslSocketFactory = new PinnedSocketFactory();
                return;
            }

            // add all certificates to internal keystore
            KeyStore keyStore = KeyStore.getInstance("BKS");
            // Loading with null creates an empty keystore, so only the certificates added below
            // are trusted.
            keyStore.load(null);
            if (certificates != null) {
                for (Certificate certificate : certificates) {
                    try {
                        // The subject DN is the alias, so of two certificates with the same
                        // subject only the last one is kept. A certificate that is not X509 fails
                        // the cast and is skipped.
                        keyStore.setCertificateEntry(
                                ((X509Certificate) certificate).getSubjectDN().getName(),
                                certificate);
                    } catch (Exception ignored) { /* skip certificates that cannot be added */ }
                }
            }

            // create`TrustManager` to trust certificates in `KeyStore`
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // initialize custom socket factory with only trusted managers (no client auth)
            sslSocketFactory = new PinnedSocketFactory(null, trustManagers, null);
        } catch (Exception e) {
            // SneakyThrows lets this BackendException leave the constructor without a throws
            // clause.
            throw JsonUtils.wrapError(e);
        }
    }

    /**
     * Send a request to the backend without blocking the current thread.
     *
     * @param endpoint          Target backend actions
     * @param parsedRequestBody The parsedRequestBody
     * @param responseHandler   Response callback
     */
    public void sendRequest(String endpoint,
            JSONObject parsedRequestBody,
            ResponseHandler responseHandler) {
        // BackendRequest first posts the result to the main looper. This lambda then hands it to
        // responseHandler on the handler given to the constructor.
        BackendRequest request = new BackendRequest(this,
                result -> handler.post(() -> responseHandler.handle(result)));
        request.send(endpoint, parsedRequestBody);
    }

    /**
     * Get the base URL of this backend connection.
     *
     * @return The base URL
     */
    public String getBaseUrl() {
        return this.baseUrl;
    }

    /**
     * Add the Basic authentication header to target connection, if credentials were given.
     *
     * @param connection Target connection
     */
    public void applyAuthHeader(HttpsURLConnection connection) {
        if (this.authEnabled) {
            connection.setRequestProperty("Authorization", "Basic " + this.authHeader);
        }
    }

    /**
     * Add User-Agent header to target connection.
     *
     * @param connection Target connection
     */
    public void applyUserAgent(HttpsURLConnection connection) {
        connection.setRequestProperty("User-Agent", "TelmerexMobileSdk/V" + clientVersion);
    }

    /**
     * Open an HTTPS connection to the given URL using the internal socket factory.
     *
     * @param path Full target URL
     * @return Initialized connection
     * @throws BackendException If the connection cannot be opened
     */
    public HttpsURLConnection openConnection(String path) throws BackendException {
        try {
            URL url = new URL(path);
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // Both timeouts are in milliseconds: 60 * 1000 is 60 seconds.
            connection.setConnectTimeout(60 * 1000);
            connection.setReadTimeout(60 * 1000);
            if (this.sslSocketFactory == null) {
                initSslFactory();
            }
            connection.setSSLSocketFactory(sslSocketFactory);
            return connection;
        } catch (IOException e) {
            // Malformed URLs end up here too, since MalformedURLException is an IOException.
            String description = String.format("Problem opening URL connection: %s",
                    e.getLocalizedMessage());
            ErrorReason reason = new ErrorReason(ResultCode.HTTP_NETWORK_PROBLEM.getCode(),
                    description);
            SdkStatus2 status = new SdkStatus2(SdkStatus2.StatusCode.BACKEND_HTTP_ERROR, reason);
            throw new BackendException(status);
        }
    }
}
