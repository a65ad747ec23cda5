package za.zenletor.app;

import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Speed tests run one at a time on a single thread. Each start bumps generation, so only the
 * latest run reports a result.
 */
final class PlaylistSpeed {
    interface Result { void complete(String requestId, String json); }
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // No cache, so every sample comes from the network.
    private final OkHttpClient client = new OkHttpClient.Builder()
            .cache(null)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .callTimeout(12, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .build();
    /**
     * Shares the sample client's connection pool but allows longer reads for large catalog bodies.
     * Each request it sends, redirects included, must pass the catalog's target rules.
     */
    private final OkHttpClient catalogClient = client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(60, TimeUnit.SECONDS)
            .addNetworkInterceptor(chain -> {
                if (!validTarget("strax", chain.request().url().toString())) throw new IOException();
                return chain.proceed(chain.request());
            })
            .build();
    private volatile Call current; private volatile int generation;

    /**
     * URLs carrying credentials are refused. "zenletor" allows only /style.css on a trusted
     * origin, and "cab" allows only the provider host. Only literal loopback and link-local host
     * strings are refused, and names are not resolved.
     */
    static boolean validTarget(String kind, String value) {
        HttpUrl url = HttpUrl.parse(value == null ? "" : value);
        if (url == null || !url.username().isEmpty() || !url.password().isEmpty()) return false;
        String path = url.encodedPath();
        if ("zenletor".equals(kind))
            return ViewerOrigin.trusted(value) && path.equals("/style.css");
        if (!"cab".equals(kind) && !"strax".equals(kind)) return false;
        if (!path.endsWith("/player_api.php")) return false;
        String host = url.host();
        // Keep provider targets off loopback and link-local hosts.
        if ("cab".equals(kind) && !host.equals("iptv.cab") && !host.endsWith(".iptv.cab")) return false;
        return !(host.equals("localhost") || host.equals("::1") || host.startsWith("127.") ||
                host.startsWith("169.254."));
    }

    /** Bytes, latency and elapsed time only. Never authenticated URL, body or address. */
    static JSONObject summary(long bytes, long elapsedMs, long latencyMs) throws Exception {
        JSONObject response = new JSONObject().put("ok", true).put("bytes", bytes).put("latencyMs", latencyMs);
        // Samples under 256 KiB or 1000 ms are marked unavailable rather than reported as a noisy
        // rate.
        if (bytes < 256L * 1024L || elapsedMs < 1000L) return response.put("unavailable", true);
        // Decimal megabits per second, to two decimals. For example, 4,000,000 bytes in 2000 ms
        // gives 16.0.
        return response.put("mbps", Math.round(bytes * 8 / (double) elapsedMs / 1000.0 * 100) / 100.0).put("sample", true);
    }

    void start(String requestId, String kind, String url, Result result) {
        // cancel bumps generation before it is captured. This run therefore holds the newest
        // number, and older runs stop reporting.
        cancel(); int run = generation;
        executor.execute(() -> {
            String json;
            try { if (!validTarget(kind, url)) throw new IllegalArgumentException(); json = measure(kind, url, run).toString(); }
            catch (Exception e) { json = "{\"ok\":false,\"message\":\"Speed test unavailable from this server.\"}"; }
            if (run == generation) result.complete(requestId, json);
        });
    }

    private JSONObject measure(String kind, String url, int run) throws Exception {
        HttpUrl requested = HttpUrl.get(url);
        long started = SystemClock.elapsedRealtime(); long bytes = 0, responseLatency = -1;
        byte[] buffer = new byte[16 * 1024];
        // Keep a hard 4.5 second budget, a 96-request cap and a 16 MiB cap so a bad
        // provider cannot cause an unbounded download.
        for (int request = 0; request < 96 && bytes < 16L * 1024L * 1024L; request++) {
            if (run != generation) throw new InterruptedException();
            // A unique URL and cache-free headers keep every sample fresh.
            HttpUrl sample = requested.newBuilder()
                    .addQueryParameter("_wnsample", Long.toString(System.nanoTime()))
                    .build();
            Request sampleRequest = new Request.Builder().url(sample)
                    .header("User-Agent", CabBridge.USER_AGENT)
                    .header("Accept-Encoding", "identity")
                    .cacheControl(new CacheControl.Builder().noCache().noStore().build())
                    .build();
            Call call = client.newCall(sampleRequest);
            current = call;
            long requestStarted = SystemClock.elapsedRealtime();
            try (Response response = call.execute()) {
                if (!response.isSuccessful()) return new JSONObject().put("ok", false).put("message", "Server refused the test (HTTP " + response.code() + ").");
                // After redirects, the response must still come from the requested host. Otherwise
                // the whole test fails.
                if (!response.request().url().host().equalsIgnoreCase(requested.host())) throw new IllegalArgumentException();
                String type = response.header("Content-Type", "").toLowerCase(Locale.ROOT);
                // The body type must match the kind: CSS for "zenletor", JSON otherwise.
                if ("zenletor".equals(kind) ? !type.contains("text/css") : !type.contains("json")) throw new IllegalArgumentException();
                // Latency is the time to headers of the first successful response only.
                if (responseLatency < 0) responseLatency = SystemClock.elapsedRealtime() - requestStarted;
                if (response.body() == null) throw new IllegalArgumentException();
                try (InputStream input = response.body().byteStream()) {
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        if (run != generation) throw new InterruptedException();
                        bytes += read;
                        // The limits are checked per buffer, so the byte total can pass 16 MiB by
                        // up to one 16 KiB read.
                        if (bytes >= 16L * 1024L * 1024L ||
                                SystemClock.elapsedRealtime() - started >= 4500L) break;
                    }
                }
            } finally { current = null; }
            if (SystemClock.elapsedRealtime() - started >= 4500L) break;
        }
        // A run that never got a response reports a latency of 0.
        return summary(bytes, SystemClock.elapsedRealtime() - started, Math.max(0, responseLatency));
    }

    /**
     * Fetches a provider catalog endpoint from the viewer's network and wraps the
     * JSON body, capped at 32 MiB, in a result object.
     */
    String catalog(String url) {
        try {
            // Only player_api.php targets that pass the non-cab rules are fetched.
            if (!validTarget("strax", url)) throw new IllegalArgumentException();
            Request request = new Request.Builder().url(url)
                    .header("User-Agent", CabBridge.USER_AGENT)
                    .cacheControl(new CacheControl.Builder().noStore().noCache().build()).build();
            try (Response response = catalogClient.newCall(request).execute()) {
                if (!response.isSuccessful() || response.body() == null ||
                        !response.header("Content-Type", "").toLowerCase(Locale.ROOT).contains("json"))
                    throw new IllegalArgumentException();
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024]; int read;
                try (InputStream input = response.body().byteStream()) {
                    while ((read = input.read(buffer)) != -1) {
                        // The limit is checked before writing, so output never grows past 32 MiB.
                        // A larger body is reported as a failure.
                        if (output.size() + read > 32 * 1024 * 1024) throw new IllegalArgumentException();
                        output.write(buffer, 0, read);
                    }
                }
                return new JSONObject().put("ok", true)
                        .put("body", output.toString("UTF-8")).toString();
            }
        } catch (Exception ignored) { return "{\"ok\":false}"; }
    }

    /**
     * generation is bumped first, so the loop sees the change when the cancelled call throws.
     */
    void cancel() { generation++; Call running = current; if (running != null) running.cancel(); }
    /**
     * The executor cannot be reused after this, so the instance must not be started again.
     */
    void destroy() { cancel(); executor.shutdownNow(); }
}
