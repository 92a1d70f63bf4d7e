package com.valvovel.flowmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** A throwaway self-signed certificate for "tunnel.test", served by a local TLS server. */
public class TunnelTlsTest {
    private static SSLContext context;
    private static SSLServerSocket server;

    @BeforeClass
    public static void serve() throws Exception {
        File dir = Files.createTempDirectory("tunnel-tls").toFile();
        File store = new File(dir, "k.p12");
        // The JDK's own keytool makes an EC key for CN and SAN "tunnel.test", valid for 2 days.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "t", "-keyalg", "EC", "-dname", "CN=tunnel.test", "-ext", "SAN=dns:tunnel.test",
                "-validity", "2").redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall keytool, and it becomes the
        // failure message.
        byte[] log = keytool.getInputStream().readAllBytes();
        assertEquals(new String(log), 0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        // The keys are already in memory, so the files can go.
        store.delete();
        dir.delete();
        KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        km.init(keys, "secret".toCharArray());
        TrustManagerFactory tm = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as trust material, so the client trusts exactly this self-signed
        // certificate.
        tm.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        server = (SSLServerSocket) context.getServerSocketFactory()
                .createServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try (SSLSocket peer = (SSLSocket) server.accept()) {
                    peer.startHandshake();
                    // Holds each connection open until the client closes or sends.
                    peer.getInputStream().read();
                } catch (Exception e) {
                    // Failed handshakes from refused clients keep the loop going; only a closed
                    // server socket ends it.
                    if (server.isClosed()) return;
                }
            }
        });
        // Daemon, so the thread cannot keep the test JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void nameMismatchIsRefusedAndTheSocketClosed() throws Exception {
        try (SSLSocket ok = secure("tunnel.test", true)) {
            assertEquals("tunnel.test", ok.getSession().getPeerHost());
        }
        try {
            // Refused on the name even though the verifier says yes.
            secure("other.test", true);
            fail();
        } catch (SSLException expected) {
        }
        try {
            // The matching name is refused when the verifier says no.
            secure("tunnel.test", false);
            fail();
        } catch (SSLPeerUnverifiedException expected) {
        }
    }

    /** A refused connection leaves its socket closed. */
    private static SSLSocket secure(String host, boolean verdict) throws Exception {
        Socket transport = connect();
        try {
            return TunnelTls.secure(transport, host, server.getLocalPort(), context.getSocketFactory(),
                    (name, session) -> verdict);
        } catch (IOException refused) {
            // TunnelTls.secure must close the transport itself when it refuses.
            assertTrue(transport.isClosed());
            throw refused;
        }
    }

    private static Socket connect() throws Exception {
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }
}
