/*
 * Checks that both exception kinds end their message with their code or reason, and that a server
 * socket opened on port 0 has a string form.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SSLExceptionTest {
    @Test
    void messagesCarryTheirReason() throws Exception {
        assertTrue(new SSLException(SSLException.ERROR_CODE_A).getMessage().endsWith("80000015"));
        assertTrue(new SSLAlertException(2).getMessage().endsWith("2"));
        try (SSLServerSocket2 server = new SSLServerSocket2(0, new SSLiteContext(), null)) {
            assertNotNull(server.toString());
        }
    }
}
