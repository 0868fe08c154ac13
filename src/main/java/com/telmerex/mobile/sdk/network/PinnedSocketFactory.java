package com.telmerex.mobile.sdk.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Helper factory implementation, which allows configuration of SSL/TLS protocol and cipher-suites.
 */
public class PinnedSocketFactory extends SSLSocketFactory {
    /**
     * Set once by a constructor. Every socket is created from this context and then adjusted by
     * restrictProtocols.
     */
    private SSLContext sslContext;

    /**
     * Constructor to be used for default settings.
     */
    public PinnedSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        initContext(null, null, null);
    }

    /**
     * Constructor to be used for custom settings.
     *
     * @param keyManagers   Custom key managers.
     * @param trustManagers Custom trust managers.
     * @param secureRandom  Custom random generator.
     */
    public PinnedSocketFactory(KeyManager[] keyManagers,
            TrustManager[] trustManagers,
            SecureRandom secureRandom)
            throws KeyManagementException, NoSuchAlgorithmException {
        initContext(keyManagers, trustManagers, secureRandom);
    }

    /**
     * Sets up the internal SSL context with custom settings.
     *
     * @param keyManagers   Custom key managers.
     * @param trustManagers Custom trust managers.
     * @param secureRandom  Custom random generator.
     */
    private void initContext(KeyManager[] keyManagers,
            TrustManager[] trustManagers, SecureRandom secureRandom)
            throws NoSuchAlgorithmException, KeyManagementException {
        // Null key managers, trust managers or random make SSLContext.init fall back to the
        // provider defaults.
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers, trustManagers, secureRandom);
    }

    /**
     * Enables the supported protocols from TLS 1.2 on and the supported cipher-suites except
     * anonymous, export, null, RC4, single DES and TLS_FALLBACK_SCSV on an existing socket.
     *
     * @param socket The target socket.
     * @return The same socket with configured settings.
     */
    private Socket restrictProtocols(Socket socket) {
        // Sockets that are not an SSLSocket are returned unchanged.
        if (socket instanceof SSLSocket) {
            SSLSocket sslSocket = (SSLSocket) socket;
            sslSocket.setEnabledProtocols(Arrays.stream(sslSocket.getSupportedProtocols())
                    .filter(p -> !p.startsWith("SSL") && !p.equals("TLSv1")
                            && !p.equals("TLSv1.1"))
                    .toArray(String[]::new));
            String[] supportedCipherSuites = sslSocket.getSupportedCipherSuites();
            // TLS_FALLBACK_SCSV is a signalling value rather than a real cipher suite, so it is
            // left out of the enabled list.
            String[] enabledCipherSuites = Arrays.stream(supportedCipherSuites)
                    .filter(cs -> !cs.equals("TLS_FALLBACK_SCSV"))
                    .filter(cs -> !cs.contains("_anon_") && !cs.contains("_NULL_")
                            && !cs.contains("_EXPORT") && !cs.contains("_RC4_")
                            && !cs.contains("_DES_") && !cs.contains("_DES40_"))
                    .toArray(String[]::new);
            sslSocket.setEnabledCipherSuites(enabledCipherSuites);
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These reflect the context's own defaults, not the list set by restrictProtocols.
        return sslContext.getSocketFactory().getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return sslContext.getSocketFactory().getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException {
        // Every createSocket overload passes through restrictProtocols, so all sockets get the
        // same protocols and suites.
        return restrictProtocols(sslContext.getSocketFactory().
                createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return restrictProtocols(sslContext.getSocketFactory().
                createSocket(address, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return restrictProtocols(sslContext.getSocketFactory().
                createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return restrictProtocols(sslContext.getSocketFactory().createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return restrictProtocols(sslContext.getSocketFactory().createSocket(host, port));
    }
}
