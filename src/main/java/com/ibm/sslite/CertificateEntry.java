package com.ibm.sslite;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

/**
 * One DER encoded certificate of a chain, or of a session in a store.
 */
public class CertificateEntry {
    static final byte TAG = 'C';

    private final byte[] encoded;
    private final CertificateEntry next;

    /**
     * Id of the session that holds this certificate in a store
     */
    public int sessionId;

    /**
     * Whether a store writes this certificate when it is serialized
     */
    public boolean serializable;

    public CertificateEntry(byte[] encoded, CertificateEntry next) {
        this.encoded = encoded;
        this.next = next;
    }

    public byte[] getEncoded() {
        return encoded;
    }

    /**
     * Returns the next certificate of the chain, null at its end.
     */
    public CertificateEntry getNext() {
        return next;
    }

    /**
     * Encodes the tag, the session id, the length and the certificate.
     */
    byte[] encode() {
        byte[] b = new byte[9 + encoded.length];
        b[0] = TAG;
        ByteUtil.putInt(sessionId, b, 1);
        ByteUtil.putInt(encoded.length, b, 5);
        System.arraycopy(encoded, 0, b, 9, encoded.length);
        return b;
    }

    /**
     * Links a chain of certificates, null for none.
     */
    static CertificateEntry toChain(Certificate[] chain)
        throws CertificateEncodingException
    {
        CertificateEntry entry = null;
        for (int i = (chain == null) ? -1 : chain.length - 1; i >= 0; i--)
            entry = new CertificateEntry(chain[i].getEncoded(), entry);
        return entry;
    }
}
