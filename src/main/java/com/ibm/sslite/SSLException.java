/*
 * Unchecked exception carrying an int reason code, which getMessage reports as unsigned
 * hexadecimal after a fixed prefix. Every ERROR_CODE constant has its high bit set.
 */
package com.ibm.sslite;

/**
 * SSL exception carrying a numeric reason code.
 */
public  class SSLException extends RuntimeException {
    /**
     * Bit 31 is set in each of these values, so as Java ints they are negative; getMessage masks
     * them back to their unsigned value.
     */
    public static final int  ERROR_CODE_A = 0x80000015;

    public static final int  ERROR_CODE_B = 0x80000001;

    public static final int  ERROR_CODE_C = 0x80000002;

    public static final int  ERROR_CODE_D = 0x80000003;

    public static final int  ERROR_CODE_E = 0x80000008;

    public static final int  ERROR_CODE_F = 0x80000005;

    public static final int  ERROR_CODE_G = 0x80000016;

    public static final int  ERROR_CODE_H = 0x80000017;

    public static final int  ERROR_CODE_I = 0x8000000C;

    public static final int  ERROR_CODE_J = 0x80000018;

    public static final int  ERROR_CODE_K = 0x80000019;

    /**
     * The error reason
     */
    public int reason;

    /**
     * Constructs an exception without reason.
     */
    public SSLException() {
    }

    /**
     * Constructs an exception
     *
     * @param reason A reason code
     */
    public SSLException(int reason) {
        this.reason = reason;
    }

    /**
     * Returns the message with the reason code in hexadecimal.
     */
    public String getMessage() {
        // Masking with 0xffffffffL widens the reason to an unsigned long, so ERROR_CODE_A prints
        // as 80000015 instead of a negative number. Digits are lowercase, so 0x8000000C prints as
        // 8000000c. A reason left at zero by the no-argument constructor prints as 0.
        return decodeString("") + Long.toString(
            reason & 0xffffffffL, 16);
    }

    /**
     * Same per-index XOR scheme as the other classes, with the keys 25, 81, 113, 105 and 67 cycled
     * by index mod 5.
     */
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
           case 0: e=25; break;
           case 1: e=81; break;
           case 2: e=113; break;
           case 3: e=105; break;
           default: e=67; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
          return new String(c) ;
    }
}
