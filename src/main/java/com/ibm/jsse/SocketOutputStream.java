/*
 * Sends application writes through an SSLSocketImpl's engine, calling ensureEngine before each
 * write or flush reaches the engine's output stream.
 */
package com.ibm.jsse;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Application data written to an SSL socket; the first write runs the
 * handshake.
 */
final class SocketOutputStream extends OutputStream
{
    private final SSLSocketImpl socket;

    SocketOutputStream(SSLSocketImpl socket)
    {
        this.socket = socket;
    }

    public void write(int b) throws IOException
    {
        // Only the low eight bits of b are kept, so write(0x1FF) sends the single byte 0xFF.
        write(new byte[] {(byte) b}, 0, 1);
    }

    public void write(byte[] buf, int pos, int len) throws IOException
    {
        socket.ensureEngine();
        socket.engine.getOutputStream().write(buf, pos, len);
    }

    public void flush() throws IOException
    {
        socket.ensureEngine();
        socket.engine.getOutputStream().flush();
    }

    public void close() throws IOException
    {
        socket.close();
    }
}
