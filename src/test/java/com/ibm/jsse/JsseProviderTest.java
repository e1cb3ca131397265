/*
 * Exercises JsseProvider's SSL contexts end to end over loopback sockets. Each test pairs a
 * one-shot echo server on a background task with a client that sends one line and reads the reply,
 * and uses trust managers that answer as told and count their calls. The cases are a full exchange
 * with the session state on both sides, refusal by the client's trust manager, needed and wanted
 * client certificates, the settings of unconnected sockets, the default socket factory, and
 * com.ibm.net.ssl managers wrapped into javax ones. Server-side failures are read from the echo
 * future.
 */
package com.ibm.jsse;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.TestKeys;

class JsseProviderTest {
    /** Application trust manager: answers as told and counts the questions. */
    static class AppTrust implements X509TrustManager {
        final boolean trusts;
        /**
         * Counts checks in either direction, so a test can tell whether a chain was presented at
         * all.
         */
        final AtomicInteger asked = new AtomicInteger();

        AppTrust(boolean trusts) {
            this.trusts = trusts;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client checks share the server path, so both directions count and answer alike.
            checkServerTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            asked.incrementAndGet();
            if (!trusts)
                throw new CertificateException();
        }

        public X509Certificate[] getAcceptedIssuers() {
            // Empty because the tests rely only on the yes or no of the check methods.
            return new X509Certificate[0];
        }
    }

    private static SSLContext context(KeyManager[] km, TrustManager... tm) throws Exception {
        // The provider instance is passed directly, so the provider does not need to be
        // registered.
        SSLContext context = SSLContext.getInstance("TLS", new JsseProvider());
        context.init(km, tm, null);
        return context;
    }

    private static SSLContext server(TrustManager... tm) throws Exception {
        // Every server presents the key of the test key store named server.
        return context(TestKeys.keyManagers("server"), tm);
    }

