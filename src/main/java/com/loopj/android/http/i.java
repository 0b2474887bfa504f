package com.loopj.android.http;

import cz.msebera.android.httpclient.conn.ssl.f;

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
public class i extends f {
    final SSLContext a = SSLContext.getInstance("TLS");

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

        a.init(null, new TrustManager[]{trustManager}, null);
    }



    @Override
    public Socket c() throws IOException {
        return a.getSocketFactory().createSocket();
    }

    @Override
    public Socket a(final Socket socket, final String target, final int port, final boolean autoClose)
            throws IOException {
        return a.getSocketFactory().createSocket(socket, target, port, autoClose);
    }

    public static KeyStore a() {
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return ks;
    }

    public static f b() {
        f sslFactory;
        try {
            KeyStore ks = a();
            sslFactory = new i(ks);
            sslFactory.a(f.b_3);
        } catch (Throwable e) {
            e.printStackTrace();
            sslFactory = f.d();
        }
        return sslFactory;
    }


}
