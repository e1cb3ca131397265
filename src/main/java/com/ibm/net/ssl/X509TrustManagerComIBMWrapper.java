package com.ibm.net.ssl;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl trust manager as a legacy one. The legacy interface has no
 * authentication type: the javax.net.ssl manager is handed "UNKNOWN".
 */
public class X509TrustManagerComIBMWrapper implements X509TrustManager {
    private final javax.net.ssl.X509TrustManager manager;

    public X509TrustManagerComIBMWrapper(javax.net.ssl.X509TrustManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the javax.net.ssl trust manager.
     */
    public Object unWrap() {
        return manager;
    }

    public boolean isClientTrusted(X509Certificate[] chain) {
        try {
            manager.checkClientTrusted(chain, "UNKNOWN");
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public boolean isServerTrusted(X509Certificate[] chain) {
        try {
            manager.checkServerTrusted(chain, "UNKNOWN");
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public X509Certificate[] getAcceptedIssuers() {
        return manager.getAcceptedIssuers();
    }
}