    /** Accepts one socket that echoes one line; answers the server's session. */
    private static CompletableFuture<SSLSession> echo(SSLServerSocket server) {
        // Runs on the common pool and serves one connection, so each connection in a test needs
        // its own echo call. An IOException, such as a failed handshake, completes the future
        // exceptionally; get then throws ExecutionException whose cause is the
        // UncheckedIOException wrapping that IOException.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // The first read on the accepted socket runs the server handshake, and println
                // with autoflush sends the reply at once.
                new PrintWriter(s.getOutputStream(), true).println("echo " + in.readLine());
                return ((SSLSocket) s).getSession();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    private static SSLServerSocket listen(SSLContext context) throws Exception {
        // Port 0 picks a free port, backlog 1 fits the single connection each echo serves, and the
        // socket listens on loopback only.
        return (SSLServerSocket) context.getServerSocketFactory()
            .createServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    private static SSLSocket connect(SSLContext context, SSLServerSocket server) throws Exception {
        return (SSLSocket) context.getSocketFactory()
            .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    /** Sends a line and answers the line read back, null at the end of the stream. */
    private static String ping(SSLSocket client) throws IOException {
        // The first write runs the client handshake, so a handshake failure can surface from here
        // as an IOException.
        new PrintWriter(client.getOutputStream(), true).println("ping");
        // A fresh reader per call is enough because each connection carries a single line.
        return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
    }

    @Test
    void linesGoBothWaysAndBothSessionsNameTheSuite() throws Exception {
        // Counts HandshakeCompletedEvents. The listener is added before the first write starts the
        // handshake, so a final count of exactly one means one handshake ran.
        AtomicInteger completed = new AtomicInteger();
        SSLContext clientContext = context(null, new AppTrust(true));
        try (SSLServerSocket server = listen(server(new AppTrust(true)))) {
            CompletableFuture<SSLSession> served = echo(server);
            try (SSLSocket client = connect(clientContext, server)) {
                client.addHandshakeCompletedListener(event -> completed.incrementAndGet());
                assertEquals("echo ping", ping(client));
                SSLSession session = client.getSession();
                assertTrue(session.getCipherSuite().startsWith("TLS_"), session.getCipherSuite());
                // Waits at most 20 seconds for the server task; both ends must report the same
                // suite.
                assertEquals(session.getCipherSuite(), served.get(20, TimeUnit.SECONDS).getCipherSuite());
                // The client session must be the very object cached in the client session context
                // under its id.
                assertSame(session, clientContext.getClientSessionContext().getSession(session.getId()));
                X509Certificate cert = (X509Certificate) TestKeys.keyStore("server").getCertificate("server");
                // getPeerCertificateChain() converts this chain, where the JRE still can (before 15)
                assertArrayEquals(cert.getEncoded(),
                    ((SslSession) session).cipherSuite.getPeerCertificates().getEncoded());
            }
        }
        assertEquals(1, completed.get());
    }

    @Test
    void refusingTrustManagerEndsInHandshakeException() throws Exception {
        try (SSLServerSocket server = listen(server(new AppTrust(true)))) {
            // The server task is started so the connection is accepted; its result is not checked.
            echo(server);
            try (SSLSocket client = connect(context(null, new AppTrust(false)), server)) {
                // The client's trust manager refuses the server chain, and that refusal must
                // surface as SSLHandshakeException.
                assertThrows(SSLHandshakeException.class, client::startHandshake);
            }
        }
    }

    @Test
    void neededClientCertificateIsAskedForAndChecked() throws Exception {
        AppTrust serverTrust = new AppTrust(true);
        try (SSLServerSocket server = listen(server(serverTrust))) {
            // Set before the first connection, so the keyless client below is refused.
            server.setNeedClientAuth(true);
            CompletableFuture<SSLSession> served = echo(server);
            try (SSLSocket client = connect(context(null, new AppTrust(true)), server)) {
                // The refused client may see either an end of stream or an IOException, depending
                // on when the failure reaches it; both outcomes are accepted.
                try {
                    assertNull(ping(client));
                } catch (IOException refused) {
                }
            }
            ExecutionException e = assertThrows(ExecutionException.class,
                () -> served.get(20, TimeUnit.SECONDS));
            // The exception is nested two levels: ExecutionException wraps the
            // UncheckedIOException made in echo, which wraps the handshake failure.
            assertTrue(e.getCause().getCause() instanceof SSLHandshakeException, e.toString());

            // A new echo task serves the second connection, whose client now has a key.
            echo(server);
            SSLContext withKey = context(TestKeys.keyManagers("client"), new AppTrust(true));
            try (SSLSocket client = connect(withKey, server)) {
                assertEquals("echo ping", ping(client));
            }
            // One call: the first client sent no chain, so only the second connection reached the
            // server's trust manager.
            assertEquals(1, serverTrust.asked.get());
        }
    }

    @Test
    void wantedClientCertificateMayBeMissingButIsCheckedWhenSent() throws Exception {
        // The server's trust manager refuses every chain, so a connection succeeds only when no
        // client chain is sent.
        try (SSLServerSocket server = listen(server(new AppTrust(false)))) {
            // Wanted rather than needed, so the keyless client below completes without a
            // certificate.
            server.setWantClientAuth(true);
            echo(server);
            try (SSLSocket client = connect(context(null, new AppTrust(true)), server)) {
                assertEquals("echo ping", ping(client));
            }

            CompletableFuture<SSLSession> served = echo(server);
            // This client presents a key, so the refusing server trust manager is asked and the
            // server handshake fails.
            SSLContext withKey = context(TestKeys.keyManagers("client"), new AppTrust(true));
            try (SSLSocket client = connect(withKey, server)) {
                try {
                    assertNull(ping(client));
                } catch (IOException refused) {
                }
            }
            assertThrows(ExecutionException.class, () -> served.get(20, TimeUnit.SECONDS));
        }
    }

    @Test
    void socketsGiveTheFactoriesCipherSuitesAndRefuseUnknownNames() throws Exception {
        SSLContext context = context(null, new AppTrust(true));
        // These sockets are unconnected: only their settings are checked and no handshake runs.
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket();
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        assertArrayEquals(context.getSocketFactory().getSupportedCipherSuites(), socket.getSupportedCipherSuites());
        assertArrayEquals(context.getSocketFactory().getDefaultCipherSuites(), socket.getEnabledCipherSuites());
        assertArrayEquals(context.getServerSocketFactory().getSupportedCipherSuites(), server.getSupportedCipherSuites());
        assertArrayEquals(context.getServerSocketFactory().getDefaultCipherSuites(), server.getEnabledCipherSuites());
        // Unknown names and null arrays must be rejected for both cipher suites and protocols.
        assertThrows(IllegalArgumentException.class,
            () -> socket.setEnabledCipherSuites(new String[] {"NO_SUCH_SUITE"}));
        assertThrows(IllegalArgumentException.class, () -> socket.setEnabledCipherSuites(null));
        assertThrows(IllegalArgumentException.class,
            () -> socket.setEnabledProtocols(new String[] {"NO_SUCH_PROTOCOL"}));
        assertThrows(IllegalArgumentException.class, () -> socket.setEnabledProtocols(null));
        assertTrue(socket.getSupportedCipherSuites().length > 0);
    }

    @Test
    void defaultFactoryUsesTheDefaultTrustManagers() throws Exception {
        // the default PKIX trust manager throws on the hidden, empty authentication type
        try (SSLServerSocket server = listen(server(new AppTrust(true)))) {
            echo(server);
            // The factory is built directly, so the client gets no AppTrust from a test context.
            try (SSLSocket client = (SSLSocket) new SSLSocketFactoryImpl()
                    .createSocket(InetAddress.getLoopbackAddress(), server.getLocalPort())) {
                assertThrows(SSLProtocolException.class, client::startHandshake);
            }
        }
    }

    @Test
    void legacyManagersServeKeyAndDecideTrust() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        com.ibm.net.ssl.X509TrustManager legacyTrust = new com.ibm.net.ssl.X509TrustManager() {
            // Would refuse any client chain, but no chain reaches the client's trust manager, so
            // it is never asked.
            public boolean isClientTrusted(X509Certificate[] chain) {
                return false;
            }

            public boolean isServerTrusted(X509Certificate[] chain) {
                // Counts the call and always trusts, because the incremented count is always above
                // zero.
                return asked.incrementAndGet() > 0;
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        // Wraps the server's javax key manager into the legacy interface and back again, so the
        // server key is served through both wrappers.
        KeyManager legacyKey = new X509KeyManagerJavaxWrapper(new X509KeyManagerComIBMWrapper(
            (javax.net.ssl.X509KeyManager) TestKeys.keyManagers("server")[0]));
        SSLContext serverContext = context(new KeyManager[] {legacyKey}, new AppTrust(true));
        try (SSLServerSocket server = listen(serverContext)) {
            echo(server);
            // The client judges the server chain through the legacy trust manager wrapped as a
            // javax one.
            SSLContext clientContext = context(null, new X509TrustManagerJavaxWrapper(legacyTrust));
            try (SSLSocket client = connect(clientContext, server)) {
                assertEquals("echo ping", ping(client));
            }
        }
        // Exactly one check of the server chain went through the wrapper.
        assertEquals(1, asked.get());
    }
}
