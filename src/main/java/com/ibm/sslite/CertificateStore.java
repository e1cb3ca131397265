package com.ibm.sslite;

/**
 * Store of sessions and their certificates that can be serialized and
 * restored.
 */
public class CertificateStore extends SessionStore {
  private static final byte[] prefix = ByteUtil.toBytes(decodeString(""));

  /*-
   * Not supported by this store.
   */
  public void unsupportedOperation(String dn, byte[] label, byte[] seq) {
    throw new SSLAlertException(SSLAlertException.ALERT_1);
  }

  public Session openSession(Session s, String mcid) {
    if ((s.type != 0) || (s.type == 5)) {
      throw new SSLAlertException(SSLAlertException.ALERT_1);
    } else {
      s = super.openSession(s, mcid);
      s.status = 1;
      return s;
    }
  }
 
  /**
   * Restores the sessions and certificates from serialized data.
   */
  public synchronized void restore(byte[] buffer) throws SSLAlertException {

    Object[] items = StoreParser.parse(buffer);

    if (items == null) {
      throw new SSLAlertException(SSLAlertException.ALERT_2);
    } else {
      int len = items.length;

      // Add all sessions before certificates
      for (int i = 0; i < len; i++) {
        Object item = items[i];
       
        if ((item != null) && (item instanceof Session)) {
          addSession(openSession((Session)item, null),1);
        }
      }
     
      // Add all the certificates
      for (int i = 0; i < len; i++) {
        Object item = items[i];
        if ((item != null) && (item instanceof CertificateEntry)) {
          try {
            addCertificate((CertificateEntry)item, true);
          } catch (SSLAlertException ae) {
            // ignored
          }
	}
      }
    }
  }
    
  /*-
   * Serializes the sessions followed by their certificates
   */
  public synchronized byte[] serialize() throws SSLAlertException {
    byte[] result = new byte[3072 * sessionCount];
    byte[] b = prefix;
    CertificateEntry[] certs = null;
    int certIndex = 0;
    int sessionIndex = 0;
    int xi = 0; // write position in result
    int certSession = -1; // next session whose certificates are written

    while (true) {
      int bl = (b == null) ? 0 : b.length;

      // Do we need to increase capacity?
      if (xi + bl + 4 >= result.length || certSession >= sessionCount) {
        byte[] nresult = new byte[certSession < sessionCount
            ? result.length + 10240 : xi + bl + 10];
        System.arraycopy(result, 0, nresult, 0, xi);
        result = nresult;
      }

      // Copy the pending bytes into the result
      if (bl > 0) {
        System.arraycopy(b, 0, result, xi, b.length);
      }
      xi += bl;

      // Encoded sessions come first
      if (sessionIndex < sessionCount) {
        b = sessions[sessionIndex++].encode();
        continue;
      }

      // Write 41344 after the encoded sessions
      if (certSession < 0) {
        ByteUtil.putInt(41344, result, xi);
        xi += 4;
        certSession = 0;
      }

      if (certSession >= sessionCount
          && (certs == null || certIndex >= certs.length)) {
        result[result.length - 8] = '1';
        return result;
      }

      if (certs == null || certIndex >= certs.length) {
        b = null;
        certIndex = 0;
        certs = sessions[certSession++].getCertificates();
      }

      b = null;
      if (certs != null && certIndex < certs.length && certs[certIndex++].serializable) {
        b = certs[certIndex - 1].encode();
      }
    }
  }

    private static String decodeString(String str) {
        char[] c = str.toCharArray();
        int len = c.length ;
        boolean b ;
        b = (len != 1) ;
    
        for(int i=0;;) {
          if (b) {
            if(i >= len )
              break ;
            b = false ;
            continue;
          }
          int e;
          switch (i%5) {
           case 0: e=53; break;
           case 1: e=10; break;
           case 2: e=108; break;
           case 3: e=24; break;
           default: e=38; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
        return new String(c) ;
    }
}
