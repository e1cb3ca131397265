/*
 * Connects an SSL engine context to the standard key-manager and trust-manager interfaces. It
 * holds the managers, the chosen cipher-suite list and the protocol flags, and it answers the
 * engine's certificate-verification callbacks. A static initializer reads a debug property and a
 * system property to pick one of two cipher-suite tables, and that table then limits every later
 * setCipherSuites call. The constructors build the client and server ConnectionSide objects, apply
 * a protocol level and install the active suites; initManagers must then register managers before
 * handshakes reach the verify hooks. Those hooks turn the engine's linked certificate entries into
 * X509 arrays and try the trust managers in order, accepting on the first one that does not throw.
 */
package com.ibm.jsse;

import com.ibm.net.ssl.X509KeyManagerComIBMWrapper;
import com.ibm.net.ssl.X509KeyManagerJavaxWrapper;
import com.ibm.net.ssl.X509TrustManagerComIBMWrapper;
import com.ibm.net.ssl.X509TrustManagerJavaxWrapper;
import com.ibm.sslite.CertificateEntry;
import com.ibm.sslite.SSLAlertException;
import com.ibm.sslite.SSLiteContext;

import java.io.ByteArrayInputStream;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

/**
 * Every overridden callback below casts its owner argument to SSLSocketImpl, so the engine must
 * pass that socket type as the owner or a ClassCastException follows.
 */
final class JsseSslContext extends SSLiteContext
{
    /**
     * Both constructors create these, marking the client side with 0 and the server side with 1.
     */
    ConnectionSide clientSide;
    ConnectionSide serverSide;
    
    /**
     * Both arrays are stored exactly as initManagers received them, after a null trust array has
     * been replaced by defaults; the verify hooks iterate trustManagers directly.
     */
    KeyManager[] keyManagers;
    TrustManager[] trustManagers;
    SecureRandom secureRandom;

    /**
     * Built lazily and cached by getDefault under the class lock; it stays null if construction
     * fails, so a later call tries again.
     */
    private static JsseSslContext instance;
    /**
     * Set once by the static initializer; each constructor copies it into the inherited
     * debugEnabled flag, so changing it later does not affect existing contexts.
     */
    private static boolean debug = false;
    /**
     * Written by processPeerAuth from the negotiated suite and read by every trust check, so it
     * stays null until processPeerAuth has run on this context; it is shared by all sockets using
     * the context.
     */
    private String authType;

    // 0 = no client auth, 1 = client auth wanted, 2 = client auth needed
    private byte clientAuthMode = 0;
    
    /**
     * Level codes understood by applyLevel; the numbers are only switch labels and have no link to
     * array positions.
     */
    private final int modeDefault = 0;
    private final int modeFirstOnly = 20;
    private final int modeSecondOnly = 30;
    private final int modeThirdOnly = 31;
    private final int modeAll = 10;

