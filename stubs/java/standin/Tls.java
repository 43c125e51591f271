/*
 * Stand-in support, not part of the app: the self-signed certificate that the stand-in servers
 * make when they start, and a trust store holding it for the app's JVM (javax.net.ssl.trustStore).
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

final class Tls {
    static final String TRUST_PASSWORD = "changeit";

    private Tls() {}

    /** Makes a certificate for these host names, serves it on server, and writes the trust store. */
    static void serve(MockWebServer server, File trustStore, String... hosts) throws IOException {
        HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName(hosts[0]);
        for (String host : hosts) builder.addSubjectAlternativeName(host);
        HeldCertificate certificate = builder.build();
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(handshake.sslSocketFactory(), false);
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, TRUST_PASSWORD.toCharArray());
            store.setCertificateEntry("stand-in", certificate.certificate());
            File folder = trustStore.getAbsoluteFile().getParentFile();
            if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot make " + folder);
            try (OutputStream out = new FileOutputStream(trustStore)) {
                store.store(out, TRUST_PASSWORD.toCharArray());
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
