/*
 * Opens HTTPS connections that send the device id and a SupportsPin header and, when asked,
 * install a TLS socket factory whose trust manager also accepts a lone self-signed server
 * certificate. That manager first defers to the platform's default trust manager, so certificates
 * with a normal chain are handled as usual, and the self-signed rule applies only when the default
 * check fails. The host name is still checked by the platform's default verifier.
 */
package app.support;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpsConnections {
    /**
     * Open a HTTPS connection to the given <code>url</code> and optionally
     * trust self-signed certificates.
     * 
     * @param url
     *            request endpoint
     * @param trustSelfSigned
     *            when true, trust an self-signed certificate in the path of the
     *            <code>url</code>
     * @return open connection object for reading result data
     * @throws IOException
     *             thrown when the connection can't be opened
     */


    public static HttpsURLConnection openConnection(URL url, boolean trustSelfSigned, String deviceId) throws IOException {
        // The cast throws ClassCastException if the URL is not https.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.addRequestProperty("DeviceID", deviceId);
        connection.addRequestProperty("SupportsPin", "true");
        // Without the flag, the connection keeps the platform's default socket factory and
        // hostname verifier.
        if (!trustSelfSigned)
            return connection;

        String defaultAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
        TrustManagerFactory tmf = null;
        try {
            tmf = TrustManagerFactory.getInstance(defaultAlgorithm);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // A null KeyStore makes the factory use the system's installed CA certificates.
            tmf.init((KeyStore) null);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        TrustManager tmArr[] = createTrustAllManagers(tmf);
        // The trust managers accept a server with a self-signed certificate;
        // the platform's hostname verifier still checks the host it names
        HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // Null key managers mean no client certificate is offered; a null SecureRandom uses
            // the default source.
            sc.init(null, tmArr, null);
        } catch (KeyManagementException e) {
        }
        // The factory is set on this connection only, so other HttpsURLConnection instances keep
        // the global defaults.
        connection.setSSLSocketFactory(sc.getSocketFactory());
        connection.setHostnameVerifier(hv);

        return connection;
    }


    /**
     * Wraps the first trust manager the factory returns, cast to X509TrustManager.
     */
    private static TrustManager[] createTrustAllManagers(TrustManagerFactory trustManagerFactory) {
        // First delegate to the default trust manager
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
        return new TrustManager[]{
                new X509TrustManager() {

                    public void checkClientTrusted(X509Certificate[] certs, String authType) {
                        try {
                        	defaultTrustManager.checkClientTrusted(certs, authType);
                        } catch(CertificateException ce) {
                        }
                    }

                    // A chain of one certificate that is within its validity dates and verifies
                    // against its own public key is accepted. A chain the default manager rejects
                    // that has two or more certificates, or a lone certificate that is expired or
                    // signed by another key, fails with the original exception.
                    public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                        try {
                        	defaultTrustManager.checkServerTrusted(certs, authType);
                        } catch(CertificateException ce) {
                            // Accept only a chain of one valid certificate signed by its own key
                            try {
                                if (certs == null || certs.length != 1) throw ce;
                                certs[0].checkValidity();
                                certs[0].verify(certs[0].getPublicKey());
                            } catch (GeneralSecurityException e) {
                                throw ce;
                            }
                        }
                    }

                    // Reports the default manager's CA list, so the issuers offered are unchanged
                    // by the wrapper.
                    public X509Certificate[] getAcceptedIssuers() {
                        return defaultTrustManager.getAcceptedIssuers();
                    }
                }
        };
    }
}
