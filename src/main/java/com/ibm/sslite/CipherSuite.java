package com.ibm.sslite;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * The cipher suite negotiated by one handshake, with what its session holds.
 */
public class CipherSuite {
    private final String name;
    private final String protocol;
    private final byte[] sessionId;
    private final String peerHost;
    private final int peerPort;
    private final CertificateEntry peerCertificates;
    private final CertificateEntry localCertificates;

    CipherSuite(SSLSession session) throws CertificateEncodingException {
        name = session.getCipherSuite();
        protocol = session.getProtocol();
        sessionId = session.getId();
        peerHost = session.getPeerHost();
        peerPort = session.getPeerPort();
        Certificate[] peer;
        try {
            peer = session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            peer = null;
        }
        peerCertificates = CertificateEntry.toChain(peer);
        localCertificates = CertificateEntry.toChain(session.getLocalCertificates());
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the key exchange and authentication part of the name, empty
     * where the name has none.
     */
    public String getAlgorithm() {
        int end = name.indexOf("_WITH_");
        return (end < 0) ? "" : name.substring(name.indexOf('_') + 1, end);
    }

    public String getProtocol() {
        return protocol;
    }

    public byte[] getSessionId() {
        return sessionId;
    }

    public String getPeerHost() {
        return peerHost;
    }

    public int getPeerPort() {
        return peerPort;
    }

    /**
     * Returns the peer's chain, null if it sent none.
     */
    public CertificateEntry getPeerCertificates() {
        return peerCertificates;
    }

    /**
     * Returns the chain sent to the peer, null if none was sent.
     */
    public CertificateEntry getLocalCertificates() {
        return localCertificates;
    }
}
