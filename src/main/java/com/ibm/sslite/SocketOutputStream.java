/*
 * Output stream for an SslEngine connection, built on the descriptor of the engine's output. Each
 * write goes straight to the engine's output when passThrough is set and through writeRecord
 * otherwise. flush always uses the engine's output, and close shuts the connection once, after
 * which further calls throw IOException.
 */
package com.ibm.sslite;

import java.io.FileOutputStream;
import java.io.IOException;

final class SocketOutputStream extends FileOutputStream {


    /**
     * Scratch buffer for write(int), which is synchronized to protect it.
     */
    private byte [] buffer = new byte[1];
    private SslEngine owner;

    SocketOutputStream(SslEngine owner) throws IOException {
        super(((FileOutputStream) owner.output).getFD());
        this.owner = owner;
    }

    public void close() throws IOException {
        SslEngine owner = this.owner;
        if (owner != null) {
            this.owner = null;
            owner.closeConnection();
        }
    }

    public void flush() throws IOException {
        SslEngine owner = this.owner;
        if (owner == null)
            throw new IOException(decodeString(""));
        owner.output.flush();
    }

    public synchronized void write(int b) throws IOException {
        // Only the low 8 bits of b are kept, as OutputStream requires.
        buffer[0] = (byte) b;
        write(buffer, 0, 1);
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte [] buf, int pos, int len) throws IOException {
        SslEngine owner = this.owner;
        if (owner == null)
            throw new IOException(decodeString(""));

        // passThrough is read on every call, so a change on the engine takes effect at the next
        // write.
        if (owner.passThrough) {
           owner.output.write(buf, pos, len);
        } else {
           // Otherwise the bytes go to writeRecord with the constant 23 before them and 1 as the
           // last argument.
           owner.writeRecord(23, buf, pos, len, 1);
        }
    }

    /**
     * Empty override, so the inherited FileOutputStream finalize is not run when this object is
     * collected.
     */
    protected void finalize() {
    }

    /**
     * Uses the per-index XOR scheme, with the keys 105, 17, 70, 70 and 95 chosen by index mod 5.
     */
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
           case 0: e=105; break;
           case 1: e=17; break;
           case 2: e=70; break;
           case 3: e=70; break;
           default: e=95; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
        return new String(c) ;
    }

}
