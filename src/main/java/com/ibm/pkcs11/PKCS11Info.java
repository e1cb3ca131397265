/*
 * Immutable holder for the CK_INFO fields of a PKCS #11 library. The constructor stores all five
 * values and each getter returns one of them unchanged, so nothing is parsed or checked here.
 * flags stays the raw long bit mask exactly as passed in.
 */
package com.ibm.pkcs11;

/**
 * The CK_INFO of a PKCS #11 library; versions read "major.minor".
 */
public class PKCS11Info {
    private final String cryptokiVersion;
    private final String manufacturerID;
    private final long flags;
    private final String libraryDescription;
    private final String libraryVersion;

    public PKCS11Info(String cryptokiVersion, String manufacturerID, long flags,
                      String libraryDescription, String libraryVersion) {
        this.cryptokiVersion = cryptokiVersion;
        this.manufacturerID = manufacturerID;
        this.flags = flags;
        this.libraryDescription = libraryDescription;
        this.libraryVersion = libraryVersion;
    }

    public String getCryptokiVersion() {
        return cryptokiVersion;
    }

    public String getManufacturerID() {
        return manufacturerID;
    }

    public long getFlags() {
        return flags;
    }

    public String getLibraryDescription() {
        return libraryDescription;
    }

    public String getLibraryVersion() {
        return libraryVersion;
    }
}
