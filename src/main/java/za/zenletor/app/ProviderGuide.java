/*
 * Fetches programme-guide data on a small background pool and hands each caller a JSON string
 * through Result. request checks the URL with valid, runs the HTTP call, and reads the body
 * through Limited so it stays under a byte cap. It then either wraps a JSON listing response or
 * turns an XMLTV feed into per-stream rows via parseXml and xmlTime. Every failure collapses into
 * the same {"ok":false} reply. cancel and destroy share the generation counter and the calls set
 * with running tasks, so results from work started before a cancel are dropped instead of
 * delivered.
 */
package za.zenletor.app;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

final class ProviderGuide {
  /**
   * Wraps a stream with a byte budget: each read is shortened to the bytes left, and any read made
   * after the budget reaches zero throws instead of returning data.
   */
  static final class Limited extends FilterInputStream {
    long left;
    Limited(InputStream stream, long left) {
      super(stream);
      this.left = left;
    }
    @Override public int read() throws IOException {
      if (left <= 0) throw new IOException();
      int value = super.read();
      if (value >= 0) left--;
      return value;
    }
    @Override public int read(byte[] data, int offset, int length) throws IOException {
      if (left <= 0) throw new IOException();
      // Capping length at left means one read never pulls more than the budget; with 10 bytes left
      // and an 8192-byte buffer, at most 10 bytes come back.
      int count = super.read(data, offset, (int) Math.min(length, left));
      if (count > 0) left -= count;
      return count;
    }
  }

  private static final String[] JSON_ACTIONS = new String[] {
      "get_short_epg",
      "get_simple_data_table",
  };

  /**
   * Accepts only URLs without credentials whose host is the provider domain or a subdomain of it.
   * XMLTV requests need the xmltv.php path. JSON requests need the player_api.php path, an action
   * from JSON_ACTIONS and a stream_id of digits only. A missing stream_id becomes the text "null"
   * through String.valueOf and fails the digit match.
   */
  static boolean valid(String raw, boolean xmltv) {
    HttpUrl url = HttpUrl.parse(raw == null ? "" : raw);
    if (url == null || !url.username().isEmpty() || !url.password().isEmpty()) return false;
    boolean provider = url.host().equals("iptv.cab") || url.host().endsWith(".iptv.cab");
    if (!provider) return false;
    if (xmltv) return url.encodedPath().equals("/xmltv.php");
    if (!url.encodedPath().equals("/player_api.php")) return false;
    if (!Arrays.asList(JSON_ACTIONS).contains(url.queryParameter("action"))) return false;
    return String.valueOf(url.queryParameter("stream_id")).matches("[0-9]+");
  }

  interface Result {
    void complete(String requestId, String json);
  }

  private final OkHttpClient client;
  /**
   * Two worker threads and a queue of 24: once two tasks run and 24 wait, further requests are
   * rejected and answered at once with failure.
   */
  private final ThreadPoolExecutor executor = new ThreadPoolExecutor(2, 2, 20, TimeUnit.SECONDS, new ArrayBlockingQueue<>(24));
  private final Set<Call> calls = Collections.newSetFromMap(new ConcurrentHashMap<>());
  /**
   * Bumped by cancel; each task compares it with the value seen when it was submitted.
   */
  private volatile int generation;

  ProviderGuide(OkHttpClient client) {
    this.client = client;
  }

  ProviderGuide() {
    this(new OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .build());
  }