    /**
     * Parallel to modeNames: the name at index j selects the level at modeValues[j], so both
     * arrays must keep the same length and order. Two different names map to modeThirdOnly.
     */
    private final int modeValues[] = {
        modeFirstOnly, modeSecondOnly, modeThirdOnly, modeThirdOnly, modeAll, modeDefault};
    private final String modeNames[] = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString("")};

    static final String cipherSuitesLegacy[] = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
    };
    
    static final String cipherSuitesModern[] = {
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
        decodeString(""),
    };

    /**
     * Chosen once in the static initializer; it is both the whitelist that setCipherSuites checks
     * against and the list every constructor installs.
     */
    private static String[] activeCipherSuites;

    /**
     * The debug property is read through doPrivileged so the read can succeed under a security
     * manager; debug turns on only when the value matches a fixed string, ignoring case.
     */
    static
    {
        String s =
            AccessController.doPrivileged(new DebugPropertyAction());
        if(s != null)
            debug = s.equalsIgnoreCase(decodeString(""));
        // This comparison is a lexicographic String.compareTo, character by character rather than
        // numeric, and a missing property is treated as an empty string; a result of zero or more
        // selects the modern table.
        if(System.getProperties().getProperty(decodeString(""), "").compareTo(decodeString("")) >= 0)
            activeCipherSuites = cipherSuitesModern;
        else
            activeCipherSuites = cipherSuitesLegacy;
    }

    /**
     * Returns the list currently held by the engine, which is whatever setCipherSuites last
     * installed.
     */
    final String[] getEnabledCipherSuites() {
        return getCipherSuiteList();
    }

    /**
     * Returns null for a null head and also when any entry fails to parse, never a partly filled
     * array. The result uses the older javax.security.cert type, built from each entry's encoded
     * bytes.
     */
    static final X509Certificate[]
    toX509Certificates(CertificateEntry entry)
    {
        if (entry != null) {

            // Counts the entries first so the array can be sized. The walk stops at a null next or
            // at an entry that links to itself: A->B->C->null gives 3, and A->B where B's next is
            // B gives 2.
            CertificateEntry last = entry;
            int count = 1;
            while (true){
              CertificateEntry next = last.getNext();
              if (next == null || last == next)
                break;
              last = next;
              count++;
            }
            
            // Processing the Certificates
            X509Certificate chain[] = new X509Certificate[count];
            try
            {
                // Bounded by count rather than by a null check, so a self-linked tail entry is
                // read only once.
                for (int n = 0; n < count; n++)
                {
                    chain[n] = X509Certificate.getInstance(entry.getEncoded());
                    entry = entry.getNext();
                }

                return chain;
            }
            catch(CertificateException exception)
            {
                if(debug)
                    exception.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }
    
    /**
     * Uses the same counting walk as toX509Certificates but parses with a CertificateFactory into
     * java.security.cert certificates; the X509Certificate array is returned through its
     * Certificate[] supertype. Any parse failure returns null.
     */
    static final Certificate[]
    toCertificates(CertificateEntry entry)
    {
        if (entry != null) {

            CertificateEntry last = entry;
            int count = 1;
            while (true){
              CertificateEntry next = last.getNext();
              if (next == null || last == next)
                break;
              last = next;
              count++;
            }

            // Processing the Certificates
            java.security.cert.X509Certificate chain[] =
                new java.security.cert.X509Certificate[count];
            try
            {
                for (int n = 0; n < count; n++)
                {
                    // A new factory is looked up for every entry; convertCertificateChain looks
                    // one up once per chain instead.
                    chain[n] = (java.security.cert.X509Certificate)
                        CertificateFactory.getInstance(decodeString("")).generateCertificate(
                            new ByteArrayInputStream(entry.getEncoded()));
                    entry = entry.getNext();
                }
                return chain;
            }
            catch(java.security.cert.CertificateException exception)
            {
                if(debug)
                    exception.printStackTrace();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Synchronized on the class so concurrent first calls build only one instance. Trust managers
     * come from the default algorithm with a null KeyStore, which asks the factory for its default
     * source, and key managers are initialised with a null store and password. Any failure is
     * rethrown as a RuntimeException whose message is a fixed prefix followed by the cause's
     * message.
     */
    static synchronized JsseSslContext getDefault()
    {
        if(instance != null)
            return instance;
        try
        {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore)null);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(null, null);
            JsseSslContext defaultContext = new JsseSslContext();
            defaultContext.initManagers(kmf.getKeyManagers(),
                        tmf.getTrustManagers(), null);
            // Assigned only after initManagers succeeds, so callers never see a half-initialised
            // context.
            instance = defaultContext;
        }
        catch(Exception exception)
        {
            throw new RuntimeException(
                new StringBuffer().append(decodeString("")).append(
                    exception.getMessage()).toString());
        }
        return instance;
    }

    /**
     * Order matters: debugEnabled is set before any other engine call, applyLevel(modeDefault)
     * enables the first two protocols, and setCipherSuites validates activeCipherSuites against
     * itself, so it fails only if the engine rejects the joined list.
     */
    JsseSslContext()
    {
        clientSide = new ConnectionSide();
        clientSide.setSide(0);
        serverSide = new ConnectionSide();
        serverSide.setSide(1);
        debugEnabled = debug;
        applyLevel(modeDefault);
        setCipherSuites(activeCipherSuites);
    }

    /**
     * A level that matches no mode constant reaches the default branch of applyLevel and leaves
     * the inherited protocol flags at their initial values.
     */
    JsseSslContext(int level)
    {
        clientSide = new ConnectionSide();
        clientSide.setSide(0);
        serverSide = new ConnectionSide();
        serverSide.setSide(1);
        debugEnabled = debug;
        applyLevel(level);
        setCipherSuites(activeCipherSuites);
    }

    /**
     * Each non-null name must equal an entry of activeCipherSuites exactly, or an
     * IllegalArgumentException carrying that name is thrown. Null names are skipped and duplicates
     * are kept. Accepted names are joined with a trailing space, so {"A","B"} becomes "A B ".
     * Because validation finishes before setCipherSuiteList runs, a bad name leaves the previous
     * list in place. An empty array passes an empty string to the engine.
     */
    final void setCipherSuites(String[] cipherSuites)
    {
        int i;
        boolean found = false;
        StringBuffer cSuites = new StringBuffer();
        
        for (int i1 = 0; i1 < cipherSuites.length; i1++) {
            
            found = false;

            if (cipherSuites[i1] != null) {
            
                // Linear scan per name, so the cost grows with the product of both list lengths.
                for (i = 0; i < activeCipherSuites.length; i++) {
                    if (cipherSuites[i1].compareTo(activeCipherSuites[i]) == 0) {
                        
                        cSuites.append(cipherSuites[i1]);
                        cSuites.append(" ");
                        found = true;
                        break;
                    } 
                }
                if (found == false) {
                    throw new IllegalArgumentException(cipherSuites[i1]);
                } 
              }
        }
        try {
            // An engine rejection surfaces as an IllegalArgumentException with no message.
            setCipherSuiteList(cSuites.toString());
        } catch (SSLAlertException e) {
           throw new IllegalArgumentException();
        }
    }
    
    /**
     * Builds the names from the three inherited flags. With only the first two enabled, the
     * default, the result has three entries: both names plus a combined one. With all three
     * enabled it has five: two names for the third protocol and the combined entry. Synchronized
     * on this, which is the same lock setProtocols takes while applying levels. On any exception
     * it prints a fixed message and returns null.
     */
    final synchronized String[] getProtocols()
    {
        String[] protocols = null;
        try {
            Vector<String> v = new Vector<String>();
            if(enableFirst)
                v.add(decodeString(""));
            if(enableSecond)
                v.add(decodeString(""));
            if(enableThird)
            {
                v.add(decodeString(""));
                v.add(decodeString(""));
                // The combined entry is added only when the first two protocols are both enabled,
                // whether or not the third is.
                if(enableFirst && enableSecond)
                    v.add(decodeString(""));
            }
            else 
            if(enableFirst && enableSecond)
                v.add(decodeString(""));
            
            if(debug) 
                System.out.println(decodeString("")+ v.toString());
            protocols = v.toArray(new String[0]);
        } catch (Exception e) {
            System.out.println(decodeString(""));
        }
        return protocols;
    }
    
    /**
     * Works in two passes. First, every name is checked against modeNames; a null name throws with
     * a fixed message and an unknown name throws with that name, all before any flag changes.
     * Second, the accepted names are applied in order. Each applyLevel call rewrites all three
     * flags, so the last name wins: a name for modeFirstOnly followed by one for modeSecondOnly
     * leaves only the second protocol enabled. An empty array changes nothing.
     */
    final void setProtocols(String[] protocols)
        throws IllegalArgumentException
    {
        boolean found = false;
        StringBuffer sBuf = new StringBuffer();
        int i = 0;
        
        while (i < protocols.length) {

            for (int j = 0; j < modeNames.length; j++) {

                // The null test sits inside the inner loop but fires on its first iteration, so a
                // null name is rejected before any comparison.
                if (protocols[i] == null) 
                    throw new IllegalArgumentException(decodeString(""));
 
                if (protocols[i].equals(modeNames[j])) {
                    
                    sBuf.append(protocols[i]);
                    sBuf.append(" ");
                    found = true;
                    break;
                } 
            }  
            if (found == false) {

                throw new IllegalArgumentException(protocols[i]);
              
            }    
            i++;
            // Reset for the next name, because found would otherwise carry over from a previous
            // match.
            found = false;
        }  

        // Names are space-joined and split again, so each accepted name becomes one token.
        StringTokenizer tokens = new StringTokenizer(sBuf.toString());

        // Declared outside the loop; since every token was already validated, each token assigns a
        // level before applyLevel runs.
        int mode = modeDefault;

        synchronized(this) {
          
            while (tokens.hasMoreTokens()) {

                String token = tokens.nextToken();

                for (int j = 0; j < modeNames.length; j++) {
                    if (token.equals(modeNames[j])) 
                        mode = modeValues[j];
                }
                applyLevel(mode);
            }
        }    
    }
    
    
    /**
     * Need and want share clientAuthMode, so the last setter called wins: setNeedClientAuth(false)
     * after setWantClientAuth(true) also clears want. The inherited requestClientAuth follows
     * whether the mode is non-zero.
     */
    public void setNeedClientAuth(boolean need)
    {
        clientAuthMode = (need) ? (byte) 2 : (byte) 0;
        
        if (clientAuthMode != 0)
            requestClientAuth = true;
        else
            requestClientAuth = false;
    }
    
    /**
     * True only for mode 2; want mode returns false here.
     */
    public boolean getNeedClientAuth()
    {
        return (clientAuthMode == 2);
    }
    
    /**
     * Replaces any earlier need setting with mode 1, or clears both with mode 0.
     */
    public void setWantClientAuth(boolean want)
    {
        clientAuthMode = (want) ? (byte) 1 : (byte) 0;
        
        if (clientAuthMode == 0)
            requestClientAuth = false;
        else
            requestClientAuth = true;
    }
   
    public boolean getWantClientAuth()
    {
        return (clientAuthMode == 1);
    }
    
    /**
     * A null trust array is replaced by default-factory managers, and a GeneralSecurityException
     * from that is rethrown as a KeyManagementException keeping its message. A null key array
     * registers no key managers. Each non-null entry is registered with the engine through
     * addManager; null entries are skipped.
     */
    final void initManagers(KeyManager keyMgrs[], TrustManager trustMgrs[], SecureRandom securerandom)
        throws KeyManagementException
    {
        if(trustMgrs == null)
        {
            try
            {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore)null);
                trustMgrs = tmf.getTrustManagers();
            }
            catch(GeneralSecurityException exception)
            {
                throw new KeyManagementException(exception.getMessage());
            }
        }
        // The fields are assigned before the loops, so they already hold the new arrays if an
        // entry later throws; managers registered before that entry stay registered.
        keyManagers = keyMgrs;
        trustManagers = trustMgrs;
        int i = 0;
        do
        {
            if(keyMgrs == null || i >= keyMgrs.length)
                break;
            if(keyMgrs[i] != null)
            {
                // A wrapper from this package already holds an engine-level manager, so that
                // manager is registered directly without further wrapping.
                if(keyMgrs[i] instanceof KeyManagerWrapper)
                    addManager(((KeyManagerWrapper)keyMgrs[i]).manager);
                else
                if(keyMgrs[i] instanceof X509KeyManagerJavaxWrapper)
                {
                    // The javax adapter is unwrapped once; if it holds a legacy-API adapter, that
                    // is unwrapped again. A package wrapper found at the end registers its inner
                    // manager; otherwise the original array element, not the unwrapped object, is
                    // placed in a CombinedManager.
                    Object obj = ((X509KeyManagerJavaxWrapper)keyMgrs[i]).unWrap();
                    if(obj instanceof X509KeyManagerComIBMWrapper)
                    {
                        obj = ((X509KeyManagerComIBMWrapper)obj).unWrap();
                        if(obj instanceof KeyManagerWrapper)
                            addManager(((KeyManagerWrapper)obj).manager);
                        else
                            addManager(new CombinedManager((X509KeyManager)keyMgrs[i], null, securerandom));
                    }
                    else
                    if(obj instanceof com.ibm.net.ssl.X509KeyManager)
                        addManager(new CombinedManager((X509KeyManager)keyMgrs[i], null, securerandom));
                    else
                        throw new KeyManagementException();
                }
                else
                if(keyMgrs[i] instanceof X509KeyManager)
                    addManager(new CombinedManager((X509KeyManager)keyMgrs[i], null, securerandom));
                else
                    throw new KeyManagementException();
            }
            i++;
        } while(true);
        // Same unwrapping rules as the key loop, applied to trust managers with a null key side.
        i = 0;
        do
        {
            if(trustMgrs == null || i >= trustMgrs.length)
                break;
            if(trustMgrs[i] != null)
            {
                if(trustMgrs[i] instanceof TrustManagerWrapper)
                    addManager(((TrustManagerWrapper)trustMgrs[i]).manager);
                else
                if(trustMgrs[i] instanceof X509TrustManagerJavaxWrapper)
                {
                    Object obj = ((X509TrustManagerJavaxWrapper)trustMgrs[i]).unWrap();
                    if(obj instanceof X509TrustManagerComIBMWrapper)
                    {
                        obj = ((X509TrustManagerComIBMWrapper)obj).unWrap();
                        if(obj instanceof TrustManagerWrapper)
                            addManager(((TrustManagerWrapper)obj).manager);
                        else
                            addManager(new CombinedManager(null, (X509TrustManager)trustMgrs[i], securerandom));
                    }
                    else
                    if(obj instanceof com.ibm.net.ssl.X509TrustManager)
                        addManager(new CombinedManager(null, (X509TrustManager)trustMgrs[i], securerandom));
                    else
                        throw new KeyManagementException();
                }
                else
                if(trustMgrs[i] instanceof X509TrustManager)
                    addManager(new CombinedManager(null, (X509TrustManager)trustMgrs[i], securerandom));
                else
                    throw new KeyManagementException();
            }
            i++;
        } while(true);
    }

    /**
     * Called before the chain checks: it fixes authType from the suite's algorithm, sets the
     * inherited keepSession only for client-mode sockets, and returns the socket's
     * enableSessionCreation as its answer.
     */
    protected boolean processPeerAuth(Object owner, com.ibm.sslite.CipherSuite cipherSuite)
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        authType = mapAuthType(cipherSuite.getAlgorithm());
        if(((SSLSocketImpl)owner).useClientMode)
            keepSession = true;
        return ((SSLSocketImpl)owner).enableSessionCreation;
    }

    /**
     * The result is simply whatever the socket's handshake-completed notification returns for this
     * suite.
     */
    protected boolean verifyMessage(Object owner, com.ibm.sslite.CipherSuite cipherSuite, byte data[])
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        return ((SSLSocketImpl)owner).notifyHandshakeCompleted(cipherSuite);
    }

    /**
     * A client-mode socket checks the peer as a server and a server-mode socket checks it as a
     * client. Package wrappers are tested before plain X509TrustManager instances. The first
     * manager that does not throw accepts; others are skipped, and no accepting manager, or an
     * empty or null array, gives false.
     */
    protected boolean verifyTrustedChain(Object owner, CertificateEntry chain)
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        java.security.cert.X509Certificate certs[] = convertCertificateChain(chain);
        if(((SSLSocketImpl)owner).useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }
                else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }
                else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        }
        return false;
    }

    /**
     * Handles a peer that sent no certificates. In client mode each X509TrustManager is asked to
     * trust a null server chain, and the first that does not throw accepts. In server mode the
     * answer is true only in want mode (1); need mode (2) and no-auth mode (0) both return false.
     */
    protected boolean checkEmptyChain(Object owner)
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        if(((SSLSocketImpl)owner).useClientMode)
        {
            if(debugEnabled)
                System.out.println(decodeString(""));
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(null, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        if(clientAuthMode == 1)
            return true;
        return false;
    }

    /**
     * Same trust search as verifyTrustedChain, except that on the server side a null chain in want
     * mode is accepted at once without asking any manager.
     */
    protected boolean verifyPeerChain(Object owner, CertificateEntry chain)
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        java.security.cert.X509Certificate certs[] = convertCertificateChain(chain);
        if(((SSLSocketImpl)owner).useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }
                else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        if(clientAuthMode == 1 && chain == null)
            return true;
        else
        for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
            if(trustManagers[j] instanceof TrustManagerWrapper)
            {
                try
                {
                    ((TrustManagerWrapper)trustManagers[j]).checkClientTrusted(certs, authType);
                    return true;
                }
                catch(java.security.cert.CertificateException e) { }
            }
            else
            if(trustManagers[j] instanceof X509TrustManager)
            {
                try
                {
                    ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                    return true;
                }
                catch(java.security.cert.CertificateException e) { }
            }

        return false;
    }

    /**
     * The entry and alert arguments are not read; the result depends only on the converted chain,
     * the socket mode and the trust managers, as in verifyTrustedChain.
     */
    protected boolean verifyChainAlert(Object owner, CertificateEntry chain, CertificateEntry entry, SSLAlertException alert)
    {
        if(debugEnabled)
            System.out.println(new StringBuffer().append(decodeString("")).append(owner).append("").toString());
        java.security.cert.X509Certificate certs[] = convertCertificateChain(chain);
        if(((SSLSocketImpl)owner).useClientMode)
        {
            for(int i = 0; trustManagers != null && i < trustManagers.length; i++)
                if(trustManagers[i] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }
                else
                if(trustManagers[i] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[i]).checkServerTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        } else
        {
            for(int j = 0; trustManagers != null && j < trustManagers.length; j++)
                if(trustManagers[j] instanceof TrustManagerWrapper)
                {
                    try
                    {
                        ((TrustManagerWrapper)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }
                else
                if(trustManagers[j] instanceof X509TrustManager)
                {
                    try
                    {
                        ((X509TrustManager)trustManagers[j]).checkClientTrusted(certs, authType);
                        return true;
                    }
                    catch(java.security.cert.CertificateException e) { }
                }

        }
        return false;
    }

    /**
     * Uses the same counting walk as toX509Certificates and returns null for a null head. One
     * factory serves the whole chain. If parsing throws partway, the exception is caught and the
     * array is returned with the remaining slots null: a failure on the second of three entries
     * gives [c0, null, null].
     */
    private java.security.cert.X509Certificate[] convertCertificateChain(CertificateEntry entry)
    {
        java.security.cert.X509Certificate chain[] = null;
        if(entry != null)
        {
            CertificateEntry last = entry;
            int count = 1;
            while (true){
                CertificateEntry next = last.getNext();
                if (next == null || last == next)
                  break;
                last = next;
                count++;
            }
            
            
            chain = new java.security.cert.X509Certificate[count];
            try
            {
                CertificateFactory cf = CertificateFactory.getInstance(decodeString(""));
                for(int n = 0; n < chain.length; n++)
                {
                    chain[n] = (java.security.cert.X509Certificate)
                        cf.generateCertificate(
                            new ByteArrayInputStream(entry.getEncoded()));
                    entry = entry.getNext();
                }
            }
            catch(Exception exception)
            {
                if(debugEnabled)
                    exception.printStackTrace();
            }
        }
        return chain;
    }

    /**
     * The substring tests run in fixed order and the first match wins, so an algorithm string
     * containing two of the patterns maps by the earlier test. With no match it logs under debug
     * and returns a fallback value, so the result is never null.
     */
    private String mapAuthType(String algorithm)
    {
        String authType = null;
        if(algorithm.indexOf(decodeString("")) != -1)
            authType = decodeString("");
        else
        if(algorithm.indexOf(decodeString("")) != -1)
            authType = decodeString("");
        else
        if(algorithm.indexOf(decodeString("")) != -1)
            authType = decodeString("");
        else
        if(algorithm.indexOf(decodeString("")) != -1)
            authType = decodeString("");
        else
        {
            if(debugEnabled)
                System.out.println(new StringBuffer().append(decodeString("")).append(algorithm).toString());
            authType = decodeString("");
        }
        return authType;
    }

    /**
     * Each known level sets all three inherited flags together, so no earlier setting survives; an
     * unknown level changes nothing.
     */
    private void applyLevel(int level)
    {
        switch(level)
        {
        case modeAll:
            enableFirst = true;
            enableSecond = true;
            enableThird = true;
            break;

        case modeFirstOnly:
            enableFirst = true;
            enableSecond = false;
            enableThird = false;
            break;

        case modeSecondOnly:
            enableFirst = false;
            enableSecond = true;
            enableThird = false;
            break;

        case modeThirdOnly:
            enableFirst = false;
            enableSecond = false;
            enableThird = true;
            break;

        case modeDefault:
            enableFirst = true;
            enableSecond = true;
            enableThird = false;
            break;

        default:
            break;
        }
    }
    
    /*  XORs each character with a repeating five-value key.
     */ 
    private static String decodeString(String encoded) {
        
        // toCharArray returns a new array, so the loop edits a copy and the argument string is
        // untouched.
        char[] eChars = encoded.toCharArray();
        int limit = eChars.length;
        int i1 = 0;
        int key;
        
        while (i1 < limit) {
            // The key is chosen by the character's position modulo 5, so the same key sequence
            // repeats every five characters. Because XOR is its own inverse, running the result
            // through this method again returns the input.
            switch (i1 % 5) {
            case 0:
                key = 34;
                break;
            case 1:
                key = 67;
                break;
            case 2:
                key = 58;
                break;
            case 3:
                key = 56;
                break;
            default:
                key = 125;
                break;
            }
            eChars[i1] = (char) (eChars[i1] ^ key);
            i1++;
        }
        return new String(eChars);
      }
}
