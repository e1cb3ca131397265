/*
 * Layers SSL over an already connected socket by handing the protocol to the JDK's TLS, while the
 * decisions on the peer stay with an SSLiteContext's callbacks. The constructor builds a JDK
 * context from the context's key managers and a private trust manager, wraps the socket, and runs
 * startHandshake at once. During the JDK handshake the trust manager passes the peer chain to
 * checkPeer, which records the suite and the alert it is working on in shared fields.
 * startHandshake then reads those fields to run the remaining callbacks and to turn any failure
 * into a HandshakeException reason and alert. Data goes through the SSL layer; socket options go
 * to the raw socket.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL connection over a connected socket. The TLS protocol is handed to
 * the JDK's own TLS: the connection layers a JDK SSL socket on the given one,
 * with the context's key managers and a trust manager that hands the peer's
 * chain back to the context's callbacks.
 */
public class SslEngine extends Socket {
    /**
     * TLS alert description codes handshake_failure, bad_certificate and certificate_expired; they
     * become the alert of a HandshakeException for a refusal made on this side.
     */
    private static final int ALERT_HANDSHAKE_FAILURE = 40;
    private static final int ALERT_BAD_CERTIFICATE = 42;
    private static final int ALERT_CERTIFICATE_EXPIRED = 45;

    /**
     * The raw connected socket; socket options, addresses and binding are delegated to it, while
     * data goes through ssl.
     */
    private final Socket socket;
    /**
     * JDK SSL socket layered on socket; it closes socket along with itself unless keepOpen was
     * given.
     */
    private final SSLSocket ssl;
    private final boolean server;
    private final Object owner;
    /**
     * Replaced by each startHandshake call and read by checkPeer and trusted while the JDK
     * handshake runs, so the callbacks come from the context of the current handshake.
     */
    private SSLiteContext context;
    /**
     * Set mid-handshake by checkPeer; startHandshake reads whether it is non-null to tell that
     * processPeerAuth already ran.
     */
    private CipherSuite cipherSuite; // null until the suite is known
    /**
     * Holds the alert for the check that checkPeer is running, so a refusal that surfaces as
     * SSLHandshakeException can be reported with it; reset to 0 once checkPeer passes.
     */
    private int alert;               // alert of a refusal made here

    /**
     * Raw streams of socket, captured at construction; in this class they only decide which stream
     * type getInputStream and getOutputStream return.
     */
    InputStream input;
    OutputStream output;
    boolean passThrough;

    /**
     * Layers SSL on a connected socket and runs the handshake.
     *
     * @param socket   the connected socket
     * @param keepOpen true to leave the socket open when this one closes
     * @param context  the managers, cipher suites and callbacks
     * @param server   true for the server side
     * @param owner    handed to the context's callbacks
     * @throws HandshakeException if the handshake fails
     */
    public SslEngine(Socket socket, boolean keepOpen, SSLiteContext context,
                     boolean server, Object owner)
        throws IOException
    {
        this.socket = socket;
        this.server = server;
        this.owner = owner;
        this.context = context;
        input = socket.getInputStream();
        output = socket.getOutputStream();

        // Only KeyManager entries go to the JDK context; trust managers in the same list are
        // consulted by trusted instead. The lock is the one addManager takes, so no manager is
        // added during the copy.
        Vector keyManagers = new Vector();
        synchronized (context) {
            for (int i = 0; i < context.managers.size(); i++) {
                if (context.managers.elementAt(i) instanceof KeyManager)
                    keyManagers.addElement(context.managers.elementAt(i));
            }
        }
        try {
            // Failing to get or initialise the SunJSSE TLS context raises a
            // GeneralSecurityException, which becomes protocol error reason 4 with alert 0.
            SSLContext jdk = SSLContext.getInstance("TLS", "SunJSSE");
            // PeerCheck replaces the JDK's trust checking, so the chain is judged by checkPeer and
            // the context's callbacks; a null SecureRandom takes the JDK default.
            jdk.init((KeyManager[]) keyManagers.toArray(new KeyManager[0]),
                     new TrustManager[] {new PeerCheck()}, null);
            InetAddress address = socket.getInetAddress();
            // The host is given as numeric address text, null on an unconnected socket; autoClose
            // is the inverse of keepOpen.
            ssl = (SSLSocket) jdk.getSocketFactory().createSocket(socket,
                (address == null) ? null : address.getHostAddress(),
                socket.getPort(), !keepOpen);
        } catch (GeneralSecurityException e) {
            throw new HandshakeException(4, 0);
        }
        // A server with requestClientAuth asks for a client certificate without requiring one; a
        // missing one is left to checkEmptyChain.
        ssl.setUseClientMode(!server);
        if (server && context.requestClientAuth)
            ssl.setWantClientAuth(true);
        // An empty context list keeps the JDK's default suites instead of enabling none.
        String[] suites = context.getCipherSuiteList();
        if (suites.length > 0)
            ssl.setEnabledCipherSuites(suites);
        // The handshake finishes before the constructor returns; on a refusal it throws
        // HandshakeException after closing ssl.
        startHandshake(context);
    }

