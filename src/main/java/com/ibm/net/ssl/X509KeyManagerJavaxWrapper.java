/*
 * Adapts a legacy X509KeyManager to javax.net.ssl. The socket arguments are dropped and the other
 * calls pass straight through, except chooseClientAlias, which turns its array of key types into a
 * series of legacy calls. unWrap returns the object given to the constructor.
 */
package com.ibm.net.ssl;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A legacy key manager as a javax.net.ssl one.
 */
public class X509KeyManagerJavaxWrapper implements javax.net.ssl.X509KeyManager {
    private final X509KeyManager manager;

    public X509KeyManagerJavaxWrapper(X509KeyManager manager) {
        this.manager = manager;
    }

    /**
     * Returns the legacy key manager.
     */
    public Object unWrap() {
        return manager;
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return manager.getClientAliases(keyType, issuers);
    }

    public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
        // Key types are tried in array order and the first non-null alias wins. For {"EC", "RSA"},
        // if the legacy call returns null for EC, the alias it gives for RSA is returned. A null
        // or empty array, or no match at all, gives null.
        for (int i = 0; keyTypes != null && i < keyTypes.length; i++) {
            String alias = manager.chooseClientAlias(keyTypes[i], issuers);
            if (alias != null)
                return alias;
        }
        return null;
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return manager.getServerAliases(keyType, issuers);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return manager.chooseServerAlias(keyType, issuers);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return manager.getCertificateChain(alias);
    }

    public PrivateKey getPrivateKey(String alias) {
        return manager.getPrivateKey(alias);
    }
}
