import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.ibm.jsse.JsseProvider;

/**
 * A TLS server socket and client socket from the provider's factories on
 * loopback: a line each way, then the session's cipher suite.
 * Arguments: the PKCS12 key store of the server and its password.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keys.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, args[1].toCharArray());

        // The chain a trust manager gets holds nulls and the authentication
        // type is empty (hidden strings): this one trusts the server it started.
        TrustManager[] trust = {new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext server = SSLContext.getInstance("TLS", new JsseProvider());
        server.init(kmf.getKeyManagers(), trust, null);
        SSLContext client = SSLContext.getInstance("TLS", new JsseProvider());
        client.init(null, trust, null);

        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (SSLServerSocket listener = (SSLServerSocket)
                 server.getServerSocketFactory().createServerSocket(0, 1, loopback)) {
            Thread echo = new Thread(() -> {
                try (Socket s = listener.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    new PrintWriter(s.getOutputStream(), true).println("echo: " + in.readLine());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            echo.start();
            try (SSLSocket s = (SSLSocket) client.getSocketFactory()
                     .createSocket(loopback, listener.getLocalPort())) {
                new PrintWriter(s.getOutputStream(), true).println("hello");
                System.out.println(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                System.out.println("cipher suite: " + s.getSession().getCipherSuite());
            }
            echo.join();
        }
    }
}
