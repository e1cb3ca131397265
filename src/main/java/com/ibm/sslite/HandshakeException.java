package com.ibm.sslite;

/**
 * Thrown when a handshake fails. Reason 1: refused here, an alert was sent;
 * reason 2: refused by the peer, an alert was received; reason 4 and others:
 * protocol errors.
 */
public class HandshakeException extends SSLException {
    /**
     * The TLS alert code, 0 when unknown
     */
    public int alert;

    public HandshakeException(int reason, int alert) {
        super(reason);
        this.alert = alert;
    }
}
