/*
 * Server socket that binds through the standard ServerSocket constructors and wraps each accepted
 * connection in an SslEngine. The stored SSLiteContext and context object are shared by every
 * connection this listener produces.
 */
package com.ibm.sslite;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SSLServerSocket2 extends ServerSocket {
    private SSLiteContext engine;
    private Object context;

    public SSLServerSocket2(int port, SSLiteContext engine, Object context)
        throws IOException
    {
        // Binding happens here, so if it throws IOException, engine and context are never set and
        // no instance is returned.
        super(port);
        this.engine = engine;
        this.context = context;
    }

    /**
     * The three constructors differ only in how the port, backlog and bind address reach the
     * superclass.
     */
    public SSLServerSocket2(int port, int backlog,
                                          InetAddress bindAddr,
                                          SSLiteContext engine, Object context)
        throws IOException
    {
        super(port, backlog, bindAddr);
        this.engine = engine;
        this.context = context;
    }


    public SSLServerSocket2(int port, int backlog,
                                          SSLiteContext engine, Object context)
        throws IOException
    {
        super(port, backlog);
        this.engine = engine;
        this.context = context;
    }

    public Socket accept() throws IOException {
        // The plain socket from super.accept() is passed to SslEngine with the constant flags
        // false and true and the shared engine and context; callers receive the SslEngine in place
        // of the raw socket.
        return new SslEngine(super.accept(), false, engine, true,
                                                  context);
    }

    public SSLiteContext getEngine() {
        return engine;
    }

    public Object getContext() {
        return context;
    }

    public String toString() {
        // The superclass description is prefixed with a fixed string produced by decodeString.
        return decodeString("") + super.toString()
            + "" ;
    }
    
/**
 * Uses the per-index XOR scheme, with the keys 105, 99, 79, 75 and 9 chosen by index mod 5.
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
       case 0: e=105; break;
       case 1: e=99; break;
       case 2: e=79; break;
       case 3: e=75; break;
       default: e=9; break;
      }
      c[i]=(char) (c[i]^e);
      i++;
      b = (len != 0) ;
    }
    return new String(c) ;
}

}
