/*
 * Feeds application reads from an SSLSocketImpl's engine. Each read or available call first calls
 * ensureEngine and only then reads from the engine's input stream.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.InputStream;

/**
 * Application data read from an SSL socket; the first read runs the
 * handshake.
 */
final class SocketInputStream extends InputStream
{
    private final SSLSocketImpl socket;

    SocketInputStream(SSLSocketImpl socket)
    {
        this.socket = socket;
    }

    public int read() throws IOException
    {
        byte[] b = new byte[1];
        // The one-byte read masks the byte to 0..255, so a data byte 0xFF returns 255 and only the
        // end of the stream returns -1.
        return (read(b, 0, 1) == -1) ? -1 : (b[0] & 0xFF);
    }

    public int read(byte[] buf, int pos, int len) throws IOException
    {
        socket.ensureEngine();
        return socket.engine.getInputStream().read(buf, pos, len);
    }

    public int available() throws IOException
    {
        socket.ensureEngine();
        return socket.engine.getInputStream().available();
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
