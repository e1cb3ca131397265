/*
 * Reports the state of one handshake as an SSLSession. The id, cipher suite, protocol, peer and
 * certificates all come from the CipherSuite handed in, and the session context is the
 * ConnectionSide that created it. invalidate clears the valid flag and also takes the session out
 * of that ConnectionSide, so it can no longer be found by id. Application values live in a
 * Hashtable, and put and remove notify any value that is an SSLSessionBindingListener.
 */
package com.ibm.jsse;

import java.security.Principal;
import java.security.cert.Certificate;
import java.util.Hashtable;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionBindingEvent;
import javax.net.ssl.SSLSessionBindingListener;
import javax.net.ssl.SSLSessionContext;
import javax.security.cert.X509Certificate;

import com.ibm.sslite.CipherSuite;

/**
 * The session of one handshake.
 */
final class SslSession implements SSLSession
{
    public CipherSuite cipherSuite;
    private final ConnectionSide context;
    private final long creationTime = System.currentTimeMillis();
    private final Hashtable values = new Hashtable();
    private boolean valid = true;

    SslSession(CipherSuite cipherSuite, ConnectionSide context)
    {
        this.cipherSuite = cipherSuite;
        this.context = context;
    }

    public byte[] getId()
    {
        return cipherSuite.getSessionId();
    }

    public SSLSessionContext getSessionContext()
    {
        return context;
    }

    public long getCreationTime()
    {
        return creationTime;
    }

    public long getLastAccessedTime()
    {
        return creationTime;
    }

    public synchronized void invalidate()
    {
        valid = false;
        // Removal by getId() depends on the id still matching the one it was stored under in
        // createSession, since both come from cipherSuite.getSessionId.
        context.removeSession(getId());
    }

    public synchronized boolean isValid()
    {
        return valid;
    }

    public void putValue(String name, Object value)
    {
        // The replaced value is unbound before the new one is bound. Putting the same listener
        // again under its own name therefore calls valueUnbound and then valueBound on it.
        Object old = values.put(name, value);
        if (old instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
        if (value instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) value).valueBound(new SSLSessionBindingEvent(this, name));
    }

    public Object getValue(String name)
    {
        return values.get(name);
    }

    public void removeValue(String name)
    {
        Object old = values.remove(name);
        if (old instanceof SSLSessionBindingListener)
            ((SSLSessionBindingListener) old).valueUnbound(new SSLSessionBindingEvent(this, name));
    }

    public String[] getValueNames()
    {
        return (String[]) values.keySet().toArray(new String[0]);
    }

    public Certificate[] getPeerCertificates() throws SSLPeerUnverifiedException
    {
        // A null chain from toCertificates is not returned; it is reported as an
        // SSLPeerUnverifiedException with a null message.
        Certificate[] chain = JsseSslContext.toCertificates(cipherSuite.getPeerCertificates());
        if (chain == null)
            throw new SSLPeerUnverifiedException(null);
        return chain;
    }

    public Certificate[] getLocalCertificates()
    {
        return JsseSslContext.toCertificates(cipherSuite.getLocalCertificates());
    }

    public X509Certificate[] getPeerCertificateChain() throws SSLPeerUnverifiedException
    {
        X509Certificate[] chain =
            JsseSslContext.toX509Certificates(cipherSuite.getPeerCertificates());
        if (chain == null)
            throw new SSLPeerUnverifiedException(null);
        return chain;
    }

    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException
    {
        // The principal is the subject of the chain's first certificate, which in TLS is the
        // peer's own certificate. getPeerCertificateChain has already thrown if there is no chain.
        return getPeerCertificateChain()[0].getSubjectDN();
    }

    public Principal getLocalPrincipal()
    {
        X509Certificate[] chain =
            JsseSslContext.toX509Certificates(cipherSuite.getLocalCertificates());
        // Unlike the peer side, a missing local chain gives null instead of an exception.
        return chain == null ? null : chain[0].getSubjectDN();
    }

    public String getCipherSuite()
    {
        return cipherSuite.getName();
    }

    public String getProtocol()
    {
        return cipherSuite.getProtocol();
    }

    public String getPeerHost()
    {
        return cipherSuite.getPeerHost();
    }

    public int getPeerPort()
    {
        return cipherSuite.getPeerPort();
    }

    // the largest TLS record with its header and expansion, and its largest data
    public int getPacketBufferSize()
    {
        return 16709;
    }

    public int getApplicationBufferSize()
    {
        return 16384;
    }
}
