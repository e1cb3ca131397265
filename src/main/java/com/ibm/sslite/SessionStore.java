package com.ibm.sslite;

/**
 * Sessions and the certificates that they hold.
 */
public class SessionStore {
    protected Session[] sessions = new Session[4];
    protected int sessionCount;

    /**
     * Adds a session with the given status.
     */
    public synchronized void addSession(Session s, int status) {
        if (sessionCount == sessions.length) {
            Session[] n = new Session[sessionCount * 2];
            System.arraycopy(sessions, 0, n, 0, sessionCount);
            sessions = n;
        }
        s.status = status;
        sessions[sessionCount++] = s;
    }

    /**
     * Attaches a certificate to the session with the entry's session id.
     *
     * @throws SSLAlertException if the store holds no such session
     */
    public synchronized void addCertificate(CertificateEntry entry,
                                            boolean serializable)
        throws SSLAlertException
    {
        for (int i = 0; i < sessionCount; i++) {
            if (sessions[i].getId() == entry.sessionId) {
                entry.serializable = serializable;
                sessions[i].addCertificate(entry);
                return;
            }
        }
        throw new SSLAlertException(SSLAlertException.ALERT_3);
    }

    /**
     * Opens a session before it is added; this store takes it as it is.
     */
    public Session openSession(Session s, String mcid) {
        return s;
    }
}
