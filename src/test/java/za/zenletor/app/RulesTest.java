/*
 * Checks the viewer origin rule, the Back history rule and the update policy as plain JUnit code,
 * with no activity. Update feeds are built and signed here with SHA256withRSA over the payload's
 * UTF-8 bytes, and each policy receives the matching public key in base64. Release choice is
 * traced with fixed version and SDK numbers, and every malformed feed and setting is expected to
 * throw.
 */
package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Rules of the viewer origin, Back history and the signed update feed. */
public class RulesTest {
  /**
   * 64 hex characters, the length of a SHA-256 digest in hex.
   */
  static final String HASH = "ab".repeat(32);
  /**
   * One 2048-bit RSA pair shared by all tests, because key generation is slow; keys() is called
   * again to sign with a key the policy does not know.
   */
  static final KeyPair KEYS = keys();

  static KeyPair keys() {
    try {
      KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
      generator.initialize(2048);
      return generator.generateKeyPair();
    } catch (Exception error) {
      throw new AssertionError(error);
    }
  }

  /**
   * The feed URL lies under the same https origin that the policy gets as its artifact origin.
   */
  static UpdatePolicy policy(String origin) {
    return new UpdatePolicy(origin + "/updates/v1/android/stable.json", origin,
        ByteString.of(KEYS.getPublic().getEncoded()).base64());
  }

  static JSONObject release(String name, long version, int minSdk, long size, String hash, String url) throws Exception {
    return new JSONObject().put("name", name).put("version", version).put("minSdk", minSdk).put("size", size)
        .put("sha256", hash).put("url", url);
  }

