/*
 * Declares static native entry points for querying certificates and key pairs, signing, importing,
 * generating and deleting keys, updating certificate stores, listing providers and producing
 * random data. A static initializer runs once when the class is initialized: it tries to resolve
 * one of two classes by name and, only if neither resolves, loads a native library directly. The
 * outcome is recorded in loadFailed, which callers can test before calling any native method.
 */
package com.ibm.sslite;

public class MSCAPI {
    /**
     * Assigned exactly once by the static initializer: true when any Throwable escaped the lookups
     * or the library load, false otherwise; being static final, it cannot be retried later.
     */
    public static final boolean loadFailed;
    
    static { 
        // A local is used so that the final field is assigned on exactly one path after the try
        // completes.
        boolean failed;
        try {
          Class cls = null;
          // The two lookups are tried in order; any Throwable from the first, including linkage
          // errors, falls through to the second, and a failure of the second is swallowed so cls
          // simply stays null.
          try {
            cls = Class.forName(decodeString(""));
          } catch (Throwable t1) {
            try {
              cls = Class.forName(decodeString(""));
            } catch (Throwable t2) {
            }
          }
          // Only when neither class resolved is the library loaded here; an error from loadLibrary
          // reaches the outer catch and marks the load as failed.
          if (cls == null) {
             System.loadLibrary(decodeString(""));
          }   
            failed = false;
        } catch (Throwable t) {
            // Catching Throwable also traps UnsatisfiedLinkError and SecurityException, so
            // initializing this class does not fail because of them.
            failed = true;
        }
        loadFailed = failed;
    }

    private static final String EMPTY = "";
    
    public static native byte[] queryCerts(int flags)
        throws Exception;

    public static native byte[] queryKeyPairs()
        throws Exception;

    public static native byte[] sign(String signAlgorithm, 
        String certFingerprint, int flags, byte[] toBeSigned, int oid,
                                     int maxSigLen)
        throws Exception;

    public static native byte[] verifyAndSign(String signAlgorithm,
        String certFingerprint, int flags, byte[] tbs, int oid, int maxSigLen,
                              byte[] subserverAuthHash)
        throws Exception;

    public static native byte[] 
        getPrivateKey(String publicKeyAlgorithm, String certificate, int flags, 
                      byte[] masterSecret)
        throws Exception;

  public static native byte[] addCertToStore(byte[] cert, String store,
                                             String keyPairHash, int flags,
                                             String friendlyName, int keyStorageFlags)
                throws Exception;

     public static native void 
        importKeyPair(String csp,
            String publicKeyAlgorithm, int keyCode, byte[] program,
                      int keySize, int flags, byte[] pad2,
            byte[] pad1,
                      byte[] exponent2,
            byte[] exponent1,
                      byte[] modulus,
            byte[] publicExponent)
        throws Exception;

    public static native void 
        importKeyPairPwd(String csp,
            String publicKeyAlgorithm, int keyCode, byte[] program,
                      int keySize, int flags, byte[] pad2,
            byte[] pad1,
                      byte[] exponent2,
            byte[] exponent1,
                      byte[] modulus,
            byte[] publicExponent,
                      byte[] password)
        throws Exception;

    public static native void
        deleteCertFromStore(byte[] cert,
                            byte[] method,
                            int flags)
        throws Exception;

    public static native void
        deleteKeyPair(String method,
                      String keyPairId)
        throws Exception;

    public   static native byte[]
        generateKeyPair(String csp,
                        String pubKeyAlgoIdentifier, int keyCode,
                        int keySize)
        throws Exception;

    public static native void
        setFriendlyName(String provider,
                        byte[] csp,
                        byte[] sign,
                        int oidLen)
        throws Exception;

    public static native void
        setFlags(byte[] data,
                 byte[] format,
                 byte[] sign,
                 int oidLen)
        throws Exception;

     public static native byte[] queryProviders()
         throws Exception;

    public static native byte[] generateRandom(String pubKeyAlgoIdentifier, int keyCode)
        throws Exception;

    /**
     * Unlike NativePKCS11.getDLLVersion, no UnsatisfiedLinkError is mapped to zero here, so a
     * missing native implementation reaches the caller as an error.
     */
    public static native int getDLLVersion()
        throws Exception;

    /**
     * XORs each character with a key picked by its index mod 5: index 0 uses 108, and index 7
     * gives 7 mod 5 = 2, so it uses 88. Positions 3 and 4 share the key 66.
     */
    private static String decodeString(String str) {
        char[] c = str.toCharArray();
        int len = c.length ;
        boolean b ;
        b = (len != 1) ;
    
        // The flag b makes the loop check the bound only between characters, except that a
        // one-character input is XORed once before the check ends the loop.
        for(int i=0;;) {
          if (b) {
            if(i >= len )
              break ;
            b = false ;
            continue;
          }
          int e;
          switch (i%5) {
           case 0: e=108; break;
           case 1: e=23; break;
           case 2: e=88; break;
           case 3: e=66; break;
           default: e=66; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
        return new String(c) ;
    }
}