  /**
   * A non-null channelMap selects XMLTV mode. The callback runs on a worker thread, or on the
   * calling thread when the pool rejects the task.
   */
  void request(String requestId, String url, String channelMap, Result result) {
    // Snapshot taken before queuing, so a cancel made while the task waits or runs makes submitted
    // differ and suppresses the callback.
    int submitted = generation;
    try {
      executor.execute(() -> {
        String json = "{\"ok\":false}";
        try {
          boolean xmltv = channelMap != null;
          // Rejected URLs take the same path as network errors: the exception is caught below and
          // the default failure JSON is kept.
          if (!valid(url, xmltv)) throw new IOException();
          Call call = client.newCall(new Request.Builder()
              .url(url)
              .header("User-Agent", CabBridge.USER_AGENT)
              .header("Cache-Control", "no-store")
              .build());
          // Registered so cancel can abort the blocking execute; removed in finally whether the
          // call succeeds or throws.
          calls.add(call);
          try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException();
            // XMLTV feeds may be up to 64 MiB and JSON responses up to 4 MiB; going past the cap
            // makes Limited throw, which ends as a failure reply.
            try (InputStream input = new Limited(response.body().byteStream(), xmltv ? 64L * 1024 * 1024 : 4L * 1024 * 1024)) {
              if (xmltv) {
                json = new JSONObject()
                    .put("ok", true)
                    .put("channels", parseXml(input, new JSONObject(channelMap), System.currentTimeMillis()))
                    .toString();
              } else {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] bytes = new byte[8192];
                for (int length; (length = input.read(bytes)) != -1; ) body.write(bytes, 0, length);
                JSONObject data = new JSONObject(body.toString("UTF-8"));
                // A response counts only when epg_listings is a JSON array; the whole parsed
                // object is then passed on under data.
                if (!(data.opt("epg_listings") instanceof JSONArray)) throw new IOException();
                json = new JSONObject().put("ok", true).put("data", data).toString();
              }
            }
          } finally {
            calls.remove(call);
          }
        } catch (Exception ignored) {}
        if (submitted == generation) result.complete(requestId, json);
      });
    } catch (RejectedExecutionException ignored) {
      // Answers at once when the queue is full or the pool is shut down, so a rejected request
      // still gets a reply.
      result.complete(requestId, "{\"ok\":false}");
    }
  }

  /**
   * Parses an XMLTV time of 12 digits, 2 optional seconds digits and an optional +hhmm or -hhmm
   * offset into epoch milliseconds, or returns -1. Missing seconds become "00" and a missing
   * offset means UTC; an offset "+0530" becomes zone GMT+05:30. Offsets with hours over 18 or
   * minutes over 59 are refused, and strict parsing rejects out-of-range fields such as month 13.
   */
  static long xmlTime(String raw) {
    try {
      Matcher matcher = Pattern.compile("^(\\d{12})(\\d{2})?(?:\\s*([+-]\\d{4}))?$").matcher(raw.trim());
      if (!matcher.matches()) return -1;
      String value = matcher.group(1) + (matcher.group(2) == null ? "00" : matcher.group(2));
      String zone = matcher.group(3);
      if (zone != null && (Integer.parseInt(zone.substring(1, 3)) > 18 || Integer.parseInt(zone.substring(3)) > 59)) return -1;
      SimpleDateFormat parser = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
      parser.setLenient(false);
      parser.setTimeZone(TimeZone.getTimeZone(zone == null ? "UTC" : "GMT" + zone.substring(0, 3) + ":" + zone.substring(3)));
      return parser.parse(value).getTime();
    } catch (Exception ignored) {
      return -1;
    }
  }

  /**
   * Builds an object keyed by stream id, each holding programme rows for the XMLTV channel mapped
   * to it. The map may have at most 64 entries; keys must have the xl-hex-digits shape and values
   * 1 to 299 characters, and other entries are skipped. Several streams can share one XMLTV
   * channel, so entries are grouped by channel and each accepted programme is copied to every
   * stream in its group.
   */
  static JSONObject parseXml(InputStream input, JSONObject map, long now) throws Exception {
    if (map.length() > 64) throw new IOException();
    Map<String, List<String>> streamsByChannel = new HashMap<>();
    for (Iterator<String> keys = map.keys(); keys.hasNext();) {
      String stream = keys.next(), xmltv = map.optString(stream);
      if (!stream.matches("xl-[a-fA-F0-9]+-[0-9]+") || xmltv.isEmpty() || xmltv.length() >= 300) continue;
      List<String> streams = streamsByChannel.get(xmltv);
      if (streams == null) streamsByChannel.put(xmltv, streams = new ArrayList<>());
      streams.add(stream);
    }
    JSONObject output = new JSONObject();
    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    // Document declarations are left unprocessed here and also refused outright below when one
    // appears.
    parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-docdecl", false);
    parser.setInput(input, null);
    StringBuilder title = new StringBuilder(), description = new StringBuilder();
    String channel = null, field = null;
    long start = -1, end = -1;
    int accepted = 0;
    // nextToken, unlike next, reports DOCDECL and ENTITY_REF events, which the checks below rely
    // on.
    for (int event = parser.nextToken(); event != XmlPullParser.END_DOCUMENT; event = parser.nextToken()) {
      if (event == XmlPullParser.DOCDECL) throw new IOException("Document declarations refused");
      if (event == XmlPullParser.START_TAG) {
        String name = parser.getName();
        // A programme start resets the per-programme state; a missing start or stop attribute
        // becomes "null", parses as -1 and later fails the acceptance test.
        if ("programme".equals(name)) {
          channel = parser.getAttributeValue(null, "channel");
          start = xmlTime(String.valueOf(parser.getAttributeValue(null, "start")));
          end = xmlTime(String.valueOf(parser.getAttributeValue(null, "stop")));
          title.setLength(0);
          description.setLength(0);
        }
        // Text is collected only for title and desc elements of programmes whose channel is
        // mapped, so other channels use no buffer space.
        if (channel != null && streamsByChannel.containsKey(channel) && ("title".equals(name) || "desc".equals(name))) field = name;
      }
      if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT || event == XmlPullParser.ENTITY_REF) {
        String text = parser.getText();
        if (event == XmlPullParser.ENTITY_REF && text == null) throw new IOException("Unresolved entity refused");
        if (field != null && text != null) {
          StringBuilder target = "title".equals(field) ? title : description;
          // Title and description each keep at most 500 characters, and text past that is cut off.
          if (target.length() < 500) target.append(text, 0, Math.min(text.length(), 500 - target.length()));
        }
      }
      if (event == XmlPullParser.END_TAG) {
        String name = parser.getName();
        if (name.equals(field)) field = null;
        // Only a programme end tag completes a row; a title or desc end tag just stops collecting.
        if (!"programme".equals(name)) continue;
        String displayTitle = title.toString().trim();
        // A programme is kept when its channel is mapped and it lasts more than zero and at most
        // 24 hours. It must also end later than six hours before now and start earlier than 48
        // hours after now. Its trimmed title must not be empty, and fewer than 12800 programmes
        // may have been accepted so far. A show from two hours to one hour before now passes.
        if (streamsByChannel.containsKey(channel) && start > 0 && end > start && end - start <= 86400000 && end > now - 21600000 && start < now + 172800000
            && !displayTitle.isEmpty() && accepted < 12800) {
          for (String stream : streamsByChannel.get(channel)) {
            JSONArray rows = output.optJSONArray(stream);
            if (rows == null) output.put(stream, rows = new JSONArray());
            // Each stream holds at most 200 rows; times are stored in seconds, so 3600000 ms
            // becomes 3600.
            if (rows.length() < 200) rows.put(new JSONObject()
                .put("start_timestamp", start / 1000)
                .put("stop_timestamp", end / 1000)
                .put("title", displayTitle)
                .put("description", description.toString().trim()));
          }
          accepted++;
        }
        // Cleared so text after this programme is not attributed to it.
        channel = null;
        field = null;
      }
    }
    return output;
  }

  /**
   * Drops pending results: the new generation stops running tasks from calling back, in-flight
   * calls are aborted, and queued tasks are removed without running, so their callbacks are never
   * made.
   */
  void cancel() {
    generation++;
    for (Call call : calls) call.cancel();
    executor.getQueue().clear();
  }

  void destroy() {
    cancel();
    // After cancel, shutdownNow interrupts the workers and the pool takes no more tasks, so later
    // requests are answered with failure through the rejection path.
    executor.shutdownNow();
  }
}
