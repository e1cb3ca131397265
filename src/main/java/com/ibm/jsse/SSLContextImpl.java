/*
 * Implements the SSLContext service that JsseProvider registers. engineInit builds a
 * JsseSslContext from the key and trust managers, and the socket factories and both
 * session-context getters read that one field. engineInit therefore has to run before the other
 * methods, and each factory keeps the context that was current when it was made.
 */
package com.ibm.jsse;

import java.security.KeyManagementException;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * The provider's SSLContext: sockets only, no SSLEngine.
 */
public final class SSLContextImpl extends SSLContextSpi
{
    private JsseSslContext context;

    protected void engineInit(KeyManager[] keyMgrs, TrustManager[] trustMgrs,
                              SecureRandom random)
        throws KeyManagementException
    {
        // The new context is stored only after initManagers returns, so an init that throws leaves
        // the context of any earlier successful init in place.
        JsseSslContext sslc = new JsseSslContext();
        sslc.initManagers(keyMgrs, trustMgrs, random);
        context = sslc;
    }

    protected SSLSocketFactory engineGetSocketFactory()
    {
        return new SSLSocketFactoryImpl(context);
    }

    protected SSLServerSocketFactory engineGetServerSocketFactory()
    {
        return new SSLServerSocketFactoryImpl(context);
    }

    protected SSLEngine engineCreateSSLEngine()
    {
        throw new UnsupportedOperationException();
    }

    protected SSLEngine engineCreateSSLEngine(String host, int port)
    {
        throw new UnsupportedOperationException();
    }

    protected SSLSessionContext engineGetServerSessionContext()
    {
        return context.serverSide;
    }

    protected SSLSessionContext engineGetClientSessionContext()
    {
        return context.clientSide;
    }
}
