package za.zenletor.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyStore;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Test helper: the hosts that can't be reached here (viewer, provider, update feed and downloads)
 * served on this machine by MockWebServer. Their names reach it through the test JVM's hosts file;
 * https is served on the default port with a certificate the test JVM trusts.
 */
final class Servers {
  static final HandshakeCertificates TLS;

  static {
    HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
    HeldCertificate.Builder server = new HeldCertificate.Builder().signedBy(root);
    for (String host : new String[] {"localhost", "viewer.example", "iptv.cab", "m3.iptv.cab", "updates.example", "downloads.example"})
      server.addSubjectAlternativeName(host);
    TLS = new HandshakeCertificates.Builder().heldCertificate(server.build(), root.certificate()).build();
    try {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setCertificateEntry("test-root", root.certificate());
      File file = File.createTempFile("trust", ".p12");
      file.deleteOnExit();
      try (OutputStream out = new FileOutputStream(file)) {
        store.store(out, "changeit".toCharArray());
      }
      System.setProperty("javax.net.ssl.trustStore", file.getPath());
      System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
      System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }

  private Servers() {
  }

  static MockWebServer http() throws IOException {
    MockWebServer server = new MockWebServer();
    server.start();
    return server;
  }

  /** Serves https on the default port, as the viewer, smoke test and update hosts are asked. */
  static MockWebServer https() throws IOException {
    MockWebServer server = new MockWebServer();
    server.useHttps(TLS.sslSocketFactory(), false);
    server.start(443);
    return server;
  }

  static String url(MockWebServer server, String host, String path) {
    return "http://" + host + ":" + server.getPort() + path;
  }
}
