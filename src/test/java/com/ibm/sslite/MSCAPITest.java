/*
 * Passes only where MSCAPI.loadFailed is true.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MSCAPITest {
    @Test
    void bridgeReportsLoadFailedOffWindows() {
        assertTrue(MSCAPI.loadFailed);
    }
}
