/*
 * Turns each createSocket overload into the matching SSLSocketImpl constructor with this factory's
 * context, so every socket it makes shares that context. The cipher-suite getters report the
 * context's enabled list as the default and its supported list as supported.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Makes the SSL sockets of a context.
 */
public final class SSLSocketFactoryImpl extends SSLSocketFactory
{
    private final JsseSslContext context;

    /**
     * Makes sockets of the default context, whose managers come from the
     * default key and trust manager factories.
     */
    public SSLSocketFactoryImpl()
    {
        // Each call asks JsseSslContext.getDefault for the context, so whether two such factories
        // share one context is decided there.
        this(JsseSslContext.getDefault());
    }

    SSLSocketFactoryImpl(JsseSslContext context)
    {
        this.context = context;
    }

    public String[] getDefaultCipherSuites()
    {
        return context.getEnabledCipherSuites();
    }

    public String[] getSupportedCipherSuites()
    {
        return context.getSupportedCipherSuites();
    }

    public Socket createSocket() throws IOException
    {
        return new SSLSocketImpl(context);
    }

    /**
     * Layers TLS over a socket s that is already connected. host and port name the peer, and
     * autoClose is handed on to decide whether closing the SSL socket also closes s.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose)
        throws IOException
    {
        return new SSLSocketImpl(s, host, port, context, autoClose);
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return new SSLSocketImpl(host, port, context);
    }

    public Socket createSocket(InetAddress address, int port) throws IOException
    {
        return new SSLSocketImpl(address, port, context);
    }

    public Socket createSocket(String host, int port, InetAddress localAddress,
                               int localPort)
        throws IOException
    {
        return new SSLSocketImpl(host, port, localAddress, localPort, context);
    }

    public Socket createSocket(InetAddress address, int port,
                               InetAddress localAddress, int localPort)
        throws IOException
    {
        return new SSLSocketImpl(address, port, localAddress, localPort, context);
    }
}
