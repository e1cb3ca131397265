/*
 * Key-manager interface whose choose methods take a single key type and no socket. The other
 * methods match javax.net.ssl.X509KeyManager, and the wrappers in this package convert between the
 * two interfaces.
 */
package com.ibm.net.ssl;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Legacy key manager: chooses keys without a socket.
 */
public interface X509KeyManager {
    String[] getClientAliases(String keyType, Principal[] issuers);

    String chooseClientAlias(String keyType, Principal[] issuers);

    String[] getServerAliases(String keyType, Principal[] issuers);

    String chooseServerAlias(String keyType, Principal[] issuers);

    X509Certificate[] getCertificateChain(String alias);

    PrivateKey getPrivateKey(String alias);
}
