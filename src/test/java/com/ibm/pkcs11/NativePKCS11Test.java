/*
 * Exercises the native PKCS #11 wrapper against a real module loaded from a fixed shared-library
 * path. Before any test runs, a one-time setup points the module's configuration at a fresh token
 * folder and creates one token with an external utility. One test checks that info and slot
 * queries answer only between libInitialize and libFinalize. The other checks that a missing
 * library and a wrong initialize argument are refused with error codes, while a Long flags
 * argument is accepted.
 */
package com.ibm.pkcs11;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.ibm.pkcs11.nat.NativePKCS11;

/**
 * Runs against SoftHSM2 with one token, initialized in a new folder that the
 * configuration file named by SOFTHSM2_CONF points at.
 */
class NativePKCS11Test {
    static final String MODULE = "/usr/lib/softhsm/libsofthsm2.so";

    @BeforeAll
    static void initializeToken() throws Exception {
        Path tokens = Files.createTempDirectory("tokens");
        // Overwrites the file named by SOFTHSM2_CONF, so that variable must be set before the
        // tests run; if it is unset, Path.of gets null and throws.
        Files.writeString(Path.of(System.getenv("SOFTHSM2_CONF")),
            "directories.tokendir = " + tokens + "\nobjectstore.backend = file\n");
        Process util = new ProcessBuilder("softhsm2-util", "--init-token", "--free",
            "--label", "test", "--so-pin", "1234", "--pin", "1234").inheritIO().start();
        // A nonzero exit means no token was created, and the slot counts checked below would then
        // be wrong.
        assertEquals(0, util.waitFor());
    }

    @Test
    void moduleAnswersBetweenInitializeAndFinalize() {
        NativePKCS11 module = new NativePKCS11(MODULE);
        module.libInitialize();
        PKCS11Info info = module.getInfo();
        assertEquals("SoftHSM", info.getManufacturerID());
        assertTrue(info.getLibraryVersion().matches("\\d+\\.\\d+"));
        // the initialized token, and the token of SoftHSM's free slot, present but not initialized
        assertEquals(2, module.getSlotList(true).length);
        // False lists slots with or without a token, so this count can only be equal to or larger
        // than the token-present count.
        assertTrue(module.getSlotList(false).length >= 2);
        try {
            // Either outcome passes: the call may return, or it may fail with the code below; any
            // other PKCS11Exception code fails the assertion.
            module.waitForSlotEvent(false);
        } catch (PKCS11Exception e) {
            assertEquals(0x54, e.getErrorCode()); // CKR_FUNCTION_NOT_SUPPORTED
        }
        module.libFinalize();
        // The same object is used after libFinalize, and its calls fail instead of answering.
        PKCS11Exception e = assertThrows(PKCS11Exception.class, module::getInfo);
        assertEquals(0x190, e.getErrorCode()); // CKR_CRYPTOKI_NOT_INITIALIZED
    }

    @Test
    void missingModuleAndBadArgumentsAreRefused() {
        assertThrows(PKCS11Exception.class, () -> new NativePKCS11("/no/such/module.so"));
        NativePKCS11 module = new NativePKCS11(MODULE);
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> module.libInitialize("flags"));
        assertEquals(0x7, e.getErrorCode()); // CKR_ARGUMENTS_BAD
        // The object refused just above is reused here, so a refused initialize must leave it able
        // to initialize.
        module.libInitialize(Long.valueOf(2)); // CKF_OS_LOCKING_OK
        module.libFinalize();
        // getDLLVersion is static and is checked after finalize, so it needs no initialized
        // module.
        assertEquals(1, NativePKCS11.getDLLVersion());
    }
}
