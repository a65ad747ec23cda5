/*
 * Robolectric shadow of WebView that records each loadUrl and evaluateJavascript the app makes and
 * lets tests reply as the page would. Tests call load or ready to run the WebViewClient through a
 * page load, then answer pending scripts by prefix; scripts and callbacks stay index-aligned, so a
 * script's position finds its callback. Static helpers reach the activity's WebView and its
 * shadow, call bridge methods and read private fields by reflection, and await a condition by
 * advancing the main looper.
 */
package za.zenletor.app;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper that plays the WebView engine's part: it records every script the app evaluates,
 * answers their callbacks, runs the page-load callbacks and calls the registered bridges.
 */
@Implements(WebView.class)
public class Page extends ShadowWebView {
  static final String VIEWER = "https://viewer.example/";
  /**
   * Asset files whose text holdsAssets requires inside the bootstrap script.
   */
  static final String[] ASSETS = {"apk-ui.js", "native-player.js", "advisor-speech.js", "playlist-tools.js",
      "playlist-content.js", "apk-startup.js", "provider-guide.js", "apk-navigation.js", "apk-focus.js", "app-updates.js"};
  final List<String> scripts = new ArrayList<>();
  /**
   * Entry i is the callback passed with scripts[i], possibly null; answer replaces a used one with
   * null, so a script stays recorded but cannot be answered twice.
   */
  final List<ValueCallback<String>> callbacks = new ArrayList<>();
  /**
   * Counts loadUrl calls on this one WebView; a restored activity's WebView starts again at 0.
   */
  int loads;

  @Implementation protected void loadUrl(String url) {
    // Calling super first keeps the shadow's last-loaded URL and getUrl working.
    super.loadUrl(url);
    loads++;
  }

  @Implementation protected void evaluateJavascript(String script, ValueCallback<String> callback) {
    super.evaluateJavascript(script, callback);
    scripts.add(script);
    callbacks.add(callback);
  }

  static WebView web(MainActivity activity) {
    // The WebView is the first child of the first child of the content view; this path must follow
    // the activity's layout.
    return (WebView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
  }

  static Page of(MainActivity activity) {
    return Shadow.extract(web(activity));
  }

  /** The page starts, commits and finishes loading the URL the activity loaded. */
  static void load(MainActivity activity) {
    WebView web = web(activity);
    WebViewClient client = shadowOf(web).getWebViewClient();
    String url = web.getUrl();
    // The URL goes into history first so history checks see it, then the client gets started,
    // commit-visible and finished in that order.
    of(activity).pushEntryToHistory(url);
    client.onPageStarted(web, url, null);
    client.onPageCommitVisible(web, url);
    client.onPageFinished(web, url);
  }

  /** Loads the page and answers the readiness check true. */
  static void ready(MainActivity activity) {
    load(activity);
    // Scripts starting with this prefix are the bootstrap the activity waits on; "true" reports
    // the page ready.
    of(activity).answer("(function (patches)", "true");
  }

  /** Answers the newest pending evaluation whose script starts with prefix. */
  void answer(String prefix, String value) {
    // Searches from the newest: with scripts [A1, B, A2] and both A entries pending, answer("A",
    // …) resolves A2 first and A1 on the next call.
    for (int i = scripts.size() - 1; i >= 0; i--) {
      if (scripts.get(i).startsWith(prefix) && callbacks.get(i) != null) {
        ValueCallback<String> callback = callbacks.set(i, null);
        callback.onReceiveValue(value);
        return;
      }
    }
    // Throwing when nothing is pending makes a test fail at once instead of waiting on a reply
    // that never comes.
    throw new AssertionError("no pending script " + prefix);
  }

  boolean ran(String part) {
    // Bootstrap scripts are skipped because they carry the assets' code, whose text could contain
    // the fragment being looked for.
    for (String script : scripts) if (!script.startsWith("(function (patches)") && script.contains(part)) return true;
    return false;
  }

  static WebResourceRequest request(String url, String method, Map<String, String> headers, boolean mainFrame) {
    // Minimal request: never a redirect or gesture, with the headers passed in, which may be null.
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return headers; }
    };
  }

  static String bootstrap(MainActivity activity) {
    for (String script : of(activity).scripts) if (script.startsWith("(function (patches)")) return script;
    throw new AssertionError("no bootstrap");
  }

  static boolean holdsAssets(String bootstrap) {
    for (String asset : ASSETS) {
      try (java.io.InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(asset)) {
        // Each asset is split on its placeholders and every piece must appear in the bootstrap, so
        // the check holds whatever values replaced them; "a __WN_X_TOKEN__ b" must yield "a " and
        // " b" in the bootstrap.
        for (String part : new String(in.readAllBytes(), "UTF-8").split("__WN_[A-Z]+_TOKEN__"))
          if (!bootstrap.contains(part)) return false;
      } catch (java.io.IOException error) {
        // An asset that cannot be read counts as not held.
        return false;
      }
    }
    return true;
  }

  static String token(MainActivity activity) {
    return (String) field(activity, "speechToken");
  }

  static Object field(Object owner, String name) {
    try {
      Field field = owner.getClass().getDeclaredField(name);
      field.setAccessible(true);
      return field.get(owner);
    } catch (ReflectiveOperationException error) {
      throw new AssertionError(error);
    }
  }

  /** Calls a bridge method as the page would, by name. */
  static Object call(MainActivity activity, String bridge, String method, Object... args) {
    Object target = shadowOf(web(activity)).getJavascriptInterface(bridge);
    // Takes the first public method with this name and argument count, without checking argument
    // types; any reflective failure, including an exception thrown by the bridge, becomes an
    // AssertionError.
    for (Method candidate : target.getClass().getMethods()) {
      if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
        try {
          candidate.setAccessible(true);
          return candidate.invoke(target, args);
        } catch (ReflectiveOperationException error) {
          throw new AssertionError(error);
        }
      }
    }
    throw new AssertionError("no bridge method " + bridge + "." + method);
  }

  /** Lets time pass, on the device's clock too, until condition holds, for at most ten seconds. */
  static void await(BooleanSupplier condition) {
    // The deadline is wall-clock time; each round moves the device clock 10 ms and also sleeps 10
    // ms so background threads such as the server and the player can progress.
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
      try { Thread.sleep(10); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
  }
}
