package com.ibm.sslite;

import java.util.Vector;

/**
 * A session of a store with the certificates that it holds.
 */
public class Session {
    static final byte TAG = 'S';

    public int type;
    public int status;
    private final int id;
    private final Vector certificates = new Vector();

    public Session(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public synchronized CertificateEntry[] getCertificates() {
        return (CertificateEntry[]) certificates.toArray(new CertificateEntry[0]);
    }

    synchronized void addCertificate(CertificateEntry entry) {
        certificates.addElement(entry);
    }

    /**
     * Encodes the tag, the id, the type and the status.
     */
    byte[] encode() {
        byte[] b = new byte[13];
        b[0] = TAG;
        ByteUtil.putInt(id, b, 1);
        ByteUtil.putInt(type, b, 5);
        ByteUtil.putInt(status, b, 9);
        return b;
    }
}
