/*
 * Lets code that casts a socket's input stream to FileInputStream still read application data. The
 * base class is built on the raw socket's file descriptor, which the constructor's cast requires
 * to come from a FileInputStream. Every read, available and close is handed to a SocketInputStream
 * over the same SSL socket rather than to that descriptor.
 */
package com.ibm.jsse;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * SocketInputStream over a socket whose stream is a FileInputStream, as on
 * older JREs.
 */
final class FileSocketInputStream extends FileInputStream
{
    private final SocketInputStream in;

    FileSocketInputStream(SSLSocketImpl socket) throws IOException
    {
        super(((FileInputStream) socket.socket.getInputStream()).getFD());
        in = new SocketInputStream(socket);
    }

    public int read() throws IOException
    {
        return in.read();
    }

    public int read(byte[] buf) throws IOException
    {
        return in.read(buf, 0, buf.length);
    }

    public int read(byte[] buf, int pos, int len) throws IOException
    {
        return in.read(buf, pos, len);
    }

    public int available() throws IOException
    {
        return in.available();
    }

    public void close() throws IOException
    {
        in.close();
    }
}
