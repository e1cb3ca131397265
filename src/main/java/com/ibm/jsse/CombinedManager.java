/*
 * Presents one javax.net.ssl key manager and one trust manager to the TLS stack as a single object
 * that is both an X509ExtendedKeyManager and an X509TrustManager. Every key method and every trust
 * check calls the matching field with the same arguments and returns its result unchanged. The
 * only logic of its own is the null test on each field, and that outcome is fixed at construction
 * because both fields are final.
 */
package com.ibm.jsse;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A key manager and a trust manager as one manager of the context; each
 * side hands on to its manager and is empty where that manager is null.
 */
final class CombinedManager extends X509ExtendedKeyManager implements X509TrustManager
{
    /**
     * May be null, as may the trust manager below. With no key manager, all six alias and key
     * methods answer null instead of calling through.
     */
    private final X509KeyManager keyManager;
    private final X509TrustManager trustManager;

    /**
     * The JDK's TLS draws its own random numbers: the random is not used.
     */
    CombinedManager(X509KeyManager keyManager, X509TrustManager trustManager,
                    SecureRandom random)
    {
        this.keyManager = keyManager;
        this.trustManager = trustManager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return keyManager == null ? null : keyManager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        return keyManager == null ? null
            : keyManager.chooseClientAlias(keyTypes, issuers, socket);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return keyManager == null ? null : keyManager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return keyManager == null ? null
            : keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias)
    {
        return keyManager == null ? null : keyManager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias)
    {
        return keyManager == null ? null : keyManager.getPrivateKey(alias);
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if(trustManager != null)
            trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType)
        throws CertificateException
    {
        if(trustManager != null)
            trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        // With no trust manager this returns a new empty array rather than null, so a caller can
        // read its length without a null check.
        return trustManager == null ? new X509Certificate[0]
            : trustManager.getAcceptedIssuers();
    }
}
