/*
 * Input stream for an SslEngine connection: it is a FileInputStream built on the descriptor of the
 * engine's input, but every read and available call is delegated to the owning engine. close shuts
 * the whole connection, after which the owner reference is null and later reads throw IOException.
 */
package com.ibm.sslite;

import java.io.FileInputStream;
import java.io.IOException;

final class SocketInputStream extends FileInputStream {
    
    /**
     * Set to null by close; null marks this stream as closed.
     */
    private SslEngine owner;
    private byte [] buffer;

    SocketInputStream(SslEngine owner) throws IOException {
        // The engine's input must really be a FileInputStream, or this cast throws
        // ClassCastException during construction.
        super(((FileInputStream) owner.input).getFD());
        this.owner = owner;
        // One-byte scratch buffer for read(); that method is synchronized so concurrent
        // single-byte reads do not overwrite it.
        buffer = new byte [1];
    }

    public void close() throws IOException {
        // Clearing the field before calling closeConnection makes any second close a no-op.
        SslEngine owner = this.owner;
        if (owner != null) {
            this.owner = null;
            owner.closeConnection();
        }
    }

    public int read(byte [] buf) throws IOException {
        return read(buf, 0, buf.length);
    }

    public synchronized int read() throws IOException {
        // A -1 is passed through; any other byte is masked to 0..255, so 0xFF returns 255 instead
        // of a -1 that would look like end of stream.
        int n = read(buffer, 0, 1);
        if (n == -1)
            return n;
        return buffer[0] & 0xFF;
    }

    public int read(byte [] buf, int pos, int len) throws IOException {
        // A local copy keeps the null check and the call on the same reference even if close runs
        // concurrently.
        SslEngine owner = this.owner;
        if (owner == null)
            throw new IOException(decodeString(""));
        return owner.readData(buf, pos, len);
    }

    public int available() throws IOException {
        SslEngine owner = this.owner;
        if (owner == null)
            throw new IOException(decodeString(""));
        return owner.bytesAvailable();
    }

    public synchronized long skip(long l) throws IOException {
        // Skips by reading single bytes until end of stream: skip(10) with 4 bytes left returns 4,
        // and a zero or negative l returns 0.
        long r = 0;
        while (r < l && read() >= 0)
            r++;
        return r;
    }

    /**
     * Empty override, so the inherited FileInputStream finalize is not run when this object is
     * collected.
     */
    protected void finalize() {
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
           case 0: e=89; break;
           case 1: e=95; break;
           case 2: e=64; break;
           case 3: e=112; break;
           default: e=91; break;
          }
          c[i]=(char) (c[i]^e);
          i++;
          b = (len != 0) ; 
        }
          return new String(c) ;
    }

}
