/*
 * Wraps a plain Socket and puts TLS on it through an SslEngine, which is created lazily by
 * ensureEngine() the first time a session or handshake is needed. Until the engine exists, socket
 * options and address queries go straight to the raw socket. Once it exists, they go to the engine
 * instead, because the engine was built around that socket. Cipher suites, protocols and client
 * auth live in the shared JsseSslContext. Client mode, session creation and auto-close are
 * per-socket, and client mode is locked once the engine exists. Engine handshake failures are
 * turned into SSLHandshakeException or SSLProtocolException, with the text taken from
 * alertMessages. notifyHandshakeCompleted builds the session and fans the completion event out to
 * registered listeners.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.SocketChannel;
import java.util.Vector;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import com.ibm.sslite.CipherSuite;
import com.ibm.sslite.HandshakeException;
import com.ibm.sslite.SslEngine;

final class SSLSocketImpl extends SSLSocket {
    // Messages indexed by TLS alert code minus one
    static final String[] alertMessages = {null, null, null, null, null, null, null, null, null,
            decryptString(""), null, null, null, null, null, null, null, null, null,
            decryptString(""), decryptString(""), decryptString(""),
            null, null, null, null, null, null, null, decryptString(""), null, null, null,
            null, null, null, null, null, null, decryptString(""), decryptString(""),
            decryptString(""), decryptString(""),
            decryptString(""), decryptString(""),
            decryptString(""), decryptString(""), decryptString(""),
            decryptString(""), decryptString(""), decryptString(""), null, null,
            null, null, null, null, null, null, decryptString(""), null, null, null,
            null, null, null, null, null, null, decryptString(""),
            decryptString(""), null, null, null, null, null, null, null, null,
            decryptString(""), null, null, null, null, null, null, null, null, null,
            decryptString("")};
    /**
     * Stays null until ensureEngine() succeeds; every delegating method below tests it to choose
     * between engine and raw socket.
     */
    SslEngine engine;
    Socket socket;
    private JsseSslContext context;
    private InputStream inputStream;
    private OutputStream outputStream;
    private Vector listeners;
    boolean useClientMode = true;
    boolean enableSessionCreation = true;
    /**
     * Defaults to true; only the layered constructor that takes an existing socket can make it
     * false.
     */
    boolean autoClose = true;
    /**
     * Set by notifyHandshakeCompleted; getSession() returns it, and it may still be null if no
     * handshake has completed.
     */
    SslSession session;
    static final byte STATE_NEW = 0;
    static final byte STATE_HANDSHAKING = 1;
    static final byte STATE_ESTABLISHED = 2;
    private byte state;

    boolean notifyHandshakeCompleted(CipherSuite cipherSuite) {
        // Cipher suites are compared by reference, so an existing session is kept only if the very
        // same suite object is reported again. Otherwise a new session is made by the client-side
        // or server-side factory, depending on the mode.
        if (this.session == null || this.session.cipherSuite != cipherSuite) {
            this.session = (this.useClientMode ? this.context.clientSide : this.context.serverSide).createSession(cipherSuite, this.context);
        }
        int size;
        // The listener count is read once, before the loop. The do-while is entered only when that
        // count is above zero, and listeners are called in the order they were registered.
        if (this.listeners != null && (size = this.listeners.size()) > 0) {
            HandshakeCompletedEvent event = new HandshakeCompletedEvent(this, this.session);
            int i = 0;
            do {
                ((HandshakeCompletedListener) this.listeners.elementAt(i)).handshakeCompleted(event);
            } while (++i < size);
        }
        return true;
    }

    /**
     * Used by SSLServerSocketImpl.accept(). The socket is already connected, and autoClose keeps
     * its default of true.
     */
    SSLSocketImpl(Socket s, JsseSslContext sslc, boolean useClientMode, boolean enableSessionCreation) throws IOException {
        this.socket = s;
        this.context = sslc;
        this.useClientMode = useClientMode;
        this.enableSessionCreation = enableSessionCreation;
    }

    SSLSocketImpl(Socket s, String host, int port, JsseSslContext sslc, boolean autoClose) throws IOException {
        // When a system property compares lexicographically at or above a fixed string, a socket
        // that is not yet connected is refused.
        if (System.getProperties().getProperty(decryptString(""), "").compareTo(decryptString("")) >= 0 && !s.isConnected()) {
            throw new SocketException(decryptString(""));
        }
        this.socket = s;
        this.context = sslc;
        this.autoClose = autoClose;
    }

    /**
     * This and the next three constructors connect at once through the matching java.net.Socket
     * constructor. The default client mode stays true.
     */
    SSLSocketImpl(String host, int port, JsseSslContext sslc) throws IOException, UnknownHostException {
        this.socket = new Socket(host, port);
        this.context = sslc;
    }

    SSLSocketImpl(InetAddress address, int port, JsseSslContext sslc) throws IOException, UnknownHostException {
        this.socket = new Socket(address, port);
        this.context = sslc;
    }

    SSLSocketImpl(String host, int port, InetAddress localAddress, int localPort, JsseSslContext sslc) throws IOException, UnknownHostException {
        this.socket = new Socket(host, port, localAddress, localPort);
        this.context = sslc;
    }

    SSLSocketImpl(InetAddress address, int port, InetAddress localAddress, int localPort, JsseSslContext sslc) throws IOException, UnknownHostException {
        this.socket = new Socket(address, port, localAddress, localPort);
        this.context = sslc;
    }

    SSLSocketImpl(JsseSslContext sslc) {
        // Makes an unconnected socket that must be connected with connect() before any streams or
        // handshake can be used.
        this.socket = new Socket();
        this.context = sslc;
    }

    synchronized void ensureEngine() throws IOException {
        if (this.engine == null) {
            try {
                // The engine takes inverted flags: autoClose true is passed as false, and client
                // mode true is passed as false.
                this.engine = new SslEngine(this.socket, !this.autoClose, this.context, !this.useClientMode, this);
            } catch (HandshakeException e) {
                // Reasons 1 and 2 map alert codes to text. For example, alert 10 reads
                // alertMessages[9]. A code of 0, or one above the table length, gets a fixed
                // fallback message instead.
                if (e.reason == 1 || e.reason == 2) {
                    throw new SSLHandshakeException((e.alert < 1 || e.alert > alertMessages.length) ? decryptString("") : alertMessages[e.alert - 1]);
                } else if (e.reason == 4) {
                    // Reason 4 and every other reason become protocol exceptions, each with its
                    // own message.
                    throw new SSLProtocolException(decryptString(""));
                } else {
                    throw new SSLProtocolException(decryptString(""));
                }
            }
        }
    }

    public synchronized void close() throws IOException {
        // Once an engine exists it owns closing, since it was told about autoClose. Without an
        // engine, the raw socket is closed only when autoClose is true; otherwise close() does
        // nothing.
        if (this.engine != null) {
            this.engine.close();
        } else if (this.autoClose) {
            this.socket.close();
        }
    }

    public String[] getSupportedCipherSuites() {
        return this.context.getSupportedCipherSuites();
    }

    public String[] getEnabledCipherSuites() {
        return this.context.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) {
        if (suites == null) {
            throw new IllegalArgumentException(decryptString(""));
        }
        this.context.setCipherSuites(suites);
    }

    public String[] getSupportedProtocols() {
        return this.context.getProtocols();
    }

    public String[] getEnabledProtocols() {
        return this.context.getProtocols();
    }

    public void setEnabledProtocols(String[] protocols) throws IllegalArgumentException {
        if (protocols == null) {
            throw new IllegalArgumentException(decryptString(""));
        }
        this.context.setProtocols(protocols);
    }

    public void setWantClientAuth(boolean want) {
        this.context.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return this.context.getWantClientAuth();
    }

    public synchronized SSLSession getSession() {
        try {
            // Any failure to create the engine is swallowed, so callers get a null session or an
            // earlier one rather than an exception.
            ensureEngine();
        } catch (IOException e) {
        }
        return this.session;
    }

    public void addHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException(decryptString(""));
        }
        if (this.listeners == null) {
            // Created lazily, starting at capacity 1 and growing by 2.
            this.listeners = new Vector(1, 2);
        }
        this.listeners.addElement(listener);
    }

    public void removeHandshakeCompletedListener(HandshakeCompletedListener listener) {
        if (this.listeners == null) {
            throw new IllegalArgumentException(decryptString(""));
        } else if (this.listeners.removeElement(listener)) {
            if (this.listeners.isEmpty()) {
                // The list is dropped when it empties, so notifyHandshakeCompleted can skip the
                // event on a null check.
                this.listeners = null;
            }
        } else {
            throw new IllegalArgumentException(decryptString(""));
        }
    }

    public synchronized void startHandshake() throws IOException {
        // On the first call, creating the engine is the whole action. Later calls ask the existing
        // engine to start another handshake with the current context.
        if (this.engine == null) {
            ensureEngine();
        } else {
            this.engine.startHandshake(this.context);
        }
    }

    public synchronized void setUseClientMode(boolean useClientMode) {
        // The mode is handed to the engine when it is built, so it can change only before that;
        // afterwards the call throws.
        if (this.engine == null) {
            this.useClientMode = useClientMode;
            return;
        }
        throw new IllegalArgumentException(decryptString(""));
    }

    public synchronized boolean getUseClientMode() {
        return this.useClientMode;
    }

    public synchronized void setNeedClientAuth(boolean need) {
        this.context.setNeedClientAuth(need);
    }

    public synchronized boolean getNeedClientAuth() {
        return this.context.getNeedClientAuth();
    }

    public synchronized void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    public synchronized boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    public synchronized InputStream getInputStream() throws IOException {
        if (this.inputStream == null) {
            // When the raw stream is a FileInputStream, a file-based wrapper is tried first. Any
            // Throwable from it falls back to the generic SocketInputStream, and the chosen stream
            // is cached for later calls.
            if (this.socket.getInputStream() instanceof FileInputStream) {
                try {
                    return this.inputStream = new FileSocketInputStream(this);
                } catch (Throwable th) {
                }
            }
            this.inputStream = new SocketInputStream(this);
        }
        return this.inputStream;
    }

    public synchronized OutputStream getOutputStream() throws IOException {
        if (this.outputStream == null) {
            // Follows the same file-first, generic-fallback choice as getInputStream, and caches
            // the result.
            if (this.socket.getOutputStream() instanceof FileOutputStream) {
                try {
                    return this.outputStream = new FileSocketOutputStream(this);
                } catch (Throwable th) {
                }
            }
            this.outputStream = new SocketOutputStream(this);
        }
        return this.outputStream;
    }

    public synchronized void setSoTimeout(int timeout) throws SocketException {
        // Once the engine exists it owns the socket, so options go to it. Before that they are set
        // on the raw socket, and the same split holds for every option and query below.
        if (this.engine != null) {
            this.engine.setSoTimeout(timeout);
        } else {
            this.socket.setSoTimeout(timeout);
        }
    }

    public synchronized int getSoTimeout() throws SocketException {
        return this.engine != null ? this.engine.getSoTimeout() : this.socket.getSoTimeout();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return this.engine != null ? this.engine.getTcpNoDelay() : this.socket.getTcpNoDelay();
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        if (this.engine != null) {
            this.engine.setTcpNoDelay(on);
        } else {
            this.socket.setTcpNoDelay(on);
        }
    }

    public void setSoLinger(boolean on, int linger) throws SocketException {
        if (this.engine != null) {
            this.engine.setSoLinger(on, linger);
        } else {
            this.socket.setSoLinger(on, linger);
        }
    }

    public int getSoLinger() throws SocketException {
        return this.engine != null ? this.engine.getSoLinger() : this.socket.getSoLinger();
    }

    public InetAddress getInetAddress() {
        return this.engine != null ? this.engine.getInetAddress() : this.socket.getInetAddress();
    }

    public InetAddress getLocalAddress() {
        return this.engine != null ? this.engine.getLocalAddress() : this.socket.getLocalAddress();
    }

    public int getPort() {
        return this.engine != null ? this.engine.getPort() : this.socket.getPort();
    }

    public int getLocalPort() {
        return this.engine != null ? this.engine.getLocalPort() : this.socket.getLocalPort();
    }

    public boolean getKeepAlive() throws SocketException {
        return this.engine != null ? this.engine.getKeepAlive() : this.socket.getKeepAlive();
    }

    public int getReceiveBufferSize() throws SocketException {
        return this.engine != null ? this.engine.getReceiveBufferSize() : this.socket.getReceiveBufferSize();
    }

    public int getSendBufferSize() throws SocketException {
        return this.engine != null ? this.engine.getSendBufferSize() : this.socket.getSendBufferSize();
    }

    public void setKeepAlive(boolean on) throws SocketException {
        if (this.engine != null) {
            this.engine.setKeepAlive(on);
        } else {
            this.socket.setKeepAlive(on);
        }
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        if (this.engine != null) {
            this.engine.setReceiveBufferSize(size);
        } else {
            this.socket.setReceiveBufferSize(size);
        }
    }

    public void setSendBufferSize(int size) throws SocketException {
        if (this.engine != null) {
            this.engine.setSendBufferSize(size);
        } else {
            this.socket.setSendBufferSize(size);
        }
    }

    public void shutdownInput() throws IOException {
        // Half-close is not offered in either direction; both calls always throw.
        throw new UnsupportedOperationException(decryptString(""));
    }

    public void shutdownOutput() throws IOException {
        throw new UnsupportedOperationException(decryptString(""));
    }

    public void bind(SocketAddress bindpoint) throws IOException {
        if (this.engine != null) {
            this.engine.bind(bindpoint);
        } else {
            this.socket.bind(bindpoint);
        }
    }

    public void connect(SocketAddress endpoint) throws IOException {
        // A timeout of 0 means connect waits with no limit, as in java.net.Socket.
        connect(endpoint, 0);
    }

    public void connect(SocketAddress endpoint, int timeout) throws IOException {
        // Only InetSocketAddress endpoints are accepted; any other address type, or null, throws
        // before anything is connected.
        if (!(endpoint instanceof InetSocketAddress)) {
            throw new SocketException(decryptString(""));
        }
        if (this.engine != null) {
            this.engine.connect(endpoint, timeout);
        } else {
            this.socket.connect(endpoint, timeout);
        }
    }

    public SocketChannel getChannel() {
        return this.engine != null ? this.engine.getChannel() : this.socket.getChannel();
    }

    public SocketAddress getLocalSocketAddress() {
        return this.engine != null ? this.engine.getLocalSocketAddress() : this.socket.getLocalSocketAddress();
    }

    public boolean getOOBInline() throws SocketException {
        // Out-of-band data is refused: the getter, the setter and sendUrgentData always throw
        // SocketException.
        throw new SocketException(decryptString(""));
    }

    public void setOOBInline(boolean on) throws SocketException {
        throw new SocketException(decryptString(""));
    }

    public void sendUrgentData(int value) throws SocketException {
        throw new SocketException(decryptString(""));
    }

    public SocketAddress getRemoteSocketAddress() {
        return this.engine != null ? this.engine.getRemoteSocketAddress() : this.socket.getRemoteSocketAddress();
    }

    public boolean getReuseAddress() throws SocketException {
        return this.engine != null ? this.engine.getReuseAddress() : this.socket.getReuseAddress();
    }

    public void setReuseAddress(boolean on) throws SocketException {
        if (this.engine != null) {
            this.engine.setReuseAddress(on);
        } else {
            this.socket.setReuseAddress(on);
        }
    }

    public int getTrafficClass() throws SocketException {
        return this.engine != null ? this.engine.getTrafficClass() : this.socket.getTrafficClass();
    }

    public void setTrafficClass(int value) throws SocketException {
        if (this.engine != null) {
            this.engine.setTrafficClass(value);
        } else {
            this.socket.setTrafficClass(value);
        }
    }

    public boolean isBound() {
        return this.engine != null ? this.engine.isBound() : this.socket.isBound();
    }

    public boolean isClosed() {
        return this.engine != null ? this.engine.isClosed() : this.socket.isClosed();
    }

    public boolean isConnected() {
        return this.engine != null ? this.engine.isConnected() : this.socket.isConnected();
    }

    public boolean isInputShutdown() {
        return this.engine != null ? this.engine.isInputShutdown() : this.socket.isInputShutdown();
    }

    public boolean isOutputShutdown() {
        return this.engine != null ? this.engine.isOutputShutdown() : this.socket.isOutputShutdown();
    }

    public String toString() {
        // Shows the engine's description once it exists, otherwise the raw socket's.
        return this.engine != null ? this.engine.toString() : this.socket.toString();
    }

    // XORs each character with a repeating five-value key
    private static String decryptString(String encoded) {
        // The key follows i % 5, so index 7 uses 7 % 5 = 2, which gives key 107.
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 20;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
