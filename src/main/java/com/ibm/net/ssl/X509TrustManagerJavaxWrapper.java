/*
 * Adapts a legacy boolean X509TrustManager to javax.net.ssl. A false answer from isClientTrusted
 * or isServerTrusted becomes a CertificateException with no message, and a true answer returns
 * normally. authType is ignored because the legacy calls have no parameter for it, while
 * getAcceptedIssuers and unWrap pass straight through.
 */
package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A legacy trust manager as a javax.net.ssl one.
 */
public class X509TrustManagerJavaxWrapper implements javax.net.ssl.X509TrustManager {
    private final X509TrustManager manager;

    public X509TrustManagerJavaxWrapper(X509TrustManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the legacy trust manager.
     */
    public Object unWrap() {
        return manager;
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (!manager.isClientTrusted(chain))
            throw new CertificateException();
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if (!manager.isServerTrusted(chain))
            throw new CertificateException();
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