    /**
     * Runs a handshake with the context's callbacks.
     *
     * @throws HandshakeException if the handshake fails
     */
    public synchronized void startHandshake(SSLiteContext context)
        throws IOException
    {
        // Clearing cipherSuite and alert for each handshake keeps state from an earlier handshake
        // from skipping processPeerAuth or leaving a stale alert.
        this.context = context;
        cipherSuite = null;
        alert = 0;
        try {
            ssl.startHandshake();
            // Must be read before cipherSuite is rebuilt from the finished session: non-null means
            // checkPeer already called processPeerAuth, which must not run twice. Example: a
            // server that got no client certificate never enters checkPeer, so processPeerAuth
            // runs here.
            boolean peerAuthDone = (cipherSuite != null);
            cipherSuite = new CipherSuite(ssl.getSession());
            if (!peerAuthDone)
                check(context.processPeerAuth(owner, cipherSuite));
            // Only a server that asked for a client certificate and got none consults
            // checkEmptyChain, whose default answer refuses.
            if (server && context.requestClientAuth
                && cipherSuite.getPeerCertificates() == null)
                check(context.checkEmptyChain(owner));
            // verifyMessage gets the session id as its data. A false answer from any of these
            // callbacks throws CertificateException, caught below as a refusal here with
            // handshake_failure.
            check(context.verifyMessage(owner, cipherSuite,
                                        cipherSuite.getSessionId()));
        } catch (CertificateException e) {
            // refused by a callback once the JDK's handshake was done
            refuse(ALERT_HANDSHAKE_FAILURE, 1);
        } catch (SSLHandshakeException e) {
            // the JDK tells an alert received from the peer in its message only
            String message = e.getMessage();
            // Alert 0 means no check on this side was running or failing, so a fatal alert named
            // in the message came from the peer: reason 2, alert unknown. Otherwise the refusal is
            // ours, with checkPeer's pending alert or handshake_failure. refuse always throws, so
            // only one of the two calls runs.
            if (alert == 0 && message != null
                && message.startsWith("Received fatal alert"))
                refuse(0, 2);
            refuse((alert == 0) ? ALERT_HANDSHAKE_FAILURE : alert, 1);
        } catch (javax.net.ssl.SSLException e) {
            // Any other JDK SSL failure is a protocol error. This catch must follow its subclass
            // SSLHandshakeException, and it names the javax class because this package has its own
            // SSLException.
            refuse(0, 4);
        }
    }

    /**
     * Turns a callback's false answer into CertificateException, which aborts the JDK handshake
     * when raised inside it and is caught by startHandshake when raised after it.
     */
    private void check(boolean accepted) throws CertificateException {
        if (!accepted)
            throw new CertificateException();
    }

    /**
     * Closes the SSL socket before throwing, which also closes the raw socket unless keepOpen was
     * set.
     */
    private void refuse(int alert, int reason) throws IOException {
        ssl.close();
        throw new HandshakeException(reason, alert);
    }

    /**
     * Hands the peer's chain to the context's callbacks during the handshake.
     */
    private final class PeerCheck implements X509TrustManager {
        /**
         * Both directions go through the same checkPeer; authType is not used.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
            checkPeer(chain);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType)
            throws CertificateException
        {
            checkPeer(chain);
        }

        /**
         * Empty because trust is decided by checkPeer and the context's callbacks, not by issuers
         * listed here.
         */
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private void checkPeer(X509Certificate[] chain) throws CertificateException {
        // Each step sets the alert before it runs, so a refusal at that step is reported with that
        // alert; handshake_failure covers a refusal by processPeerAuth.
        alert = ALERT_HANDSHAKE_FAILURE;
        // Built from the handshake session because the final session is not ready yet; a
        // CertificateEncodingException here also aborts the handshake.
        cipherSuite = new CipherSuite(ssl.getHandshakeSession());
        check(context.processPeerAuth(owner, cipherSuite));

        CertificateEntry entry = CertificateEntry.toChain(chain);
        CertificateEntry expired = entry;
        int i = 0;
        // Finds the first certificate outside its validity dates, moving expired along with i.
        // Example: in a chain of three whose middle certificate is expired, the loop stops at i 1
        // with expired on the entry after entry.
        for (; i < chain.length; i++, expired = expired.getNext()) {
            try {
                chain[i].checkValidity();
            } catch (CertificateException e) {
                break;
            }
        }
        // bad_certificate applies to the trust callbacks and certificate_expired to the dates
        // callback; with the context's default callbacks, only a chain that passes trusted is
        // accepted.
        alert = ALERT_BAD_CERTIFICATE;
        if (i < chain.length) {
            alert = ALERT_CERTIFICATE_EXPIRED;
            check(context.verifyChainAlert(owner, entry, expired,
                new SSLAlertException(ALERT_CERTIFICATE_EXPIRED)));
        } else if (trusted(chain[chain.length - 1])) {
            check(context.verifyTrustedChain(owner, entry));
        } else {
            check(context.verifyPeerChain(owner, entry));
        }
        // Cleared on success so that a later SSLHandshakeException, such as the peer refusing our
        // chain, is read as the peer's refusal.
        alert = 0;
    }

