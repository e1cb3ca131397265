package com.ibm.pkcs11;

/**
 * A slot of a PKCS #11 module.
 */
public class PKCS11Slot {
    private final long id;

    public PKCS11Slot(long id) {
        this.id = id;
    }

    /**
     * Returns the CK_SLOT_ID.
     */
    public long getID() {
        return id;
    }
}
