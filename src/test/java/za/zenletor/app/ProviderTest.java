/*
 * Drives the activity's provider bridges (CabBridge.fetch, NativeGuide, NativeSpeed and the
 * WebView's request interceptor) against MockWebServer under Robolectric with the Page shadow.
 * Each test gets a fresh activity, WebView, Page shadow and token, and its own local server, which
 * is shut down afterwards. Asynchronous jobs report back by running a script on the page, and
 * result() finds that script by its hook prefix and parses it. Queued responses are served first
 * in, first out, so each test enqueues them in the order the bridge calls will request them.
 */
package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import okio.Buffer;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Provider jobs through the activity's bridges against a local provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ProviderTest {
  MockWebServer server;
  MainActivity activity;
  WebView web;
  Page page;
  /**
   * Passed as the first argument to NativeGuide and NativeSpeed calls; calls made with "wrong"
   * instead are expected to produce no result and no request.
   */
  String token;

  @Before public void start() throws Exception {
    server = Servers.http();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.ready(activity);
    web = Page.web(activity);
    page = Page.of(activity);
    token = Page.token(activity);
  }

  @After public void stop() throws Exception {
    server.shutdown();
  }

  /**
   * Builds an http URL under the provider host name on the local server's port, so requests to the
   * provider reach the mock server.
   */
  String cab(String path) { return Servers.url(server, "m3.iptv.cab", path); }

  JSONObject fetch(String url, String method, String headers, String body) throws Exception {
    // CabBridge.fetch answers synchronously with a JSON string; headers is a JSON object as text,
    // and one test passes null for it.
    return new JSONObject((String) Page.call(activity, "CabBridge", "fetch", url, method, headers, body));
  }

  WebResourceResponse intercept(String url, String method, Map<String, String> headers) {
    // Goes through the WebViewClient that the activity installed, the same path a real page load
    // takes; a null return means the client left the request to the WebView (see the viewer asset
    // case below).
    WebViewClient client = shadowOf(web).getWebViewClient();
    return client.shouldInterceptRequest(web, Page.request(url, method, headers, false));
  }

  static String body(WebResourceResponse response) throws Exception {
    return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /** The JSON that the page's result hook got for a request id. */
  JSONObject result(String hook, String id) throws Exception {
    // For hook "__wnGuideResult" and id "r1" the prefix is
    // window.__wnGuideResult&&window.__wnGuideResult("r1", and the script continues with a quoted
    // JSON string and ")".
    String prefix = "window." + hook + "&&window." + hook + "(" + JSONObject.quote(id) + ",";
    // Blocks until a matching script has run, so the loop below normally finds it.
    Page.await(() -> page.ran(prefix));
    // Cuts off the prefix and the trailing ")" and lets JSONTokener unquote the string literal,
    // whose text is then parsed as the result object.
    for (String script : page.scripts)
      if (script.startsWith(prefix))
        return new JSONObject((String) new org.json.JSONTokener(script.substring(prefix.length(), script.length() - 1)).nextValue());
    throw new AssertionError();
  }

  @Test public void fetchReturnsStatusBodyAndHeadersForCabOnly() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"a\":1}").addHeader("X-Cab", "yes"));
    server.enqueue(new MockResponse().setBody("posted"));
    // The lowercase method still works; the assertions below show X-Trace forwarded, Cookie
    // dropped and the bridge's own User-Agent set.
    JSONObject got = fetch(cab("/player_api.php?x=1"), "get", "{\"X-Trace\":\"7\",\"Cookie\":\"c\"}", "");
    assertEquals(201, got.getInt("status"));
    assertEquals("{\"a\":1}", got.getString("body"));
    assertEquals("yes", got.getJSONObject("headers").getString("X-Cab"));
    RecordedRequest sent = server.takeRequest();
    assertEquals("7", sent.getHeader("X-Trace"));
    assertNull(sent.getHeader("Cookie"));
    assertEquals(CabBridge.USER_AGENT, sent.getHeader("User-Agent"));
    // Null headers and a POST body; the second queued response answers this one.
    got = fetch(cab("/player_api.php"), "POST", null, "{\"q\":2}");
    assertTrue(got.getBoolean("ok"));
    sent = server.takeRequest();
    assertEquals("POST", sent.getMethod());
    assertEquals("{\"q\":2}", sent.getBody().readUtf8());
    // Refused targets are localhost on the same server, an empty URL and a host outside iptv.cab;
    // each gives status 0 and an error field.
    for (String refused : new String[] {Servers.url(server, "localhost", "/"), "", "https://notiptv.cab/"}) {
      got = fetch(refused, "GET", "{}", "");
      assertEquals(0, got.getInt("status"));
      assertTrue(got.has("error"));
    }
  }

  @Test public void interceptRewritesPlaylistsAndStreamsBridgedMedia() throws Exception {
    // A 206 with Content-Range and a playlist beginning with a byte order mark; the rewritten
    // reply must come back as a plain 200 without Content-Range and without the mark.
    server.enqueue(new MockResponse().setResponseCode(206).addHeader("Content-Range", "bytes 0-99/100")
        .setBody("\ufeff#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\"\nseg1.ts\nhttps://m3.iptv.cab/live/2.ts\n"));
    WebResourceResponse playlist = intercept(cab("/live/1.m3u8"), "GET", Collections.singletonMap("Origin", "https://viewer.example"));
    assertEquals(200, playlist.getStatusCode());
    assertEquals("application/vnd.apple.mpegurl", playlist.getMimeType());
    assertNull(playlist.getResponseHeaders().get("Content-Range"));
    // The relative URIs key.bin and seg1.ts are resolved against /live/1.m3u8, base64url-encoded
    // into the __wn_media__ path and tagged with their extension, while the absolute https line is
    // left as it is.
    String key = "https://m3.iptv.cab/__wn_media__?u=" + ByteString.encodeUtf8(cab("/live/key.bin")).base64Url() + "&x=.bin";
    String segment = "https://m3.iptv.cab/__wn_media__?u=" + ByteString.encodeUtf8(cab("/live/seg1.ts")).base64Url() + "&x=.ts";
    assertEquals("#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"" + key + "\"\n" + segment + "\nhttps://m3.iptv.cab/live/2.ts\n", body(playlist));

    // The media reply is typed application/octet-stream, yet the bridge must serve video/mp2t for
    // a .ts URL.
    server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0x47, 1, 2})).addHeader("Content-Type", "application/octet-stream"));
    WebResourceResponse media = intercept(segment, "GET", Collections.singletonMap("Origin", "https://evil.example"));
    assertEquals(200, media.getStatusCode());
    assertEquals("video/mp2t", media.getMimeType());
    // The allowed origin is the viewer even though the request claimed another origin.
    assertEquals("https://viewer.example", media.getResponseHeaders().get("Access-Control-Allow-Origin"));
    assertEquals(3, media.getData().readAllBytes().length);
    media.getData().close();
    // The first recorded request is the playlist fetch; the second proves the media URL was
    // decoded back to /live/seg1.ts.
    server.takeRequest();
    assertEquals("/live/seg1.ts", server.takeRequest().getPath());
  }

  @Test public void interceptAnswersOptionsAndRefusesWhatItMayNotFetch() throws Exception {
    // Preflight is answered locally with 204, echoing the requested headers.
    WebResourceResponse options = intercept(cab("/live/1.ts"), "OPTIONS", Collections.singletonMap("Access-Control-Request-Headers", "X-Custom"));
    assertEquals(204, options.getStatusCode());
    assertEquals("X-Custom", options.getResponseHeaders().get("Access-Control-Allow-Headers"));
    String unknown = "https://m3.iptv.cab/__wn_media__?u=" + ByteString.encodeUtf8("http://unknown.example/a.ts").base64Url();
    // A media URL that points at a host outside the allowed ones is refused with 403 before any
    // fetch.
    assertEquals(403, intercept(unknown, "GET", null).getStatusCode());
    assertEquals(405, intercept(cab("/live/1.ts"), "POST", null).getStatusCode());
    // A provider URL on port 1 gives 502, the status for a failed upstream fetch.
    assertEquals(502, intercept("http://m3.iptv.cab:1/live/1.ts", "GET", null).getStatusCode());
    assertNull(intercept("https://viewer.example/app.js", "GET", null));
    // None of the cases above may reach the mock server.
    assertEquals(0, server.getRequestCount());
  }

  @Test public void guideDeliversJsonAndXmltvRows() throws Exception {
    // The listing title is expected to come back unchanged, not decoded.
    server.enqueue(new MockResponse().setBody("{\"epg_listings\":[{\"title\":\"TmV3cw==\"}]}"));
    Page.call(activity, "NativeGuide", "request", token, "r1", cab("/player_api.php?action=get_short_epg&stream_id=7"));
    assertEquals("TmV3cw==", result("__wnGuideResult", "r1").getJSONObject("data").getJSONArray("epg_listings").getJSONObject(0).getString("title"));

    // Start and stop lie ten minutes either side of now in XMLTV's "yyyyMMddHHmmss Z" form, so the
    // programme is current when the guide is read.
    long now = System.currentTimeMillis() / 1000;
    java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMddHHmmss Z", java.util.Locale.ROOT);
    String start = format.format(new java.util.Date((now - 600) * 1000)), stop = format.format(new java.util.Date((now + 600) * 1000));
    server.enqueue(new MockResponse().setBody("<tv><programme channel=\"one.za\" start=\"" + start + "\" stop=\"" + stop
        + "\"><title>Evening &amp; News</title><desc>Daily</desc></programme><programme channel=\"other\" start=\"" + start
        + "\" stop=\"" + stop + "\"><title>Other</title></programme></tv>"));
    // Maps page channel keys to XMLTV ids; the key with a space gets no entry, so only xl-ab-7
    // appears in channels.
    Page.call(activity, "NativeGuide", "xmltv", token, "r2", cab("/xmltv.php"), "{\"xl-ab-7\":\"one.za\",\"bad key\":\"other\"}");
    JSONObject channels = result("__wnGuideResult", "r2").getJSONObject("channels");
    assertEquals(1, channels.length());
    JSONObject row = channels.getJSONArray("xl-ab-7").getJSONObject(0);
    assertEquals("Evening & News", row.getString("title"));
    // now was floored to whole seconds and the format carries no milliseconds, so the parsed
    // epoch-second start equals now - 600 exactly.
    assertEquals(now - 600, row.getLong("start_timestamp"));
  }

  @Test public void guideFailuresAndCancel() throws Exception {
    // The first response answers the "object" request, whose listings are an object instead of an
    // array; the second answers "doctype", whose DTD must be rejected.
    server.enqueue(new MockResponse().setBody("{\"epg_listings\":{}}"));
    server.enqueue(new MockResponse().setBody("<!DOCTYPE tv [<!ENTITY x \"y\">]><tv/>"));
    // The get_vod action is refused; the count awaited below expects this call not to reach the
    // server.
    Page.call(activity, "NativeGuide", "request", token, "bad", cab("/player_api.php?action=get_vod&stream_id=7"));
    assertFalse(result("__wnGuideResult", "bad").getBoolean("ok"));
    Page.call(activity, "NativeGuide", "request", token, "object", cab("/player_api.php?action=get_short_epg&stream_id=7"));
    assertFalse(result("__wnGuideResult", "object").getBoolean("ok"));
    Page.call(activity, "NativeGuide", "xmltv", token, "doctype", cab("/xmltv.php"), "{}");
    assertFalse(result("__wnGuideResult", "doctype").getBoolean("ok"));

    // The one-second header delay keeps "late" in flight while cancel is called.
    server.enqueue(new MockResponse().setBody("{\"epg_listings\":[]}").setHeadersDelay(1, TimeUnit.SECONDS));
    Page.call(activity, "NativeGuide", "request", "wrong", "ignored", cab("/player_api.php?action=get_short_epg&stream_id=7"));
    Page.call(activity, "NativeGuide", "request", token, "late", cab("/player_api.php?action=get_short_epg&stream_id=7"));
    // Three requests means "object", "doctype" and "late"; the wrong-token call adds none.
    Page.await(() -> server.getRequestCount() == 3);
    Page.call(activity, "NativeGuide", "cancel", token);
    // Sleeps past the header delay so any late reply has arrived, then runs the main looper so any
    // posted result script would have run before the checks.
    Thread.sleep(1500);
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertFalse(page.ran("\"late\""));
    assertFalse(page.ran("\"ignored\""));
  }

  /**
   * Serves the same response to every request, for speed tests that may ask the server more than
   * once.
   */
  static Dispatcher always(MockResponse response) {
    return new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) { return response; }
    };
  }

  @Test public void speedTestOfProviderAndViewer() throws Exception {
    server.setDispatcher(always(new MockResponse().setBody("{\"user_info\":{}}").addHeader("Content-Type", "application/json")));
    Page.call(activity, "NativeSpeed", "test", token, "s1", "cab", cab("/player_api.php"));
    JSONObject small = result("__wnSpeedResult", "s1");
    // 96 * 16 is 1536 bytes; a small JSON reply from the provider is counted but marked
    // unavailable instead of giving a speed.
    assertEquals(96 * 16, small.getLong("bytes"));
    assertTrue(small.getBoolean("unavailable"));
    assertTrue(server.takeRequest().getPath().startsWith("/player_api.php?_wnsample="));

    MockWebServer viewer = Servers.https();
    try {
      // 300 KiB sent at 100 KiB per 350 ms takes about a second, enough to produce a sample of at
      // least 256 KiB and a positive rate.
      viewer.setDispatcher(always(new MockResponse().setBody(new Buffer().write(new byte[300 * 1024]))
          .addHeader("Content-Type", "text/css").throttleBody(100 * 1024, 350, TimeUnit.MILLISECONDS)));
      Page.call(activity, "NativeSpeed", "test", token, "s2", "zenletor", "https://viewer.example/style.css");
      JSONObject large = result("__wnSpeedResult", "s2");
      assertTrue(large.toString(), large.getBoolean("sample"));
      assertTrue(large.getDouble("mbps") > 0);
      assertTrue(large.getLong("bytes") >= 256 * 1024);
    } finally {
      viewer.shutdown();
    }
  }

  @Test public void speedTestFailuresAndCancel() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(500));
    Page.call(activity, "NativeSpeed", "test", token, "e1", "cab", cab("/player_api.php"));
    // A 500 reply is reported with its status in the message.
    assertEquals("Server refused the test (HTTP 500).", result("__wnSpeedResult", "e1").getString("message"));
    // A catalog host on the same local server is not one the speed test accepts; the count awaited
    // below shows it sends no request.
    Page.call(activity, "NativeSpeed", "test", token, "e2", "cab", Servers.url(server, "catalog.example", "/player_api.php"));
    assertEquals("Speed test unavailable from this server.", result("__wnSpeedResult", "e2").getString("message"));
    server.enqueue(new MockResponse().setBody("{}").addHeader("Content-Type", "application/json").setHeadersDelay(1, TimeUnit.SECONDS));
    Page.call(activity, "NativeSpeed", "test", token, "e3", "cab", cab("/player_api.php"));
    // Two requests are the 500 test and the delayed "e3"; cancel must then keep "e3" from
    // reporting.
    Page.await(() -> server.getRequestCount() == 2);
    Page.call(activity, "NativeSpeed", "cancel", token);
    Thread.sleep(1500);
    org.robolectric.shadows.ShadowLooper.idleMainLooper();
    assertFalse(page.ran("\"e3\""));
  }

  @Test public void catalogFetchesJsonFromAllowedProviders() throws Exception {
    server.enqueue(new MockResponse().setBody("[{\"category_id\":\"1\"}]").addHeader("Content-Type", "application/json"));
    // The second catalog call gets an HTML reply, which must be refused as {"ok":false}.
    server.enqueue(new MockResponse().setBody("<html>").addHeader("Content-Type", "text/html"));
    String catalog = Servers.url(server, "catalog.example", "/player_api.php?action=get_live_categories");
    JSONObject got = new JSONObject((String) Page.call(activity, "NativeSpeed", "catalog", token, catalog));
    assertEquals("[{\"category_id\":\"1\"}]", got.getString("body"));
    assertEquals("{\"ok\":false}", Page.call(activity, "NativeSpeed", "catalog", token, catalog));
    assertEquals("{\"ok\":false}", Page.call(activity, "NativeSpeed", "catalog", token, Servers.url(server, "localhost", "/player_api.php")));
    assertEquals("{\"ok\":false}", Page.call(activity, "NativeSpeed", "catalog", "wrong", catalog));
    // Only the two allowed calls reached the server; the localhost URL and the wrong token were
    // refused without a request.
    assertEquals(2, server.getRequestCount());
    // A redirect from the allowed catalog host to localhost must not be followed into a result.
    server.enqueue(new MockResponse().setResponseCode(302).addHeader("Location", Servers.url(server, "localhost", "/player_api.php")));
    server.enqueue(new MockResponse().setBody("{}").addHeader("Content-Type", "application/json"));
    assertEquals("{\"ok\":false}", Page.call(activity, "NativeSpeed", "catalog", token, catalog));
  }

  @Test public void smokeTestReportsStatusAndLength() throws Exception {
    MockWebServer provider = Servers.https();
    try {
      provider.enqueue(new MockResponse().setBody("{\"ok\":1}"));
      // len=8 is the length of the body {"ok":1}; the smoke test calls https on the default port,
      // which Servers.https listens on.
      assertEquals("status=200 len=8", CabBridge.smokeTest());
      assertEquals("/player_api.php", provider.takeRequest().getPath());
    } finally {
      provider.shutdown();
    }
  }
}
