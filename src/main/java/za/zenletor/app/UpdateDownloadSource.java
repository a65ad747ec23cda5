/*
 * Holds the one URL an update download may use, built either from the fixed release path for a
 * given hash or from a URL sharing the metadata origin; accepts then allows only that exact URL.
 */
package za.zenletor.app;

import okhttp3.HttpUrl;

final class UpdateDownloadSource {
  final HttpUrl url;

  private UpdateDownloadSource(HttpUrl url) {
    this.url = url;
  }

  /** Accepts only the exact first-party release path for the given SHA-256. */
  static UpdateDownloadSource firstParty(String raw, String sha256) {
    // The hash must be 64 lowercase hex digits. The raw string must match one of two exact forms,
    // and the parsed URL is checked again for host, port 443 and path, with no query or fragment.
    if (sha256 == null || !sha256.matches("[0-9a-f]{64}")) throw UpdatePolicy.bad();
    String path = "/updates/releases/android/" + sha256 + "/ZenleTor.apk";
    if (!raw.equals("https://downloads.example" + path)
        && !raw.equals("https://downloads.example:443" + path)) {
      throw UpdatePolicy.bad();
    }
    HttpUrl parsed = UpdatePolicy.secureUrl(raw);
    if (!parsed.host().equals("downloads.example") || parsed.port() != 443
        || !parsed.encodedPath().equals(path) || parsed.query() != null || parsed.fragment() != null) {
      throw UpdatePolicy.bad();
    }
    return new UpdateDownloadSource(parsed);
  }

  /** Accepts a download URL only when it shares the metadata origin. */
  static UpdateDownloadSource fixture(HttpUrl url, HttpUrl metadataOrigin) {
    if (!sameOrigin(url, metadataOrigin)) throw UpdatePolicy.bad();
    return new UpdateDownloadSource(url);
  }

  /**
   * Compares whole URLs, so a different path or query is refused even on the same host.
   */
  boolean accepts(HttpUrl candidate) {
    return url.equals(candidate);
  }

  /**
   * Origins match only when scheme, host and port are all equal.
   */
  static boolean sameOrigin(HttpUrl left, HttpUrl right) {
    return left.scheme().equals(right.scheme()) && left.host().equals(right.host())
        && left.port() == right.port();
  }
}
