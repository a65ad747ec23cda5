package za.zenletor.app;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.ByteString;

import org.json.JSONObject;

/**
 * Native network helpers for the iptv.cab hosts — both behind the JS bridge
 * ({@link #fetch}) and the WebView subresource intercept ({@link #intercept}).
 *
 * <p>Media URLs that are not on an https CAB host are rewritten to
 *
 * <p>  <code>https://m3.iptv.cab/__wn_media__?u=&lt;b64url&gt;&amp;x=.&lt;ext&gt;</code>
 *
 * and fetched natively when the WebView requests them. Such bridged targets are
 * only served for CAB hosts or hosts already learned by this instance.
 */
public final class CabBridge {

  private static final String TAG = "ZenleTorCab";

  /** User-Agent sent on every CAB request. */
  static final String USER_AGENT = "okhttp/4.12.0";

  /** Origin allowed by CORS when the request carries no Origin of the viewer
   *  or of a CAB host. */
  private static final String VIEWER_ORIGIN = "https://viewer.example";

  private final OkHttpClient client;

  /** Non-CAB hosts seen in rewritten playlists or reached by intercepted
   *  requests; bridged URLs are only served for these or for CAB hosts. */
  private final Set<String> learnedHosts =
      Collections.newSetFromMap(new ConcurrentHashMap<>());

  /**
   * Package-private so a different client can be supplied.
   */
  CabBridge(final OkHttpClient client) { this.client = client; }

  public CabBridge() {
    this(
      new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()
    );
  }

  /** Prefix of bridged media URLs; the base64url target follows. */
  private static final String MEDIA_BASE = "https://m3.iptv.cab/__wn_media__?u=";
  /** Path of bridged media URLs on a CAB host. */
  static final String MEDIA_PATH = "/__wn_media__";

