/*
 * Checks that a CertificateStore survives a serialize and restore round trip, and that restore
 * refuses data it must not accept. The round-trip test spreads certificates over two sessions with
 * mixed flags and expects only the flagged ones back, in insertion order, under the right session.
 * The refusal test serializes a session that has a type set, then changes the first byte, and
 * expects a different alert reason for each case.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class CertificateStoreTest {
    /**
     * Entries built with the same b have equal encodings, so a restored entry can be compared
     * against a freshly built copy.
     */
    private static CertificateEntry certificate(int sessionId, int b) {
        CertificateEntry entry = new CertificateEntry(new byte[] {48, 3, 2, 1, (byte) b}, null);
        entry.sessionId = sessionId;
        return entry;
    }

    @Test
    void restoreGivesBackEverySessionAndSerializableCertificate() {
        CertificateStore store = new CertificateStore();
        store.addSession(new Session(1), 1);
        store.addSession(new Session(2), 1);
        // Only entries added with true come back after restore; the entry built with 8 is expected
        // to be dropped.
        store.addCertificate(certificate(2, 7), true);
        store.addCertificate(certificate(2, 8), false);
        store.addCertificate(certificate(2, 9), true);

        CertificateStore restored = new CertificateStore();
        restored.restore(store.serialize());

        assertEquals(2, restored.sessionCount);
        assertEquals(1, restored.sessions[0].getId());
        // Session 1 holds no certificates but is still restored, with an empty array.
        assertEquals(0, restored.sessions[0].getCertificates().length);
        CertificateEntry[] certs = restored.sessions[1].getCertificates();
        assertEquals(2, certs.length);
        assertArrayEquals(certificate(2, 7).getEncoded(), certs[0].getEncoded());
        assertArrayEquals(certificate(2, 9).getEncoded(), certs[1].getEncoded());
    }

    @Test
    void typedSessionsAndForeignBytesAreRefused() {
        CertificateStore store = new CertificateStore();
        Session typed = new Session(3);
        typed.type = 2;
        store.addSession(typed, 1);
        byte[] data = store.serialize();
        SSLAlertException e = assertThrows(SSLAlertException.class,
            () -> new CertificateStore().restore(data));
        assertEquals(1, e.reason);

        // The same bytes are reused with only the leading byte changed, and restore reports a
        // different reason than for the typed session.
        data[0] = 7;
        e = assertThrows(SSLAlertException.class, () -> new CertificateStore().restore(data));
        assertEquals(2, e.reason);
    }
}
