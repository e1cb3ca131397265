/*
 * Lets code that casts a socket's output stream to FileOutputStream still write through TLS. The
 * base class is built on the raw socket's file descriptor, which the constructor's cast requires
 * to come from a FileOutputStream. Every write, flush and close is handed to a SocketOutputStream
 * over the same SSL socket rather than to that descriptor.
 */
package com.ibm.jsse;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SocketOutputStream over a socket whose stream is a FileOutputStream, as on
 * older JREs.
 */
final class FileSocketOutputStream extends FileOutputStream
{
    private final SocketOutputStream out;

    FileSocketOutputStream(SSLSocketImpl socket) throws IOException
    {
        super(((FileOutputStream) socket.socket.getOutputStream()).getFD());
        out = new SocketOutputStream(socket);
    }

    public void write(int b) throws IOException
    {
        out.write(b);
    }

    public void write(byte[] buf) throws IOException
    {
        out.write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int pos, int len) throws IOException
    {
        out.write(buf, pos, len);
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
