package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import androidx.mediarouter.app.MediaRouteButton;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import za.zenletor.stubs.CastStandIn;

/** The Cast job: with the framework as it is here, then with the stand-in receiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class CastTest {
  static final String LIVE = "https://m3.iptv.cab/live/u/p/7.ts";
  MockWebServer server;
  MainActivity activity;

  @After public void stop() throws Exception {
    if (server != null) server.shutdown();
    CastStandIn.RECEIVER.reset();
  }

  MainActivity start() {
    // A new process has no router yet; Robolectric resets the platform router between tests.
    org.robolectric.util.ReflectionHelpers.setStaticField(androidx.mediarouter.media.MediaRouter.class, "sGlobal", null);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.ready(activity);
    return activity;
  }

  View header() {
    ViewGroup overlay = (ViewGroup) ((ViewGroup) Page.web(activity).getParent()).getChildAt(2);
    return (View) PlayerTest.find(overlay, "Exit").getParent();
  }

  void play(String url, String options) {
    Page.call(activity, "NativePlayer", "play", url, "Evening News", options);
  }

  static String dialog() {
    AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
    return latest == null || !latest.isShowing() ? "" : shadowOf(latest).getTitle().toString();
  }

  @Test public void withoutPlayServicesCastIsUnavailable() {
    start();
    Page.call(activity, "NativeCast", "open", "wrong");
    assertEquals("", dialog());
    Page.call(activity, "NativeCast", "open", Page.token(activity));
    assertEquals("Google Cast unavailable", dialog());
    play(LIVE, "{\"cab\":true,\"live\":true}");
    View button = PlayerTest.find(header(), "Cast unavailable");
    assertFalse(button.isEnabled());
  }

  @Test public void castableRules() {
    assertEquals("https://m3.iptv.cab/live/u/p/7.m3u8", CastCoordinator.supportedUrl(LIVE, true, true));
    assertNull(CastCoordinator.supportedUrl(LIVE, true, false));
    assertEquals("https://cdn.example/a/b.mp4", CastCoordinator.supportedUrl("https://cdn.example/a/b.mp4", false, false));
    for (String refused : new String[] {"http://cdn.example/a.m3u8", "https://appserver.example/a.m3u8", "https://x.appserver.example/a.mp4",
        "https://localhost/a.m3u8", "https://tv.local/a.m3u8", "https://10.0.0.2/a.m3u8", "https://[::1]/a.m3u8",
        "https://cdn.example/API/a.m3u8", "https://m3.iptv.cab/__wn_media__?u=x", "https://u:p@cdn.example/a.mp4",
        "https://cdn.example/a.mkv", "not a url"})
      assertNull(refused, CastCoordinator.supportedUrl(refused, true, true));
    MediaInfo info = CastCoordinator.media("https://cdn.example/a.mp4", "Film\u0007 " + "x".repeat(200), false);
    assertEquals("video/mp4", info.getContentType());
    assertEquals(MediaInfo.STREAM_TYPE_BUFFERED, info.getStreamType());
    assertEquals(160, info.getMetadata().getString(MediaMetadata.KEY_TITLE).length());
    assertTrue(info.getMetadata().getString(MediaMetadata.KEY_TITLE).startsWith("Film x"));
    assertEquals("ZenleTor", CastCoordinator.media("https://cdn.example/a.m3u8", "https://cdn.example/a", true)
        .getMetadata().getString(MediaMetadata.KEY_TITLE));
  }

  @Config(shadows = {Page.class, CastStandIn.Context_.class, CastStandIn.Sessions.class, CastStandIn.BaseSession.class, CastStandIn.Session.class, CastStandIn.Client.class})
  @Test public void pickedReceiverPlaysTheCurrentProgramme() throws Exception {
    server = Servers.https();
    server.enqueue(new MockResponse().setBody(PlayerTest.wav(60)));
    start();
    play(LIVE, "{\"cab\":true,\"live\":true}");
    MediaRouteButton route = (MediaRouteButton) ((ViewGroup) header()).getChildAt(4);
    assertEquals("Choose Google Cast receiver", route.getContentDescription());
    route.performClick();
    CastStandIn.RECEIVER.pick();
    assertEquals("Play on selected Cast receiver?", dialog());
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("Playing on selected Cast receiver", PlayerTest.find(header().getRootView(), "Playing on").getText().toString());
    assertNull(Page.field(Page.field(activity, "nativePlayer"), "player"));
    MediaInfo sent = CastStandIn.RECEIVER.loaded.get(0);
    assertEquals("https://m3.iptv.cab/live/u/p/7.m3u8", sent.getContentId());
    assertEquals("application/x-mpegURL", sent.getContentType());
    assertEquals(MediaInfo.STREAM_TYPE_LIVE, sent.getStreamType());
    assertEquals("Evening News", sent.getMetadata().getString(MediaMetadata.KEY_TITLE));
    assertEquals("Sent to selected Cast receiver", ShadowToast.getTextOfLatestToast());
    Page.call(activity, "NativePlayer", "resetGuideScope", Page.token(activity));
    assertTrue(CastStandIn.RECEIVER.ended);
  }

  @Config(shadows = {Page.class, CastStandIn.Context_.class, CastStandIn.Sessions.class, CastStandIn.BaseSession.class, CastStandIn.Session.class, CastStandIn.Client.class})
  @Test public void sourcesThatCannotBeCastAreExplainedAndOthersSessionsKept() {
    start();
    play("http://m3.iptv.cab:1/movie/1.mp4", "{}");
    CastStandIn.RECEIVER.pick();
    assertEquals("", dialog());
    ViewGroup header = (ViewGroup) header();
    MediaRouteButton route = (MediaRouteButton) header.getChildAt(4);
    route.performClick();
    assertEquals("Google Cast", dialog());
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    assertEquals("This source cannot be cast directly", dialog());
    assertTrue(CastStandIn.RECEIVER.loaded.isEmpty());
    Page.call(activity, "NativePlayer", "resetGuideScope", Page.token(activity));
    assertFalse(CastStandIn.RECEIVER.ended);
  }
}