  // ---------------------------------------------------------------------
  // Bridge-level request/response API.
  // Returns a JSON string of { ok, status, body, headers } or, on failure,
  // { ok, status, body, error }.
  // ---------------------------------------------------------------------
  @JavascriptInterface
  public String fetch(final String url, final String method, final String headersJson, final String body) {
    final JSONObject out = new JSONObject();
    try {
      if (url == null || url.isEmpty()) throw new IllegalArgumentException("empty url");
      if (!isCabUrl(url)) throw new SecurityException("native fetch only allowed for CAB hosts");
      final String verb = (method == null || method.isEmpty()) ? "GET" : method.toUpperCase();

      final Request.Builder req = new Request.Builder()
        .url(url)
        .header("User-Agent", USER_AGENT)
        .header("Accept", "application/json, text/plain, */*");

      // An absent, empty, "{}" or "null" header string adds no headers.
      if (headersJson != null && !headersJson.isEmpty() && !"{}".equals(headersJson) && !"null".equals(headersJson)) {
        final JSONObject headers = new JSONObject(headersJson);
        final Iterator<String> keys = headers.keys();
        while (keys.hasNext()) {
          final String k = keys.next();
          // Skip headers the platform sets itself, and cookies.
          if (k.equalsIgnoreCase("host") || k.equalsIgnoreCase("content-length")
              || k.equalsIgnoreCase("connection") || k.equalsIgnoreCase("cookie")) continue;
          req.header(k, headers.optString(k, ""));
        }
      }

      final RequestBody rb;
      if ("POST".equals(verb) || "PUT".equals(verb) || "PATCH".equals(verb)) {
        // OkHttp requires a body for POST, PUT and PATCH and rejects one for other methods, so
        // null becomes an empty JSON-typed body.
        rb = RequestBody.create(body == null ? "" : body, MediaType.parse("application/json; charset=utf-8"));
      } else rb = null;
      req.method(verb, rb);

      try (Response resp = client.newCall(req.build()).execute()) {
        final ResponseBody b = resp.body();
        // The whole response is read into memory.
        final String text = b != null ? b.string() : "";
        out.put("ok", resp.isSuccessful());
        out.put("status", resp.code());
        out.put("body", text);
        final JSONObject headersOut = new JSONObject();
        for (String n : resp.headers().names()) headersOut.put(n, resp.header(n));
        out.put("headers", headersOut);
      }
    } catch (Exception e) {
      Log.w(TAG, "CAB fetch failed: " + e.getClass().getSimpleName());
      try {
        out.put("ok", false);
        out.put("status", 0);
        out.put("body", "");
        out.put("error", e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
      } catch (Exception ignored) {}
    }
    return out.toString();
  }

  static boolean isCabUrl(final String u) {
    final HttpUrl parsed = u == null ? null : HttpUrl.parse(u);
    if (parsed == null) return false;
    // The leading dot means only iptv.cab itself or its subdomains match, not hosts that merely
    // end in "iptv.cab".
    return parsed.host().equals("iptv.cab") || parsed.host().endsWith(".iptv.cab");
  }

  // ---------------------------------------------------------------------
  // SUBRESOURCE INTERCEPT
  // ---------------------------------------------------------------------

  /**
   * Fetches one intercepted CAB request natively. Bridged media URLs are
   * unwrapped to their target first. Playlists have every media URI rewritten
   * to bridged URLs; other bodies are streamed through.
   *
   * <p>Returns null for non-CAB URLs. Failures yield a 502 instead of throwing.
   */
  WebResourceResponse intercept(final String cabUrl, final String method,
                                final Map<String, String> reqHeaders) {
    // Null lets WebView load the request itself.
    if (!isCabUrl(cabUrl)) return null;
    final String origin = header(reqHeaders, "Origin");
    final Map<String, String> corsH = corsHeaders(origin);
    final HttpUrl parsed = HttpUrl.parse(cabUrl);
    final boolean isBridge =
      parsed != null && MEDIA_PATH.equals(parsed.encodedPath());

    final String target;
    if (isBridge) {
      target = decodeTarget(parsed.queryParameter("u"));
      final HttpUrl targetUrl = target == null ? null : HttpUrl.parse(target);
      // A bridged target must be a CAB host or a host already learned.
      if (targetUrl == null || (!isCabUrl(target) && !learnedHosts.contains(targetUrl.host())))
        return error(403, "Forbidden");
    } else {
      target = cabUrl;
    }

    final String verb = method == null ? "GET" : method.toUpperCase(Locale.ROOT);
    // Preflights are answered locally without contacting upstream. Any requested headers are
    // echoed as allowed.
    if ("OPTIONS".equals(verb)) {
      final String requestedHeaders = header(reqHeaders, "Access-Control-Request-Headers");
      if (requestedHeaders != null) corsH.put("Access-Control-Allow-Headers", requestedHeaders);
      return new WebResourceResponse(
        "text/plain", "UTF-8", 204, "No Content",
        corsH, new ByteArrayInputStream(new byte[0]));
    }
    if (!"GET".equals(verb) && !"HEAD".equals(verb))
      return error(405, "Method Not Allowed");

    final Response upstream;
    try {
      final Request.Builder b = new Request.Builder().url(target);
      // Forward the WebView's headers except hop-by-hop, origin, cookie,
      // user-agent and conditional ones.
      if (reqHeaders != null) {
        for (final Map.Entry<String, String> e : reqHeaders.entrySet()) {
          final String k = e.getKey();
          // Accept-Encoding is dropped so OkHttp negotiates compression itself and returns a
          // decoded body.
          if (k.equalsIgnoreCase("Host")
            || k.equalsIgnoreCase("Connection")
            || k.equalsIgnoreCase("Content-Length")
            || k.equalsIgnoreCase("Accept-Encoding")
            || k.equalsIgnoreCase("Origin")
            || k.equalsIgnoreCase("Referer")
            || k.equalsIgnoreCase("Cookie")
            || k.equalsIgnoreCase("User-Agent")
            || k.equalsIgnoreCase("If-None-Match")
            || k.equalsIgnoreCase("If-Modified-Since")) continue;
          b.header(k, e.getValue());
        }
      }
      b.header("User-Agent", USER_AGENT)
        .header("Accept", "*/*")
        .method(verb, null);
      // Blocks the calling thread until upstream headers arrive.
      upstream = client.newCall(b.build()).execute();
    } catch (final Exception e) {
      Log.w(TAG, "CAB media request failed: "
        + e.getClass().getSimpleName());
      return error(502, "Bad Gateway");
    }

    // Any failure from here on becomes a clean 502 — never let a raw
    // exception escape to WebView.
    final int code;
    final Map<String, String> outHeaders;
    final ResponseBody body;
    final HttpUrl finalUrl;
    String mime;
    final String path;
    try {
      code = upstream.code();
      // WebResourceResponse rejects status codes outside 100–599 and in the 300s, so such codes
      // become a 502 here rather than an exception later. Redirects are already followed by
      // OkHttp, so a 3xx reaching this point cannot be passed on.
      if (code < 100 || code > 599
        || (code >= 300 && code < 400)) {
        // Redirects are followed by OkHttp; a stray one cannot be surfaced.
        upstream.close();
        return error(502, "Bad Gateway");
      }

      // The case-insensitive map lets the CORS values below replace upstream headers of any
      // casing. It also lets the later removes match any casing.
      outHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
      for (final String n : upstream.headers().names()) {
        if (n.equalsIgnoreCase("Connection")
          || n.equalsIgnoreCase("Transfer-Encoding")
          || n.equalsIgnoreCase("Keep-Alive")
          || n.equalsIgnoreCase("Set-Cookie")) continue;
        outHeaders.put(n, upstream.header(n));
      }
      // CORS headers go in last, so they always win over upstream ones.
      outHeaders.putAll(corsH);

      body = upstream.body();
      // This is the URL after redirects; playlist URIs are resolved against it.
      finalUrl = upstream.request().url();
      // A non-CAB host actually reached (e.g. after a redirect) is learned.
      if (!isCabUrl(finalUrl.toString()))
        learnedHosts.add(finalUrl.host());
      mime = body != null
        ? (body.contentType() != null
          ? body.contentType().type() + "/" + body.contentType().subtype()
          : "application/octet-stream")
        : "application/octet-stream";
      // The extension comes from the target, not the bridge URL, whose path is always MEDIA_PATH.
      // It is lowercased so ".M3U8" also matches.
      path = HttpUrl.get(target).encodedPath().toLowerCase(Locale.ROOT);
    } catch (final Exception e) {
      upstream.close();
      Log.w(TAG, "CAB media request failed: "
        + e.getClass().getSimpleName());
      return error(502, "Bad Gateway");
    }

    try {
      // --- playlist: read, rewrite media URIs to bridged URLs and hand back
      // a fully-buffered playlist (a partial 206 becomes 200).
      final boolean isPlaylist = body != null && !"HEAD".equals(verb) && code < 300
        && (path.endsWith(".m3u8") || path.endsWith(".m3u")
            || mime.contains("mpegurl"));
      if (isPlaylist) {
        String text = body.string();
        upstream.close();
        // Strip a leading byte order mark before #EXTM3U.
        if (text.startsWith("\ufeff")) {
          text = text.substring(1);
        }
        final String out = rewritePlaylist(text, finalUrl);
        final byte[] outBytes = out.getBytes(StandardCharsets.UTF_8);
        // The body is re-encoded and complete, so upstream length, encoding and range headers no
        // longer apply.
        outHeaders.remove("Content-Length");
        outHeaders.remove("Content-Encoding");
        outHeaders.remove("Content-Range");
        outHeaders.remove("Accept-Ranges");
        outHeaders.put("Content-Type", "application/vnd.apple.mpegurl; charset=UTF-8");
        // The rewritten playlist is always complete, so a 206 is reported as 200; Content-Range
        // and Content-Length were removed above to match.
        return new WebResourceResponse(
          "application/vnd.apple.mpegurl", "UTF-8",
          code == 206 ? 200 : code, code == 206 ? "OK" : (upstream.message() == null || upstream.message().trim().isEmpty() ? "HTTP " + code : upstream.message()),
          outHeaders, new ByteArrayInputStream(outBytes));
      }

      // --- other bodies: stream through; closing the stream closes the call.
      // Generic content types are refined from the path's extension.
      if (mime.equals("application/octet-stream")
        || mime.equals("text/plain")) {
        if (path.endsWith(".m3u8")) mime = "application/vnd.apple.mpegurl";
        else if (path.endsWith(".ts")) mime = "video/mp2t";
        else if (path.endsWith(".aac")) mime = "audio/aac";
        else if (path.endsWith(".m4s") || path.endsWith(".mp4"))
          mime = "video/mp4";
      }
      String charset = body != null && body.contentType() != null && body.contentType().charset() != null
        ? body.contentType().charset().name()
        : null;
      if (charset == null && path.endsWith(".m3u8")) charset = "UTF-8";
      outHeaders.put("Content-Type", mime + (charset != null ? "; charset=" + charset : ""));
      final InputStream bodyIn;
      // With no body, the call is closed at once and an empty stream is returned.
      if (body == null) {
        upstream.close();
        bodyIn = new ByteArrayInputStream(new byte[0]);
      } else {
        // WebView closes this stream when it is done; closing it also closes the upstream Response
        // so the connection is released.
        bodyIn = new FilterInputStream(body.byteStream()) {
          @Override public void close() throws IOException {
            try {
              super.close();
            } finally {
              upstream.close();
            }
          }
        };
      }
      // WebResourceResponse rejects an empty reason phrase; "HTTP <code>" stands in when upstream
      // sent none, e.g. "HTTP 200".
      final String reason = upstream.message() == null || upstream.message().trim().isEmpty() ? "HTTP " + code : upstream.message();
      return new WebResourceResponse(mime, charset, code, reason, outHeaders, bodyIn);
    } catch (final Exception e) {
      upstream.close();
      Log.w(TAG, "CAB media request failed: "
        + e.getClass().getSimpleName());
      return error(502, "Bad Gateway");
    }
  }

  /**
   * The lookup ignores case and returns the first matching entry, or null.
   */
  private static String header(final Map<String, String> headers, final String name) {
    if (headers == null) return null;
    for (final Map.Entry<String, String> entry : headers.entrySet()) {
      if (entry.getKey().equalsIgnoreCase(name)) return entry.getValue();
    }
    return null;
  }

  // ---------------------------------------------------------------------
  // playlist rewrite
  // ---------------------------------------------------------------------

  /** Rewrites every media URI line and every {@code URI="…"} attribute in tag
   *  lines, resolved against the playlist's own URL, to a bridged URL unless
   *  it already points at an https CAB host. */
  String rewritePlaylist(final String text, final HttpUrl base) {
    final StringBuilder out = new StringBuilder(text.length() + 256);
    // A limit of -1 keeps trailing empty strings, so a final newline survives: "a\nb\n" splits to
    // ["a", "b", ""] and joins back to "a\nb\n". CRLF line ends come out as LF.
    final String[] lines = text.split("\\r?\\n", -1);
    final Pattern uriAttr = Pattern.compile("URI=\"([^\"]*)\"");
    boolean first = true;
    for (final String line : lines) {
      if (!first) out.append('\n');
      first = false;
      final String trimmed = line.trim();
      if (trimmed.isEmpty()) {
        out.append(line);
        continue;
      }
      if (trimmed.startsWith("#")) {
        final Matcher m = uriAttr.matcher(line);
        final StringBuffer sb = new StringBuffer();
        while (m.find()) {
          // quoteReplacement keeps '$' or '\' in an unchanged URI from being read as group
          // references.
          m.appendReplacement(sb, Matcher.quoteReplacement("URI=\"" + bridged(base, m.group(1)) + "\""));
        }
        m.appendTail(sb);
        out.append(sb);
        continue;
      }
      // Non-tag lines are taken as URIs, with surrounding whitespace dropped.
      out.append(bridged(base, trimmed));
    }
    return out.toString();
  }

  private String bridged(final HttpUrl base, final String uri) {
    final HttpUrl resolved = base.resolve(uri);
    // A URI that cannot be resolved against the playlist URL is left as written.
    if (resolved == null) return uri;
    final String abs = resolved.toString();
    // URLs that already point at an https CAB host stay as they are.
    if (isCabUrl(abs) && "https".equals(resolved.scheme())) return abs;
    // The host is learned before the playlist is returned, so intercept accepts the bridged URL
    // when the player requests it.
    learnedHosts.add(resolved.host());
    return MEDIA_BASE + ByteString.encodeUtf8(abs).base64Url()
      + "&x=." + extOf(resolved);
  }

  private static String extOf(final HttpUrl abs) {
    final String path = abs.encodedPath().toLowerCase(Locale.ROOT);
    final int dot = path.lastIndexOf('.');
    // The dot must follow the last '/', and the extension may have at most 5 characters.
    // "/live/seg1.ts" gives "ts"; "/a.b/seg" and "/x.abcdef" give "bin".
    return dot > path.lastIndexOf('/') && dot >= 0 && path.length() - dot <= 6
      ? path.substring(dot + 1) : "bin";
  }

  // ---------------------------------------------------------------------
  // helpers
  // ---------------------------------------------------------------------

  /** Unwraps a {@code ?u=<b64url>} target, accepting real http(s) URLs only. */
  static String decodeTarget(final String enc) {
    if (enc == null) return null;
    try {
      // Malformed input gives null or an IllegalArgumentException; both end as null.
      final ByteString bs = ByteString.decodeBase64(enc);
      if (bs == null) return null;
      final String t = bs.utf8();
      // Only http and https targets are accepted.
      return t.startsWith("http://") || t.startsWith("https://") ? t : null;
    } catch (final IllegalArgumentException e) {
      return null;
    }
  }

  private static Map<String, String> corsHeaders() {
    return corsHeaders(null);
  }

  private static Map<String, String> corsHeaders(final String origin) {
    final Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    // A missing or "null" Origin, or one not from the viewer or CAB, gets VIEWER_ORIGIN instead of
    // being echoed.
    final boolean known = origin != null && !origin.isEmpty() && !"null".equals(origin)
      && (VIEWER_ORIGIN.equals(origin) || isCabUrl(origin));
    h.put("Access-Control-Allow-Origin", known ? origin : VIEWER_ORIGIN);
    // With credentials allowed, CORS forbids "*" as the origin, so a concrete origin is always set
    // above.
    h.put("Access-Control-Allow-Credentials", "true");
    h.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
    h.put("Access-Control-Allow-Headers", "Range, If-Range, Content-Type, Authorization");
    h.put("Access-Control-Expose-Headers",
      "Content-Length, Content-Range, Accept-Ranges, Content-Type");
    h.put("Cache-Control", "no-store");
    return h;
  }

  /**
   * Error bodies carry the reason text and default CORS headers.
   */
  private static WebResourceResponse error(final int code, final String reason) {
    return new WebResourceResponse(
      "text/plain", "UTF-8", code, reason,
      corsHeaders(), new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
  }

  /** Requests the CAB player API once and reports
   *  {@code status=<code> len=<content length>}. */
  public static String smokeTest() throws IOException {
    // Uses its own short-timeout client, not the instance client; IOExceptions propagate to the
    // caller.
    try (Response resp = (
      new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build())
      .newCall(new Request.Builder()
        .url("https://m3.iptv.cab/player_api.php")
        .header("User-Agent", "ZenleTorAndroid/1.3 smoke")
        .get()
        .build())
      .execute()) {
      return "status=" + resp.code()
        + " len=" + (resp.body() != null ? resp.body().contentLength() : -1);
    }
  }
}
