/*
 * Drives MainActivity under Robolectric with the Page shadow playing the WebView engine: start
 * builds the activity, then each test plays the page's side through Page.load, Page.ready and
 * Page.answer and checks how the activity reacts. Checks read the WebView's shadow (last loaded
 * URL, registered bridges, back calls, lifecycle calls), the root layout's children, toasts and
 * the scripts Page recorded. Answers are given in order, because answer resolves the newest
 * pending script with a given prefix, so a test must answer each check before the activity posts
 * the next one it waits on.
 */
package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Start, readiness, Back, page keys, full-screen video and lifecycle, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class MainActivityTest {
  /**
   * Prefix of the script the activity evaluates for each Back press; the page's reply, such as
   * "closed", "minimize" or "back", decides what Back does next.
   */
  static final String BACK = "(function(){try{if(window.__wnApkHandleBack)";
  ActivityController<MainActivity> controller;
  MainActivity activity;
  WebView web;
  Page page;

  @Before public void start() {
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    web = Page.web(activity);
    page = Page.of(activity);
  }

  /**
   * Child 0 of the root is the WebView and child 1 the error view; PlayerTest finds the player
   * overlay at child 2.
   */
  View errorView() { return ((ViewGroup) web.getParent()).getChildAt(1); }

  /**
   * Child 2 of the error view holds its message and child 3 is the button the tests click as Try
   * again.
   */
  String errorText() { return ((TextView) ((ViewGroup) errorView()).getChildAt(2)).getText().toString(); }

  @Test public void startLoadsTheViewerWithEveryBridgeAndRestoresSavedState() {
    assertEquals(Page.VIEWER, shadowOf(web).getLastLoadedUrl());
    for (String bridge : new String[] {"CabBridge", "NativePlayer", "NativeGuide", "NativeSpeed", "AdvisorSpeech", "NativeCast", "NativeUpdates"})
      assertNotNull(bridge, shadowOf(web).getJavascriptInterface(bridge));
    Page.ready(activity);
    // The bootstrap must carry every asset's text with the placeholders replaced, including the
    // speech token inserted as a JSON-quoted string, and no placeholder tail left over.
    String bootstrap = Page.bootstrap(activity);
    assertTrue(Page.holdsAssets(bootstrap));
    assertTrue(bootstrap.contains("var token = " + org.json.JSONObject.quote(Page.token(activity))));
    assertFalse(bootstrap.contains("_TOKEN__"));
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(View.GONE, errorView().getVisibility());

    Bundle state = new Bundle();
    controller.saveInstanceState(state);
    // The restored activity never calls loadUrl (loads stays 0), yet its WebView reports the
    // viewer URL and, once the main looper idles, it still evaluates the bootstrap.
    MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    assertEquals(0, Page.of(restored).loads);
    assertEquals(Page.VIEWER, Page.web(restored).getUrl());
    ShadowLooper.idleMainLooper();
    assertTrue(Page.of(restored).scripts.stream().anyMatch(s -> s.startsWith("(function (patches)")));
  }

  @Test public void readinessShowsThePageOrTheLayoutError() {
    Page.load(activity);
    assertEquals(View.INVISIBLE, web.getVisibility());
    // Eighty rounds of 100 ms give 8 s of "false" answers; answer throws if no check is pending,
    // so the loop passes only if the activity posts a fresh readiness check within each round.
    for (int i = 0; i < 80; i++) {
      page.answer("(function (patches)", "false");
      ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
    assertEquals(View.VISIBLE, errorView().getVisibility());
    assertTrue(errorText().contains("layout is not ready"));
    int loads = page.loads;
    ((ViewGroup) errorView()).getChildAt(3).performClick();
    // Try again on a layout error does not reload the page, and a later "true" answer still brings
    // the page back.
    assertEquals(loads, page.loads);
    page.answer("(function (patches)", "true");
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(View.GONE, errorView().getVisibility());
  }

  @Test public void mainFrameErrorShowsCantReachAndTryAgainReloads() {
    Page.load(activity);
    // Eleven seconds with no answer at all is enough for readiness to give up and show the layout
    // error.
    ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
    assertTrue(errorText().contains("layout is not ready"));
    // A failed subresource request (main frame false) leaves the layout message in place; only a
    // main-frame error switches to "Can't reach", whose Try again calls loadUrl once more.
    shadowOf(web).getWebViewClient().onReceivedError(web, Page.request(Page.VIEWER, "GET", null, false), null);
    assertTrue(errorText().contains("layout is not ready"));
    shadowOf(web).getWebViewClient().onReceivedError(web, Page.request(Page.VIEWER, "GET", null, true), null);
    assertEquals(View.VISIBLE, errorView().getVisibility());
    assertTrue(errorText().startsWith("Can't reach"));
    int loads = page.loads;
    ((ViewGroup) errorView()).getChildAt(3).performClick();
    assertEquals(loads + 1, page.loads);
  }

  @Test public void backFollowsThePageHandler() {
    Page.ready(activity);
    // "closed" shows no toast; the first "minimize" only shows the prompt, and a second one moves
    // the task to the back.
    activity.onBackPressed();
    page.answer(BACK, "\"closed\"");
    assertNull(ShadowToast.getTextOfLatestToast());
    activity.onBackPressed();
    page.answer(BACK, "\"minimize\"");
    assertEquals("Press Back again to minimise", ShadowToast.getTextOfLatestToast());
    assertFalse(shadowOf(activity).isTaskMovedToBack());
    activity.onBackPressed();
    page.answer(BACK, "\"minimize\"");
    assertTrue(shadowOf(activity).isTaskMovedToBack());
  }

  @Test public void historyBackStaysWithinTheViewer() {
    Page.ready(activity);
    // With a previous viewer page in history, "back" makes one goBack call.
    page.pushEntryToHistory("https://viewer.example/series/4");
    activity.onBackPressed();
    page.answer(BACK, "\"back\"");
    assertEquals(1, shadowOf(web).getGoBackInvocations());

    // Now the entry before the current viewer page lies outside the viewer, so the count stays at
    // 1 and Back falls through to the minimise prompt.
    page.pushEntryToHistory("https://elsewhere.example/");
    page.pushEntryToHistory(Page.VIEWER);
    activity.onBackPressed();
    page.answer(BACK, "\"back\"");
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertEquals("Press Back again to minimise", ShadowToast.getTextOfLatestToast());
  }

  @Test public void remoteKeysReachThePageAndInfoHoldTogglesDiagnostics() {
    Page.ready(activity);
    assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)));
    assertTrue(page.ran("window.__wnApkRemoteKey(\"PlayPause\",false)"));
    // Three downs of one held Info key with repeat 0, 1 and 2 at 0, 1,000 and 3,000 ms after the
    // down time: the toggle runs at the 3,000 ms event but not at the 1,000 ms one.
    long down = SystemClock.uptimeMillis();
    activity.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO, 0));
    activity.dispatchKeyEvent(new KeyEvent(down, down + 1000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO, 1));
    assertFalse(page.ran("__wnFocusDiag.toggle("));
    activity.dispatchKeyEvent(new KeyEvent(down, down + 3000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INFO, 2));
    assertTrue(page.ran("window.__wnFocusDiag.toggle(true)"));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
    // Key code 20 is the value of KEYCODE_DPAD_DOWN, so the D-pad press is reported to the page's
    // diagnostics.
    assertTrue(page.ran("window.__wnFocusDiag.nativeKey(20,"));
  }

  @Test public void fullScreenVideoShowsAndBackHidesIt() {
    Page.ready(activity);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    View video = new View(activity);
    boolean[] hidden = {false};
    // Showing a custom view puts it in the WebView's parent and hides the WebView; Back then
    // removes it, runs the hide callback and shows the WebView without asking the page.
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    assertEquals(web.getParent(), video.getParent());
    assertEquals(View.GONE, web.getVisibility());
    activity.onBackPressed();
    assertNull(video.getParent());
    assertTrue(hidden[0]);
    assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test public void lifecycleStopsAndRestartsTheParts() {
    Page.ready(activity);
    controller.pause();
    assertTrue(shadowOf(web).wasOnPauseCalled());
    // Only scripts recorded after resume are searched, so the match proves resume evaluates the
    // bootstrap again.
    int scripts = page.scripts.size();
    controller.resume();
    assertTrue(shadowOf(web).wasOnResumeCalled());
    assertTrue(page.scripts.subList(scripts, page.scripts.size()).stream().anyMatch(s -> s.startsWith("(function (patches)")));
    controller.pause().stop().destroy();
    assertTrue(shadowOf(web).wasDestroyCalled());
    // Destroy removes the bridges, so the page can no longer reach the player or updates.
    assertNull(shadowOf(web).getJavascriptInterface("NativePlayer"));
    assertNull(shadowOf(web).getJavascriptInterface("NativeUpdates"));
  }
}
