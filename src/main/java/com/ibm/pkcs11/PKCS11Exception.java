package com.ibm.pkcs11;

/**
 * Thrown when a PKCS #11 function returns a value other than CKR_OK.
 */
public class PKCS11Exception extends RuntimeException {
    private final long errorCode;

    /**
     * @param errorCode The CK_RV value
     */
    public PKCS11Exception(long errorCode) {
        super(Long.toHexString(errorCode));
        this.errorCode = errorCode;
    }

    /**
     * Returns the CK_RV value.
     */
    public long getErrorCode() {
        return errorCode;
    }
}
