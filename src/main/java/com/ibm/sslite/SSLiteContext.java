package com.ibm.sslite;

import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLContext;

/**
 * Settings shared by the connections of one SSL context: the key and trust
 * managers, the cipher suites, the protocol switches and the callbacks that
 * decide on the peer.
 */
public class SSLiteContext {
    private static String[] supportedCipherSuites;

    protected boolean debugEnabled;
    protected boolean enableFirst;
    protected boolean enableSecond;
    protected boolean enableThird;
    protected boolean requestClientAuth;
    protected boolean keepSession;

    final Vector managers = new Vector();
    private String[] cipherSuites = new String[0];

    /**
     * Adds a key or trust manager; managers are kept in the order added.
     */
    public synchronized void addManager(Object manager) {
        managers.addElement(manager);
    }

    /**
     * Sets the cipher suites from a list of names separated by spaces.
     *
     * @throws SSLAlertException if a name is not a supported cipher suite
     */
    public synchronized void setCipherSuiteList(String list)
        throws SSLAlertException
    {
        String[] supported = getSupportedCipherSuites();
        Vector names = new Vector();
        StringTokenizer tokens = new StringTokenizer(list);
        while (tokens.hasMoreTokens()) {
            String name = tokens.nextToken();
            int i = 0;
            while (i < supported.length && !supported[i].equals(name))
                i++;
            if (i == supported.length)
                throw new SSLAlertException(SSLAlertException.ALERT_1);
            names.addElement(name);
        }
        cipherSuites = (String[]) names.toArray(new String[0]);
    }

    public synchronized String[] getCipherSuiteList() {
        return cipherSuites.clone();
    }

    /**
     * Returns the cipher suites that the JDK's TLS supports.
     */
    public String[] getSupportedCipherSuites() {
        synchronized (SSLiteContext.class) {
            if (supportedCipherSuites == null) {
                try {
                    SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
                    context.init(null, null, null);
                    supportedCipherSuites =
                        context.getSupportedSSLParameters().getCipherSuites();
                } catch (Exception e) {
                    throw new SSLException(SSLException.ERROR_CODE_A);
                }
            }
        }
        return supportedCipherSuites.clone();
    }

    /**
     * Called once the cipher suite of a handshake is known.
     */
    protected boolean processPeerAuth(Object owner, CipherSuite cipherSuite) {
        return true;
    }

    /**
     * Called when the handshake is done.
     */
    protected boolean verifyMessage(Object owner, CipherSuite cipherSuite,
                                    byte[] data) {
        return true;
    }

    /**
     * Called for a chain that ends at an issuer that a trust manager accepts.
     */
    protected boolean verifyTrustedChain(Object owner, CertificateEntry chain) {
        return true;
    }

    /**
     * Called when a server that asked for a client certificate got none.
     */
    protected boolean checkEmptyChain(Object owner) {
        return false;
    }

    /**
     * Called for a chain that no trust manager's issuer accepts.
     */
    protected boolean verifyPeerChain(Object owner, CertificateEntry chain) {
        return false;
    }

    /**
     * Called for a chain that holds a certificate outside its validity dates.
     */
    protected boolean verifyChainAlert(Object owner, CertificateEntry chain,
                                       CertificateEntry entry,
                                       SSLAlertException alert) {
        return false;
    }
}
