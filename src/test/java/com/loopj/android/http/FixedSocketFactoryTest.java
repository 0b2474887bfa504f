/*
 * Checks that the factory from getFixedSocketFactory refuses a self-signed server certificate: a
 * fresh keytool key pair serves TLS on a loopback port, and the test passes only if the client
 * handshake throws SSLException. A background thread accepts the one connection and blocks reading
 * until the client aborts; the finally block closes the server and waits for that thread.
 */
package com.loopj.android.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FixedSocketFactoryTest {

    @Test
    public void aSelfSignedServerCertificateIsRefused() throws Exception {
        File store = new File(Files.createTempDirectory("tls").toFile(), "server.p12");
        // Uses the running JDK's keytool to write an RSA key with a self-signed certificate for
        // CN=localhost into a PKCS12 file.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "password", "-alias", "server",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "password".toCharArray());
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back below with getLocalPort.
        final ServerSocket server = serverContext.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getInputStream().read();
            } catch (Exception e) {
                // the client gives up during the handshake
            }
        });
        accept.start();

        SSLSocketFactory factory = i.getFixedSocketFactory();
        assertTrue(factory instanceof i);
        Socket plain = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
        try (SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true)) {
            // Forces the certificate check now instead of on first I/O; reaching fail means the
            // certificate was accepted.
            socket.startHandshake();
            fail("handshake with a self-signed certificate succeeded");
        } catch (SSLException expected) {
            // refused
        } finally {
            server.close();
            // Closing the server first unblocks accept if no client arrived; the 5-second cap
            // keeps a stuck thread from hanging the test.
            accept.join(5000);
        }
    }
}
