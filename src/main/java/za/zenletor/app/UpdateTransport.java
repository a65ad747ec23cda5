/*
 * Network side of updates: fetches the feed, and downloads a release from the one URL its source
 * accepts, never more than the release's size, into the target file. cancel aborts the running
 * call and every later one.
 */
package za.zenletor.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.ByteString;

/**
 * Builds on whichever OkHttpClient it is given; all requests go through execute, which records
 * each call for cancel and rejects any response that is not a success.
 */
final class UpdateTransport {
  /**
   * 1024 × 1024 = 1,048,576 bytes; copy fails on the first read whose running total passes this,
   * so a larger feed is never fully buffered.
   */
  private static final long MANIFEST_LIMIT = 1024 * 1024;

  private final OkHttpClient client;
  /**
   * The newest call, read by cancel from another thread; volatile so that thread sees the value
   * execute stored most recently.
   */
  private volatile Call call;
  /**
   * Never reset, so after one cancel every later manifest or download fails at once.
   */
  private volatile boolean cancelled;

  UpdateTransport() {
    // With redirects off, a 3xx response is not successful and execute throws, so a body only ever
    // comes from the exact URL requested.
    this(new OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build());
  }

  UpdateTransport(OkHttpClient client) {
    this.client = client;
  }

  String manifest(UpdatePolicy policy) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (Response response = execute(policy.feed)) {
      copy(response, out, MANIFEST_LIMIT);
    }
    // The body is decoded only after copy returns; a feed over the limit throws first and leaves
    // nothing to decode.
    return out.toString("UTF-8");
  }

  File download(UpdatePolicy.Release release, File target) throws IOException {
    try (Response response = execute(release.source.url)) {
      // The URL of the request that produced the response is checked against the release's source
      // before any file is opened.
      if (!release.source.accepts(response.request().url())) throw UpdatePolicy.bad();
      File parent = target.getParentFile();
      if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("No update folder");
      try (OutputStream out = new FileOutputStream(target)) {
        // The signed release size is the upper bound: a body one byte longer fails mid-copy, with
        // the bytes so far already written to target.
        copy(response, out, release.size);
      }
    }
    return target;
  }

  void cancel() {
    // The flag is set before call is read, so an execute that stores its call after this read
    // still sees the flag at its second check.
    cancelled = true;
    Call running = call;
    if (running != null) running.cancel();
  }

  static String hex(byte[] bytes) {
    return ByteString.of(bytes).hex();
  }

  private Response execute(HttpUrl url) throws IOException {
    if (cancelled) throw new IOException("Update cancelled");
    Call current = client.newCall(new Request.Builder().url(url).header("Cache-Control", "no-store").build());
    call = current;
    // Covers a cancel that ran between the first check and storing call, which would otherwise
    // miss this call.
    if (cancelled) current.cancel();
    Response response = current.execute();
    if (!response.isSuccessful() || response.body() == null) {
      // The caller's try-with-resources never receives a failed response, so it is closed here.
      response.close();
      throw new IOException("HTTP " + response.code());
    }
    return response;
  }

  /** Copies the body, failing once it passes limit bytes. */
  private static void copy(Response response, OutputStream out, long limit) throws IOException {
    byte[] buffer = new byte[16 * 1024];
    long total = 0;
    try (InputStream input = response.body().byteStream()) {
      for (int read; (read = input.read(buffer)) != -1; ) {
        // Counted before writing, so bytes past the limit are never written; with limit 20,000 and
        // two full 16,384-byte reads, the total of 32,768 throws before the second chunk is
        // written.
        total += read;
        if (total > limit) throw new IOException("Response too large");
        out.write(buffer, 0, read);
      }
    }
  }
}