  static String feed(KeyPair keys, JSONObject... releases) throws Exception {
    // The signature covers the payload string exactly as sent, so changing any character of it, as
    // the tampered case does, breaks verification.
    String payload = new JSONObject().put("releases", new JSONArray(java.util.Arrays.asList(releases))).toString();
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(keys.getPrivate());
    signer.update(payload.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("payload", payload).put("signature", ByteString.of(signer.sign()).base64()).toString();
  }

  /**
   * A download URL on a second host whose path carries the hash and a fixed file name; the cases
   * below refuse other paths on that host.
   */
  static String firstParty(String hash) {
    return "https://downloads.example/updates/releases/android/" + hash + "/ZenleTor.apk";
  }

  @Test public void viewerOriginTrustsOnlyTheViewer() {
    assertTrue(ViewerOrigin.trusted("https://viewer.example/"));
    assertTrue(ViewerOrigin.trusted("https://viewer.example"));
    assertTrue(ViewerOrigin.trusted("https://viewer.example:443/live?x=1"));
    // Refused are null, empty, http, a non-default port, userinfo, a host that only starts with
    // the viewer's name, another host and a URL without a scheme.
    for (String other : new String[] {null, "", "http://viewer.example/", "https://viewer.example:8443/",
        "https://user@viewer.example/", "https://viewer.example.evil/", "https://evil.example/", "viewer.example"})
      assertFalse(other, ViewerOrigin.trusted(other));
  }

  @Test public void backReturnsOnlyWithinTheViewer() {
    assertTrue(ViewerBackHistory.canReturn("https://viewer.example/series/4", "https://viewer.example/", Page.VIEWER));
    assertFalse(ViewerBackHistory.canReturn("https://viewer.example/", "https://elsewhere.example/", Page.VIEWER));
    assertFalse(ViewerBackHistory.canReturn("https://elsewhere.example/", "https://viewer.example/", Page.VIEWER));
    assertFalse(ViewerBackHistory.canReturn("https://viewer.example/", null, Page.VIEWER));
  }

  @Test public void newestSupportedNewerReleaseIsChosen() throws Exception {
    UpdatePolicy policy = policy("https://updates.example");
    String feed = feed(KEYS, release("2.0.1", 27, 23, 10, HASH, firstParty(HASH)),
        release("2.1.0", 30, 34, 5_000_000, HASH, "https://updates.example/files/2.1.0.apk"),
        release("2.0.5", 29, 23, 10, HASH, firstParty(HASH)),
        release("3.0.0", 31, 36, 10, HASH, firstParty(HASH)));
    // With current version 28 and SDK 35, the newer releases are versions 29, 30 and 31; 31 needs
    // SDK 36, so 30 (2.1.0) is the newest that fits.
    UpdatePolicy.Release chosen = policy.parse(feed, 28, 35);
    assertEquals("2.1.0", chosen.name);
    assertEquals(5_000_000, chosen.size);
    assertEquals("https://updates.example/files/2.1.0.apk", chosen.source.url.toString());
    // At SDK 33, 2.1.0 (minSdk 34) drops out and 2.0.5 at version 29 is chosen, with its download
    // URL.
    assertEquals(firstParty(HASH), policy.parse(feed, 28, 33).source.url.toString());
    // From version 30 only 3.0.0 is newer, and it needs SDK 36, so nothing is chosen.
    assertNull(policy.parse(feed, 30, 35));
  }

  @Test public void unsignedTamperedOrMalformedFeedsAreRefused() throws Exception {
    UpdatePolicy policy = policy("https://updates.example");
    String good = feed(KEYS, release("2.0.5", 29, 23, 10, HASH, firstParty(HASH)));
    JSONObject tampered = new JSONObject(good);
    tampered.put("payload", tampered.getString("payload").replace("\"size\":10", "\"size\":11"));
    // In order: empty signature, edited payload, signed by another key, not JSON, empty object, a
    // malformed hash, size 0, a wrong path on the download host, an unknown host and plain http.
    String[] bad = {new JSONObject(good).put("signature", "").toString(), tampered.toString(),
        feed(keys(), release("2.0.5", 29, 23, 10, HASH, firstParty(HASH))), "not json", "{}",
        feed(KEYS, release("2.0.5", 29, 23, 10, "ABC", firstParty(HASH))),
        feed(KEYS, release("2.0.5", 29, 23, 0, HASH, firstParty(HASH))),
        feed(KEYS, release("2.0.5", 29, 23, 10, HASH, "https://downloads.example/other.apk")),
        feed(KEYS, release("2.0.5", 29, 23, 10, HASH, "https://mirror.example/ZenleTor.apk")),
        feed(KEYS, release("2.0.5", 29, 23, 10, HASH, "http://updates.example/a.apk"))};
    for (String feed : bad) assertThrows(feed, Exception.class, () -> policy.parse(feed, 28, 35));
  }

  @Test public void policyRefusesBadSettings() {
    String key = ByteString.of(KEYS.getPublic().getEncoded()).base64();
    // The build's own settings must make a working policy, and all-empty settings an off one.
    assertTrue(new UpdatePolicy(BuildConfig.UPDATE_FEED_URL, BuildConfig.UPDATE_ARTIFACT_ORIGIN, BuildConfig.UPDATE_PUBLIC_KEY).enabled());
    assertFalse(new UpdatePolicy("", "", "").enabled());
    // Refused: plain http, userinfo, a feed on another host than the origin, an origin with a
    // path, and a key the constructor rejects.
    assertThrows(SecurityException.class, () -> new UpdatePolicy("http://updates.example/f.json", "http://updates.example", key));
    assertThrows(SecurityException.class, () -> new UpdatePolicy("https://a@updates.example/f.json", "https://updates.example", key));
    assertThrows(SecurityException.class, () -> new UpdatePolicy("https://other.example/f.json", "https://updates.example", key));
    assertThrows(SecurityException.class, () -> new UpdatePolicy("https://updates.example/f.json", "https://updates.example/x", key));
    assertThrows(SecurityException.class, () -> new UpdatePolicy("https://updates.example/f.json", "https://updates.example", "bm90IGEga2V5"));
    // A disabled policy throws on parse instead of returning no release.
    assertThrows(SecurityException.class, () -> new UpdatePolicy("", "", "").parse("{}", 1, 35));
  }
}
