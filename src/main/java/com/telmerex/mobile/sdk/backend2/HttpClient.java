package com.telmerex.mobile.sdk.backend2;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.io.IOException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.telmerex.mobile.sdk.network.PinnedSocketFactory;

import org.json.JSONObject;

/**
 * Holds the base URL, credentials and configured client that every HttpTask uses.
 */
public class HttpClient
{
    private String baseUrl;
    private OkHttpClient client;
    private String authToken;
    private boolean authEnabled = false;
    private boolean useCustomTrust;
    private Certificate[] certificates;

    /**
     * Constructs a backend connector.
     *
     * @param baseUrl Backend base URL
     * @param userName The user-name to use for authentication with the backend.
     * @param password The password to use for authentication with the backend.
     * @param customTrust If true, only the specified certificates are trusted.
     * System-wide CA certificates are ignored.
     * @param certificates Trusted CA certificates to use, if customTrust is true.
     */
    public HttpClient(final String baseUrl, String userName, String password, boolean customTrust, Certificate[] certificates) throws SdkException
    {
        this.baseUrl = baseUrl;
        this.useCustomTrust = customTrust;

        if (certificates != null) {
            // Copied, so later changes to the caller's array do not alter the trusted set. A null
            // array becomes empty.
            this.certificates = certificates.clone();
        } else {
            this.certificates = new Certificate[0];
        }

        // Auth is enabled only when both user name and password are non-empty. Otherwise no
        // Authorization header is ever added.
        if (userName != null && !"".equals(userName) &&
                password != null && !"".equals(password)) {
            authEnabled = true;
            authToken = Credentials.basic(userName, password);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // TLS is set up first. If it fails, construction aborts with an SdkException.
        configureTls(builder);

        //Timeout after 60 seconds
        int timeoutSeconds = 60;

        // The same 60-second limit goes to all three timeout settings of the builder.
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        builder.readTimeout(timeoutSeconds, TimeUnit.SECONDS);
        builder.writeTimeout(timeoutSeconds, TimeUnit.SECONDS);

        if (authEnabled) {
            addAuthenticator(builder);
        }
        client = builder.build();
    }

    /**
     * Initiates an asynchronous HTTP request to a backend and invokes the
     * specified {@link ResponseListener} upon completion.
     *
     * @param relativeUrl    relative URL (no slash at start!)
     * @param bodyJson       JSON body to be POSTed with the request
     * @param responseListener   closure that is called when the request completes or fails
     */
    public void postJson(String relativeUrl, final JSONObject bodyJson, final ResponseListener responseListener)
    {
        final HttpTask task = new HttpTask(this, new ResponseListener() {
            @Override
            public void onResponse(Result<JSONObject> result)
            {
                responseListener.onResponse(result);
            }
        });

        // Runs asynchronously. The listener receives the Result from onPostExecute on the main
        // thread.
        task.execute(relativeUrl, bodyJson);
    }

    /**
     * Returns the base URL (excluding the relative path to the backend
     * functions)
     */

    public String getBaseUrl()
    {
        return baseUrl;
    }

    public void addAuthenticator(OkHttpClient.Builder client)
    {
        if (authEnabled) {
            client.authenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) throws IOException {
                    // Rebuilds the request with the Authorization header only when its current
                    // header differs from authToken. Otherwise it returns null.
                    if (!authToken.equals(response.request().header("Authorization"))) {
                        Request request = response.request().newBuilder()
                                .header("Authorization", authToken)
                                .build();
                        return request;
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Adds the header to every request up front when auth is enabled.
     */
    public Request addAuthHeader(Request request)
    {
        if (authEnabled) {
            request = request.newBuilder().header("Authorization", authToken).build();
        }
        return request;
    }

    public OkHttpClient getClient()
    {
        return client;
    }

    private void configureTls(OkHttpClient.Builder clientBuilder) throws SdkException
    {
        try {
            PinnedSocketFactory sslSocketFactory = null;
            X509TrustManager trustManager = null;

            if (useCustomTrust) {
                TrustManagerFactory trustManagerFactory = null;

                // Starts from an empty BKS keystore, so only the given certificates are trusted
                // and system CAs are left out.
                KeyStore trustedKeyStore = KeyStore.getInstance("BKS");

                trustedKeyStore.load(null);

                // Aliases are subject DN names, so certificates sharing a subject overwrite each
                // other. A certificate that fails the X509 cast or the insert is skipped.
                if (certificates != null)
                    for (Certificate cert : certificates)
                        try {
                            trustedKeyStore.setCertificateEntry(((X509Certificate) cert).getSubjectDN().getName(), cert);
                        } catch (Exception e) {

                        }

                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustedKeyStore);

                sslSocketFactory = new PinnedSocketFactory(null, trustManagerFactory.getTrustManagers(), null);

                trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            } else {
                sslSocketFactory = new PinnedSocketFactory();

                TrustManagerFactory trustManagerFactory = null;

                trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null keystore makes the factory use the platform's default CA set.
                trustManagerFactory.init((KeyStore) null);

                trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            }

            clientBuilder.sslSocketFactory(sslSocketFactory, trustManager);
        } catch (Exception e) {
            // Any setup failure, including a missing BKS keystore type, becomes BACKEND_ERROR with
            // GENERAL_ERROR.
            throw ResponseHelper.fromThrowable(e);
        }
    }

    public boolean isCustomTrust() {
        return useCustomTrust;
    }
}
