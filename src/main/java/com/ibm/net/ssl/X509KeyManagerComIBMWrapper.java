/*
 * Adapts a javax.net.ssl.X509KeyManager to the legacy interface. Every call passes straight
 * through except the two choose methods, which pass a null socket, and chooseClientAlias also
 * wraps its key type. unWrap returns the object given to the constructor.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A javax.net.ssl key manager as a legacy one.
 */
public class X509KeyManagerComIBMWrapper implements X509KeyManager {
    private final javax.net.ssl.X509KeyManager manager;

    public X509KeyManagerComIBMWrapper(javax.net.ssl.X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the javax.net.ssl key manager.
     */
    public Object unWrap() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String keyType, Principal[] issuers) {
        // The single key type becomes a one-element array, so "RSA" is passed as {"RSA"}, and null
        // is passed as the socket because the legacy call has none.
        return manager.chooseClientAlias(new String[] {keyType}, issuers, null);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers) {
        return manager.chooseServerAlias(keyType, issuers, null);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
