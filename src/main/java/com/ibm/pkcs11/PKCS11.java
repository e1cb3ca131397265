package com.ibm.pkcs11;

/**
 * A PKCS #11 module.
 */
public abstract class PKCS11 {
    /**
     * Returns information about the PKCS #11 library.
     */
    public abstract PKCS11Info getInfo() throws PKCS11Exception;

    /**
     * Obtains a list of the slots in the system.
     */
    public abstract PKCS11Slot[] getSlotList(boolean tokenPresentOnly)
        throws PKCS11Exception;

    /**
     * Waits for a slot event; null when a non-blocking call finds none.
     */
    public abstract PKCS11Slot waitForSlotEvent(boolean blocking)
        throws PKCS11Exception;

    /**
     * Initializes the PKCS #11 library.
     */
    public abstract void libInitialize() throws PKCS11Exception;

    /**
     * Initializes the PKCS #11 library with the given arguments.
     */
    public abstract void libInitialize(Object initArgs) throws PKCS11Exception;

    /**
     * Closes the PKCS #11 library.
     */
    public abstract void libFinalize() throws PKCS11Exception;
}
