/*
 * Drives SslEngine as a client against an SSLServerSocket2 on loopback, with the server accepting
 * on a background thread so both sides of the handshake progress at once. The server context holds
 * key managers for a generated self-signed key, and the client's trust comes from trust managers
 * over that same key store. One test echoes two lines and checks that the owner object reached
 * verifyMessage. The other gives the client no managers and expects the handshake to be refused on
 * both sides.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertEquals;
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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

import org.junit.jupiter.api.Test;

class SslEngineTest {
    /** Client context that records the owner handed to its callback. */
    static class RecordingContext extends SSLiteContext {
        Object owner;

        /**
         * Returning true accepts every message, so only the owner capture is observed; the field
         * is read after the connection closes.
         */
        protected boolean verifyMessage(Object owner, CipherSuite suite, byte[] data) {
            this.owner = owner;
            return true;
        }
    }

    /**
     * Listens on port 0, so the bound port must be read back through getLocalPort, as connect
     * does.
     */
    private static SSLServerSocket2 server() throws Exception {
        SSLiteContext context = new SSLiteContext();
        for (KeyManager km : TestKeys.keyManagers("server"))
            context.addManager(km);
        return new SSLServerSocket2(0, 1, InetAddress.getLoopbackAddress(), context, "server");
    }

    private static Socket connect(SSLServerSocket2 server) throws Exception {
        // Plain TCP socket; the TLS layer comes from wrapping it in SslEngine.
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    @Test
    void acceptedClientExchangesLinesBothWays() throws Exception {
        RecordingContext context = new RecordingContext();
        for (TrustManager tm : TestKeys.trustManagers("server"))
            context.addManager(tm);
        Object owner = new Object();
        try (SSLServerSocket2 server = server()) {
            // accept runs on the common pool; without this, the client handshake below would wait
            // for a server that never accepts.
            CompletableFuture<Void> served = CompletableFuture.runAsync(() -> {
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    // Autoflush sends each echo at once; if the client closes early, readLine
                    // returns null and the client's line check fails.
                    out.println("echo " + in.readLine());
                    out.println("echo " + in.readLine());
                } catch (Exception e) {
                    // Wrapping makes the failure surface through served.get as an
                    // ExecutionException.
                    throw new RuntimeException(e);
                }
            });
            // The handshake happens inside this constructor, which is why the refusal test expects
            // the constructor itself to throw.
            try (Socket client = new SslEngine(connect(server), false, context, false, owner)) {
                PrintWriter out = new PrintWriter(client.getOutputStream(), true);
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
                out.println("one");
                out.println("two");
                assertEquals("echo one", in.readLine());
                assertEquals("echo two", in.readLine());
            }
            // Rethrows any server-side failure and bounds the wait, so a stuck handshake fails the
            // test instead of hanging it.
            served.get(20, TimeUnit.SECONDS);
        }
        // The callback must have run with the exact object passed to the SslEngine constructor,
        // not a copy or null.
        assertSame(owner, context.owner);
    }

    @Test
    void clientTrustingNothingIsRefusedAndServerSeesIt() throws Exception {
        try (SSLServerSocket2 server = server()) {
            // The server's result is kept so its failure can be inspected after the client is
            // refused.
            CompletableFuture<Socket> served = CompletableFuture.supplyAsync(() -> {
                try {
                    return server.accept();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            HandshakeException refused = assertThrows(HandshakeException.class,
                () -> new SslEngine(connect(server), false, new SSLiteContext(), false, null));
            assertEquals(1, refused.reason);
            // The server side must fail too; otherwise get would return the accepted socket.
            ExecutionException failed = assertThrows(ExecutionException.class,
                () -> served.get(20, TimeUnit.SECONDS));
            // the client's alert, or the connection it closed while the server wrote
            assertTrue(failed.getCause() instanceof HandshakeException
                || failed.getCause() instanceof UncheckedIOException, failed.getCause().toString());
        }
    }
}
