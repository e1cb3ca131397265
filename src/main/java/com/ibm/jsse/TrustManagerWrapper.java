package com.ibm.jsse;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;

/**
 * A trust manager that hands the context a manager of its own.
 */
abstract class TrustManagerWrapper implements TrustManager
{
    Object manager;

    abstract void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException;

    abstract void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException;
}