    /**
     * Tells whether a trust manager of the context accepts the issuer of the
     * last certificate of a chain.
     */
    private boolean trusted(X509Certificate last) {
        // Works on a snapshot array, so the scan does not hold the context's lock. An issuer
        // counts only if its subject equals the last certificate's issuer and its public key
        // verifies that certificate's signature. The first match returns true; a failed verify
        // moves on to the next issuer.
        Object[] managers = context.managers.toArray();
        for (int i = 0; i < managers.length; i++) {
            if (!(managers[i] instanceof X509TrustManager))
                continue;
            X509Certificate[] issuers =
                ((X509TrustManager) managers[i]).getAcceptedIssuers();
            for (int j = 0; issuers != null && j < issuers.length; j++) {
                if (!issuers[j].getSubjectX500Principal().equals(
                        last.getIssuerX500Principal()))
                    continue;
                try {
                    last.verify(issuers[j].getPublicKey());
                    return true;
                } catch (GeneralSecurityException e) {
                }
            }
        }
        return false;
    }

    /**
     * Reads application data.
     */
    int readData(byte[] buf, int pos, int len) throws IOException {
        // Returns -1 at the end of the stream, per the InputStream contract.
        return ssl.getInputStream().read(buf, pos, len);
    }

    int bytesAvailable() throws IOException {
        // Counts decrypted bytes that the SSL layer can hand out without blocking, not the raw
        // socket's count.
        return ssl.getInputStream().available();
    }

    /**
     * Writes a record; the JDK's TLS makes every record but application
     * data (23) itself.
     */
    void writeRecord(int type, byte[] buf, int pos, int len, int flush)
        throws IOException
    {
        // type is not passed on because the JDK socket frames the bytes itself; the stream is
        // flushed only when flush is non-zero.
        OutputStream out = ssl.getOutputStream();
        out.write(buf, pos, len);
        if (flush != 0)
            out.flush();
    }

    void closeConnection() throws IOException {
        close();
    }

    public InputStream getInputStream() throws IOException {
        if (input instanceof FileInputStream)
            return new SocketInputStream(this);
        return ssl.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        if (output instanceof FileOutputStream)
            return new SocketOutputStream(this);
        return ssl.getOutputStream();
    }

    /**
     * Closes the SSL layer, and with it the raw socket unless keepOpen was set.
     */
    public synchronized void close() throws IOException {
        ssl.close();
    }

    public boolean isClosed() {
        return ssl.isClosed();
    }

    /**
     * Options and addresses act on the raw socket, which carries the SSL layer's traffic.
     */
    public void setSoTimeout(int timeout) throws SocketException {
        socket.setSoTimeout(timeout);
    }

    public int getSoTimeout() throws SocketException {
        return socket.getSoTimeout();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        socket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay() throws SocketException {
        return socket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        socket.setSoLinger(on, linger);
    }

    public int getSoLinger() throws SocketException {
        return socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return socket.getLocalAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public int getLocalPort() {
        return socket.getLocalPort();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        socket.setKeepAlive(on);
    }

    public boolean getKeepAlive() throws SocketException {
        return socket.getKeepAlive();
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        socket.setReceiveBufferSize(size);
    }

    public int getReceiveBufferSize() throws SocketException {
        return socket.getReceiveBufferSize();
    }

    public void setSendBufferSize(int size) throws SocketException {
        socket.setSendBufferSize(size);
    }

    public int getSendBufferSize() throws SocketException {
        return socket.getSendBufferSize();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        socket.setReuseAddress(on);
    }

    public boolean getReuseAddress() throws SocketException {
        return socket.getReuseAddress();
    }

    public void setTrafficClass(int value) throws SocketException {
        socket.setTrafficClass(value);
    }

    public int getTrafficClass() throws SocketException {
        return socket.getTrafficClass();
    }

    /**
     * bind and connect also go to the raw socket, which must already be connected when the engine
     * is built because the constructor takes its streams.
     */
    public void bind(SocketAddress bindpoint) throws IOException {
        socket.bind(bindpoint);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        socket.connect(endpoint, timeout);
    }

    public SocketChannel getChannel() {
        return socket.getChannel();
    }

    public SocketAddress getLocalSocketAddress() {
        return socket.getLocalSocketAddress();
    }

    public SocketAddress getRemoteSocketAddress() {
        return socket.getRemoteSocketAddress();
    }

    public boolean isBound() {
        return socket.isBound();
    }

    public boolean isConnected() {
        return socket.isConnected();
    }

    public boolean isInputShutdown() {
        return socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return socket.isOutputShutdown();
    }

    public String toString() {
        return ssl.toString();
    }
}
