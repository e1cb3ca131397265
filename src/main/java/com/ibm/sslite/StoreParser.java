package com.ibm.sslite;

import java.util.Vector;

/**
 * Reads what CertificateStore.serialize() writes: the sessions, the int
 * 41344, the certificates and a trailer of zeros with '1' eight bytes before
 * the end.
 */
final class StoreParser {
    private StoreParser() {
    }

    /**
     * Returns the sessions and certificates, null if the data does not parse.
     */
    static Object[] parse(byte[] data) {
        if (data == null || data.length < 14 || data[data.length - 8] != '1')
            return null;
        int end = data.length - 10; // records end before the trailer
        Vector items = new Vector();
        int i = 0;
        while (i + 13 <= end && data[i] == Session.TAG) {
            Session s = new Session(ByteUtil.getInt(data, i + 1));
            s.type = ByteUtil.getInt(data, i + 5);
            s.status = ByteUtil.getInt(data, i + 9);
            items.addElement(s);
            i += 13;
        }
        if (i + 4 > end || ByteUtil.getInt(data, i) != 41344)
            return null;
        i += 4;
        while (i + 9 <= end && data[i] == CertificateEntry.TAG) {
            int len = ByteUtil.getInt(data, i + 5);
            if (len < 0 || len > end - i - 9)
                return null;
            byte[] der = new byte[len];
            System.arraycopy(data, i + 9, der, 0, len);
            CertificateEntry entry = new CertificateEntry(der, null);
            entry.sessionId = ByteUtil.getInt(data, i + 1);
            items.addElement(entry);
            i += 9 + len;
        }
        for (; i < data.length; i++) {
            if (data[i] != 0 && i != data.length - 8)
                return null;
        }
        return items.toArray();
    }
}
