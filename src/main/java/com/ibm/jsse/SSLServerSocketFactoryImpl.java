/*
 * Turns each createServerSocket overload into the matching SSLServerSocketImpl constructor,
 * passing this factory's context so that every server socket it makes shares that context. The
 * default cipher suites it reports are the context's enabled ones.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Makes the SSL server sockets of a context.
 */
public final class SSLServerSocketFactoryImpl extends SSLServerSocketFactory
{
    /**
     * Used only by the overload that takes just a port. It matches java.net.ServerSocket's default
     * backlog of 50, and the other overloads pass the caller's value through.
     */
    private static final int BACKLOG = 50;

    private final JsseSslContext context;

    SSLServerSocketFactoryImpl(JsseSslContext context)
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

    public ServerSocket createServerSocket() throws IOException
    {
        return new SSLServerSocketImpl(context);
    }

    public ServerSocket createServerSocket(int port) throws IOException
    {
        return new SSLServerSocketImpl(port, BACKLOG, context);
    }

    public ServerSocket createServerSocket(int port, int backlog) throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, context);
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress address)
        throws IOException
    {
        return new SSLServerSocketImpl(port, backlog, address, context);
    }
}
