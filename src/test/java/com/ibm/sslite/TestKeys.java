/*
 * Creates and caches PKCS12 key stores for tests, one per name. Each store is generated by running
 * keytool from the running JDK into a new temporary directory and is loaded with a fixed password.
 * keyManagers and trustManagers both go through keyStore, so a server and a client asking for the
 * same name share one key pair and its certificate.
 */
package com.ibm.sslite;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * PKCS12 key stores made with keytool, one self-signed RSA key a name.
 */
public final class TestKeys {
    private static final String PASSWORD = "changeit";
    /**
     * Guarded by the synchronized keyStore; a repeated name returns the same KeyStore instance
     * without running keytool again.
     */
    private static final Map<String, KeyStore> stores = new HashMap<>();

    private TestKeys() {
    }

    public static synchronized KeyStore keyStore(String name) throws Exception {
        KeyStore ks = stores.get(name);
        if (ks == null) {
            // A new directory per call keeps keytool from finding an existing file of the same
            // name.
            Path file = Files.createTempDirectory("keys").resolve(name + ".p12");
            Process keytool = new ProcessBuilder(
                System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=" + name, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", PASSWORD)
                .inheritIO().start();
            // A nonzero exit fails the calling test before a missing or partial file is loaded.
            assertEquals(0, keytool.waitFor());
            ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                ks.load(in, PASSWORD.toCharArray());
            }
            stores.put(name, ks);
        }
        return ks;
    }

    public static KeyManager[] keyManagers(String name) throws Exception {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        // The key password passed here is the store password, because keytool was given only
        // -storepass.
        kmf.init(keyStore(name), PASSWORD.toCharArray());
        return kmf.getKeyManagers();
    }

    /**
     * Trust managers that trust the certificate of the named key.
     */
    public static TrustManager[] trustManagers(String name) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        // Initialized from the same cached store as keyManagers, so both sides see the same
        // certificate.
        tmf.init(keyStore(name));
        return tmf.getTrustManagers();
    }
}
