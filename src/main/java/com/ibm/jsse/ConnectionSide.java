/*
 * Holds the sessions of one side of a context in a Hashtable keyed by session id, and stores the
 * timeout and cache size a caller sets. createSession registers each new session under its id,
 * getSession looks one up, and SslSession.invalidate takes one out through removeSession. Every
 * method that touches the table is synchronized on this object.
 */
package com.ibm.jsse;

import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;

import com.ibm.sslite.CipherSuite;

/**
 * The sessions of one side of a context, kept by id.
 */
final class ConnectionSide implements SSLSessionContext
{
    private int side; // 0 = client, 1 = server
    /**
     * Keys are ByteBuffer wraps because ByteBuffer equality and hash compare the remaining bytes,
     * not the array's identity. A lookup with a fresh array holding {1,2,3} therefore finds the
     * session stored under a different {1,2,3} array.
     */
    private final Hashtable sessions = new Hashtable();
    private int sessionTimeout;
    private int sessionCacheSize;

    void setSide(int side)
    {
        this.side = side;
    }

    synchronized SslSession createSession(CipherSuite cipherSuite, JsseSslContext sslc)
    {
        SslSession session = new SslSession(cipherSuite, this);
        sessions.put(ByteBuffer.wrap(session.getId()), session);
        return session;
    }

    synchronized void removeSession(byte[] id)
    {
        sessions.remove(ByteBuffer.wrap(id));
    }

    public synchronized SSLSession getSession(byte[] id)
    {
        return (SSLSession) sessions.get(ByteBuffer.wrap(id));
    }

    public synchronized Enumeration<byte[]> getIds()
    {
        Vector<byte[]> ids = new Vector<byte[]>();
        for (Enumeration e = sessions.keys(); e.hasMoreElements(); )
            ids.add(((ByteBuffer) e.nextElement()).array());
        return ids.elements();
    }

    public void setSessionTimeout(int seconds)
    {
        if (seconds < 0)
            throw new IllegalArgumentException();
        sessionTimeout = seconds;
    }

    public int getSessionTimeout()
    {
        return sessionTimeout;
    }

    public void setSessionCacheSize(int size)
    {
        if (size < 0)
            throw new IllegalArgumentException();
        sessionCacheSize = size;
    }

    public int getSessionCacheSize()
    {
        return sessionCacheSize;
    }
}
