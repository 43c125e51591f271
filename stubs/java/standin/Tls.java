/*
 * Stand-in support, not part of the app: the self-signed certificate that each stand-in server
 * makes when it starts, added under its host name to one trust store for the app's JVM
 * (javax.net.ssl.trustStore).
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
    /** Where the stand-ins' trust store goes when they run on their own. */
    static final String TRUST_STORE = "target/stand-ins/trust.p12";

    private static final java.util.Map<String, HeldCertificate> MADE = new java.util.concurrent.ConcurrentHashMap<>();

    private Tls() {}

    /** Makes a certificate for these host names, serves it on server, and puts it in the trust store. */
    static void serve(MockWebServer server, File trustStore, String... hosts) throws IOException {
        // One certificate a host for the life of the process, so a restarted server keeps it.
        HeldCertificate certificate = MADE.computeIfAbsent(hosts[0], name -> {
            HeldCertificate.Builder builder = new HeldCertificate.Builder().commonName(name);
            for (String host : hosts) builder.addSubjectAlternativeName(host);
            return builder.build();
        });
        HandshakeCertificates handshake = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        server.useHttps(handshake.sslSocketFactory(), false);
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (java.io.InputStream in = new java.io.FileInputStream(trustStore)) {
                store.load(in, TRUST_PASSWORD.toCharArray());
            } catch (IOException | GeneralSecurityException none) {
                store.load(null, TRUST_PASSWORD.toCharArray());
            }
            store.setCertificateEntry(hosts[0], certificate.certificate());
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
