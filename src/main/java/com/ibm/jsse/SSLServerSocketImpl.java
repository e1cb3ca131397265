/*
 * Provides the server side of this TLS layer: it listens like an ordinary server socket, and
 * accept() wraps each incoming plain connection in an SSLSocketImpl. Cipher suites, protocols and
 * client-auth settings are not held here. They are read from and written to the shared
 * JsseSslContext, so a change affects every socket built from that context. Only the client-mode
 * and session-creation flags belong to this object, and each accepted socket gets a copy of their
 * values at accept time.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLServerSocket;

public final class SSLServerSocketImpl extends SSLServerSocket {
    private JsseSslContext context;
    private boolean useClientMode;
    private boolean enableSessionCreation = true;

    SSLServerSocketImpl(int port, int backlog, JsseSslContext sslc) throws IOException {
        super(port, backlog);
        this.context = sslc;
    }

    SSLServerSocketImpl(int port, int backlog, InetAddress address, JsseSslContext sslc) throws IOException {
        super(port, backlog, address);
        this.context = sslc;
    }

    /**
     * Calls the no-argument superclass constructor, so the socket starts unbound and must be bound
     * before accept() can return.
     */
    SSLServerSocketImpl(JsseSslContext sslc) throws IOException {
        this.context = sslc;
    }

    public Socket accept() throws IOException {
        // The flags are copied when a connection is accepted, so setting them later changes only
        // sockets accepted afterwards; no handshake happens here.
        return new SSLSocketImpl(super.accept(), this.context, this.useClientMode, this.enableSessionCreation);
    }

    public String[] getEnabledCipherSuites() {
        return this.context.getEnabledCipherSuites();
    }

    public void setEnabledCipherSuites(String[] suites) throws IllegalArgumentException {
        if (suites == null) {
            // A null array is rejected before the context sees it; checking individual suite names
            // is left to the context.
            throw new IllegalArgumentException(decryptString(""));
        }
        this.context.setCipherSuites(suites);
    }

    public String[] getSupportedCipherSuites() {
        return this.context.getSupportedCipherSuites();
    }

    public String[] getSupportedProtocols() {
        // Supported and enabled protocols both come from the same context call, so the two getters
        // return the same list.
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

    public void setNeedClientAuth(boolean need) {
        this.context.setNeedClientAuth(need);
    }

    public boolean getNeedClientAuth() {
        return this.context.getNeedClientAuth();
    }

    public void setWantClientAuth(boolean want) {
        this.context.setWantClientAuth(want);
    }

    public boolean getWantClientAuth() {
        return this.context.getWantClientAuth();
    }

    @Override
    public void setUseClientMode(boolean useClientMode) {
        this.useClientMode = useClientMode;
    }

    @Override
    public boolean getUseClientMode() {
        return this.useClientMode;
    }

    @Override
    public void setEnableSessionCreation(boolean enableSessionCreation) {
        this.enableSessionCreation = enableSessionCreation;
    }

    @Override
    public boolean getEnableSessionCreation() {
        return this.enableSessionCreation;
    }

    // XORs each character with a repeating five-value key
    private static String decryptString(String encoded) {
        // The key for position i is chosen by i % 5: index 6 gives 6 % 5 = 1, so key 122.
        char[] chars = encoded.toCharArray();
        int len = chars.length;
        int i = 0;
        while (i < len) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 15;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        return new String(chars);
    }
}
