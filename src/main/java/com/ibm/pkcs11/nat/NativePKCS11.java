package com.ibm.pkcs11.nat;

import com.ibm.pkcs11.PKCS11;
import com.ibm.pkcs11.PKCS11Exception;
import com.ibm.pkcs11.PKCS11Info;
import com.ibm.pkcs11.PKCS11Slot;

public class NativePKCS11 extends PKCS11 {
    protected long functionList;

    /**
     * Creates a new PKCS11 object instance with the specified function list.
     */
    protected NativePKCS11(long functionList) {
        loadJPKCS11();
        this.functionList = functionList;
    }

    /**
     * Creates a new PKCS11 object instance from a specific library.
     *
     * @param libraryName The name of the library from which to retrieve the
     *                    function list.
     */
    public NativePKCS11(String libraryName) {
        loadJPKCS11();
        functionList = loadPKCS11Library(libraryName);
    }

    /**
     * Returns information about the PKCS #11 library.
     *
     * @throws PKCS11Exception If an error occurs.
     */
    public native PKCS11Info getInfo() throws PKCS11Exception;

    /**
     * Obtains a list of the slots in the system.
     *
     * @param tokenPresentOnly <b>true</b> if only slots with tokens are desired.
     * @throws PKCS11Exception      If an error occurs.
     */
    public native PKCS11Slot[] getSlotList(boolean tokenPresentOnly)
        throws PKCS11Exception;

    /**
     * Waits for a slot event.
     *
     * @param blocking <b>true</b> for blocking C_WaitForSlotEvent behavior
     * @throws PKCS11Exception      If an error occurs.
     */
    public native PKCS11Slot waitForSlotEvent(boolean blocking)
        throws PKCS11Exception;

    /**
     * Loads and initializes the PKCS #11 library.
     *
     * @throws PKCS11Exception If an error occurs.
     */
    public native void libInitialize() throws PKCS11Exception;

    /**
     * Loads and initializes the PKCS #11 library with the given arguments.
     *
     * @throws PKCS11Exception If an error occurs.
     */
    public void libInitialize(Object initArgs)
        throws PKCS11Exception
    {
        libInitializeArgs(initArgs);
    }

    protected native void libInitializeArgs(Object initArgs)
        throws PKCS11Exception;

    /**
     * Close and free the PKCS #11 library.
     *
     * @throws PKCS11Exception If an error occurs.
     */
    public native void libFinalize() throws PKCS11Exception;

    /**
     * Loads a PKCS #11 library and returns the function list.
     *
     * @throws PKCS11Exception If an error occurs.
     */
    protected static native long loadPKCS11Library(String libraryName)
        throws PKCS11Exception;

    /**
     * Loads the native libraries of JPKCS11.
     */
    private static void loadJPKCS11() {
        try {
            loadPKCS11Library(decodeString(""));
        } catch (PKCS11Exception pex) {
        } catch (UnsatisfiedLinkError sex) {
            System.loadLibrary(decodeString(""));
        }
    }

    private static native int dllversion();
    public static int getDLLVersion() {
      loadJPKCS11();
      try {
        return dllversion();
      } catch (UnsatisfiedLinkError sex) {
        return 0;
      }
    }


static private String decodeString(String str) {
    char[] c = str.toCharArray() ;
    int len = c.length ;
    boolean b ;
    b = (len != 1) ;

    for(int i=0;;) {
      if (b) {
        if(i >= len )
          break ;
        b = false ;
        continue;
      }
      int e;
      switch (i%5) {
       case 0: e=73; break;
       case 1: e=6; break;
       case 2: e=102; break;
       case 3: e=106; break;
       default: e=114; break;
      }
      c[i]=(char) (c[i]^e);
      i++;
      b = (len != 0) ;
    }
    return new String(c) ;
}
}
