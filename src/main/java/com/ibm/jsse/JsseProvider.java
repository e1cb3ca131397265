package com.ibm.jsse;

import java.security.Provider;

/**
 * Security provider of the SSL context "TLS".
 */
public final class JsseProvider extends Provider
{
    public JsseProvider()
    {
        super("SSLite", "1.0", "TLS sockets on the sslite engine");
        put("SSLContext.TLS", SSLContextImpl.class.getName());
    }
}
