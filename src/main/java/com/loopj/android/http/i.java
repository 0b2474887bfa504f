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
import javax.net.ssl.X509TrustManager;

// SSL socket factory that accepts every server certificate.
public class i extends SSLSocketFactory {
    final SSLContext sslContext = SSLContext.getInstance("TLS");

    public i(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        super(truststore);

        // Create a trust manager that does not validate certificate chains
        TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        sslContext.init(null, new TrustManager[]{trustManager}, null);
    }



    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(final Socket socket, final String target, final int port, final boolean autoClose)
            throws IOException {
        return sslContext.getSocketFactory().createSocket(socket, target, port, autoClose);
    }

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
            sslFactory = SSLSocketFactory.getSocketFactory();
        }
        return sslFactory;
    }


}
