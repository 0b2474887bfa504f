/*
 * TLS socket factory for the cz.msebera HttpClient. It creates every socket from its own
 * SSLContext, whose trust manager passes each check to the platform's default X509TrustManager.
 * getFixedSocketFactory builds one with an empty keystore and the browser-compatible hostname
 * verifier. If any step throws, it falls back to the library's default factory.
 */
package com.loopj.android.http;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// SSL socket factory that checks server certificates against the platform's trusted CAs.
public class i extends SSLSocketFactory {
    /**
     * Field initializers run before the constructor body, so a missing TLS provider surfaces as
     * the constructor's NoSuchAlgorithmException.
     */
    final SSLContext sslContext = SSLContext.getInstance("TLS");

    public i(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // The parent receives the keystore, but both createSocket overrides below take their
        // sockets from sslContext instead.
        super(truststore);

        // A trust manager that validates certificate chains with the platform's default one
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the system's default trust store.
        factory.init((KeyStore) null);
        final X509TrustManager platform = (X509TrustManager) factory.getTrustManagers()[0];
        TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                platform.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
                platform.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers() {
                return platform.getAcceptedIssuers();
            }
        };

        // With null key managers no client certificate is offered; a null SecureRandom selects the
        // default source.
        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }



    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String target, final int port, final boolean autoClose)
            throws IOException {
        // Wraps an already-connected socket in TLS for target and port. autoClose decides whether
        // closing the TLS socket also closes the underlying one.
        return sslContext.getSocketFactory().createSocket(socket, target, port, autoClose);
    }

    /**
     * Returns an empty, loaded keystore of the default type, or null after printing the stack
     * trace if creation or loading fails.
     */
    public static KeyStore getKeystore() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ks;
    }

    public static SSLSocketFactory getFixedSocketFactory() {
        SSLSocketFactory sslFactory;
        try {
            KeyStore ks = getKeystore();
            sslFactory = new i(ks);
            sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Throwable e) {
            e.printStackTrace();
            // The fallback factory does not get the hostname verifier set above.
            sslFactory = SSLSocketFactory.getSocketFactory();
        }
        return sslFactory;
    }


}
