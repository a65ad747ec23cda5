/*
 * The update feed's trust rules. The feed is a JSON object {"payload": P, "signature": S}: P is the
 * release list as JSON text, {"releases": [{"name", "version", "minSdk", "size", "sha256", "url"}]},
 * and S is the base64 SHA256withRSA signature of P's UTF-8 bytes under the configured key. parse
 * verifies S before it reads P and picks the newest release newer than the installed version that
 * supports the device SDK. A release on downloads.example must use its fixed first-party path;
 * any other must share the artifact origin. A policy built from three empty values is disabled.
 */
package za.zenletor.app;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import okhttp3.HttpUrl;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONObject;

final class UpdatePolicy {
  static final class Release {
    final String name;
    final long version;
    final long size;
    final String hash;
    final UpdateDownloadSource source;

    Release(String name, long version, long size, String hash, UpdateDownloadSource source) {
      this.name = name;
      this.version = version;
      this.size = size;
      this.hash = hash;
      this.source = source;
    }
  }

  final HttpUrl feed;
  final HttpUrl artifactOrigin;
  private final PublicKey key;

  UpdatePolicy(String feedUrl, String artifactOrigin, String publicKey) {
    if (feedUrl.isEmpty() && artifactOrigin.isEmpty() && publicKey.isEmpty()) {
      feed = null;
      this.artifactOrigin = null;
      key = null;
      return;
    }
    feed = secureUrl(feedUrl);
    this.artifactOrigin = secureUrl(artifactOrigin);
    if (!this.artifactOrigin.encodedPath().equals("/") || this.artifactOrigin.query() != null
        || !UpdateDownloadSource.sameOrigin(feed, this.artifactOrigin)) throw bad();
    ByteString der = ByteString.decodeBase64(publicKey);
    if (der == null || der.size() == 0) throw bad();
    try {
      key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der.toByteArray()));
    } catch (GeneralSecurityException error) {
      throw bad();
    }
  }

  boolean enabled() {
    return key != null;
  }

  Release parse(String manifest, long installedVersionCode, int sdk) throws Exception {
    if (!enabled()) throw bad();
    JSONObject envelope = new JSONObject(manifest);
    String payload = envelope.getString("payload");
    ByteString signature = ByteString.decodeBase64(envelope.getString("signature"));
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(key);
    verifier.update(payload.getBytes(StandardCharsets.UTF_8));
    if (signature == null || !verifier.verify(signature.toByteArray())) throw bad();
    JSONArray releases = new JSONObject(payload).getJSONArray("releases");
    Release newest = null;
    for (int index = 0; index < releases.length(); index++) {
      JSONObject item = releases.getJSONObject(index);
      String hash = item.getString("sha256");
      String url = item.getString("url");
      HttpUrl parsed = secureUrl(url);
      Release release = new Release(item.getString("name"), item.getLong("version"), item.getLong("size"), hash,
          parsed.host().equals("downloads.example") ? UpdateDownloadSource.firstParty(url, hash)
              : UpdateDownloadSource.fixture(parsed, artifactOrigin));
      if (release.name.isEmpty() || release.size <= 0 || !hash.matches("[0-9a-f]{64}")) throw bad();
      if (release.version > installedVersionCode && item.getInt("minSdk") <= sdk
          && (newest == null || release.version > newest.version)) newest = release;
    }
    return newest;
  }

  static SecurityException bad() {
    return new SecurityException("Invalid update metadata");
  }

  /** Parses an https URL without user info, or throws bad(). */
  static HttpUrl secureUrl(String raw) {
    HttpUrl url = raw == null ? null : HttpUrl.parse(raw);
    if (url == null || !url.isHttps() || !url.username().isEmpty() || !url.password().isEmpty()) throw bad();
    return url;
  }
}
