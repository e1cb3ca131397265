package com.ibm.sslite;

/**
 * SSL Exception. This exception is thrown when an alert occurs that may
 * require an alert message to be sent.
 */
public class SSLAlertException extends SSLException {
    public static final int ALERT_1 = 1;
    public static final int ALERT_2 = 2;
    public static final int ALERT_3 = 3;
    public static final int ALERT_4 = 4;
    public static final int ALERT_10 = 10;
    public static final int ALERT_11 = 11;
    public static final int ALERT_12 = 12;
    public static final int ALERT_13 = 13;
    public static final int ALERT_14 = 14;
    public static final int ALERT_15 = 15;
    public static final int ALERT_20 = 20;
    public static final int ALERT_21 = 21;
    public static final int ALERT_22 = 22;
    public static final int ALERT_23 = 23;
    public static final int ALERT_24 = 24;
    public static final int ALERT_25 = 25;
    public static final int ALERT_26 = 26;

    /**
     * Constructs an exception with a reason.
     *
     * @param reason This is the alert code that the exception corresponds to
     */
    public SSLAlertException(int reason) {
        this.reason = reason;
    }

    /**
     * Constructs an exception without a reason.
     */
    public SSLAlertException() {
    }

    /**
     * Returns a string representation
     */
    public String getMessage() {
        return decodeString("") + reason;
    }

    private static String decodeString(String str) {
        char[] c = str.toCharArray() ;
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
           case 0: e=110; break;
           case 1: e=8; break;
           case 2: e=118; break;
           case 3: e=77; break;
           default: e=111; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
          return new String(c) ;
    }
}
