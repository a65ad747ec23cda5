/*
 * Exercises the native player overlay from the page's side: each test opens playback through the
 * NativePlayer bridge against a local MockWebServer, then finds overlay views by their text and
 * checks the scripts Page recorded. start builds the activity and readies the page before each
 * test, so the bridges and the speech token exist; missing makes every request fail with 404 to
 * reach failure paths, and wav supplies a playable body. Keys go through the activity's
 * dispatchKeyEvent as down and up pairs, and asynchronous playback is waited on with Page.await.
 */
package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The native player overlay, its programme panel and its remote keys, from the page's bridges. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class PlayerTest {
  MockWebServer server;
  MainActivity activity;
  NativeLivePlayer player;
  Page page;

  @Before public void start() throws Exception {
    server = Servers.http();
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.ready(activity);
    page = Page.of(activity);
    // The player is read from the activity's private field so tests can check isOpen and its
    // internal Media3 player.
    player = (NativeLivePlayer) Page.field(activity, "nativePlayer");
  }

  @After public void stop() throws Exception {
    server.shutdown();
  }

  /** A WAV file of A-law silence at 8 kHz: it plays on the player's own clock, with no decoder here. */
  static Buffer wav(int seconds) {
    // One byte per sample at 8,000 samples a second in one channel, so wav(60) carries 480,000
    // data bytes.
    int data = seconds * 8000;
    ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
    // RIFF size is 36 + data, the file length less its first 8 bytes; then a 16-byte fmt chunk:
    // format 6, 1 channel, 8,000 Hz, 8,000 bytes a second, block align 1, 8 bits a sample.
    header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 6)
        .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
        .put("data".getBytes()).putInt(data);
    return new Buffer().write(header.array()).write(new byte[data]);
  }

  void missing() {
    // Every request, whatever its path, gets 404.
    server.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
      @Override public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest request) {
        return new MockResponse().setResponseCode(404);
      }
    });
  }

  boolean play(String path, String options) {
    // Returns the bridge's answer: false when it refuses the URL.
    return (Boolean) Page.call(activity, "NativePlayer", "play", Servers.url(server, "m3.iptv.cab", path), "Title", options);
  }

  View overlay() {
    ViewGroup root = (ViewGroup) Page.web(activity).getParent();
    // The overlay is the root's third child; with only the WebView and error view left the player
    // is closed and this returns null.
    return root.getChildCount() > 2 ? root.getChildAt(2) : null;
  }

  static TextView find(View view, String text) {
    // Depth-first prefix match, first hit wins, so "Exit" also finds a button reading "Exit live".
    if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        TextView found = find(((ViewGroup) view).getChildAt(i), text);
        if (found != null) return found;
      }
    return null;
  }

  static TextView shown(View view, String text) {
    TextView found = find(view, text);
    // isShown also needs every ancestor visible, so a text inside a hidden panel counts as absent.
    return found != null && found.isShown() ? found : null;
  }

  void key(int code, int repeat) {
    long now = android.os.SystemClock.uptimeMillis();
    // Both events share one time; the repeat count on the down event is how a test simulates
    // holding a key.
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, repeat));
    activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
  }

  @Test public void playOpensTheOverlayAndReachesPlaying() throws Exception {
    server.enqueue(new MockResponse().setBody(wav(1)));
    // An ftp URL and a URL with user info are both refused before anything opens.
    assertFalse((Boolean) Page.call(activity, "NativePlayer", "play", "ftp://m3.iptv.cab/a.wav", "T", "{}"));
    assertFalse((Boolean) Page.call(activity, "NativePlayer", "play", "https://u@m3.iptv.cab/a.wav", "T", "{}"));
    assertTrue(play("/movie/1.wav", "{\"live\":false}"));
    assertTrue(player.isOpen());
    assertTrue(find(overlay(), "Exit").getText().toString().equals("Exit"));
    assertTrue(find(overlay(), "Title") != null && find(overlay(), "Cast unavailable") != null);
    // Buffering shows at once, then the test waits for it to clear with no error shown.
    assertTrue(shown(overlay(), "Buffering programme") != null);
    Page.await(() -> shown(overlay(), "Buffering") == null);
    assertNull(shown(overlay(), "Unable"));
    assertEquals("/movie/1.wav", server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS).getPath());
    // Waits until playback ends or the player is released; after the one-second clip ends the
    // overlay stays open with its player and no error.
    Page.await(() -> Page.field(player, "player") == null
        || ((androidx.media3.common.Player) Page.field(player, "player")).getPlaybackState() == androidx.media3.common.Player.STATE_ENDED);
    assertNull(shown(overlay(), "Unable"));
    assertTrue(player.isOpen() && Page.field(player, "player") != null);
    Page.call(activity, "NativePlayer", "close");
    assertFalse(player.isOpen());
    assertNull(overlay());
  }

  @Test public void cabLiveFailsOverToHlsThenShowsItsFailure() throws Exception {
    missing();
    // With every request failing, the cab live .ts URL is tried again as .m3u8; the request paths
    // are exactly those two before the failure message shows.
    assertTrue(play("/live/u/p/7.ts", "{\"cab\":true,\"live\":true,\"next\":true,\"id\":\"7\"}"));
    assertEquals("Exit live", find(overlay(), "Exit").getText().toString());
    Page.await(() -> shown(overlay(), "Unable to play this channel. Choose another channel or Exit live.") != null);
    java.util.Set<String> paths = new java.util.HashSet<>();
    for (int i = server.getRequestCount(); i > 0; i--) paths.add(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS).getPath());
    assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("/live/u/p/7.ts", "/live/u/p/7.m3u8")), paths);
    assertTrue(shown(overlay(), "Next channel") != null && shown(overlay(), "Exit live") != null);
    // Back closes the player and runs the page's return and focus hooks.
    activity.onBackPressed();
    assertFalse(player.isOpen());
    assertTrue(page.ran("window.__wnApkReturnFromPlayback()") && page.ran("window.__wnFocusAfterNative()"));
  }

  @Test public void headerButtonsRunThePageHooks() throws Exception {
    missing();
    // "previous" enables Previous episode, which steps channel -1; without "next", Next episode is
    // disabled; returnLive makes Return to live play that URL through the page with the title
    // Live.
    play("/movie/2.wav", "{\"episodes\":true,\"previous\":true,\"returnLive\":\"https://m3.iptv.cab/live/u/p/9.ts\"}");
    find(overlay(), "‹ Previous episode").performClick();
    assertTrue(page.ran("window.__wnNativeChannel(-1)"));
    assertFalse(find(overlay(), "Next episode").isEnabled());
    find(overlay(), "Return to live").performClick();
    assertTrue(page.ran("window.play(" + JSONObject.quote("https://m3.iptv.cab/live/u/p/9.ts") + ",'Live','')"));
    // The logo, the header's third child, closes to the home hook without the return-from-playback
    // hook, which plain Exit does run.
    View logo = ((ViewGroup) find(overlay(), "Exit").getParent()).getChildAt(2);
    logo.performClick();
    assertFalse(player.isOpen());
    assertTrue(page.ran("window.__wnApkHome()"));
    assertFalse(page.ran("window.__wnApkReturnFromPlayback()"));
    missing();
    play("/movie/2.wav", "{}");
    find(overlay(), "Exit").performClick();
    assertTrue(page.ran("window.__wnApkReturnFromPlayback()"));
  }

  void guide(String token, JSONObject message) {
    Page.call(activity, "NativePlayer", "guide", token, message.toString());
  }

  @Test public void guidePanelShowsTheOpenChannelsProgrammes() throws Exception {
    missing();
    play("/live/u/p/7.ts", "{\"cab\":true,\"live\":true,\"id\":\"7\"}");
    String token = Page.token(activity);
    // Epoch seconds, 3,600 apart, so each programme spans one hour.
    JSONObject now = new JSONObject().put("s", 1_700_000_000L).put("e", 1_700_003_600L).put("title", "News");
    JSONObject next = new JSONObject().put("s", 1_700_003_600L).put("e", 1_700_007_200L).put("title", "Film");
    // A message for another channel id, or with a wrong token, changes nothing.
    guide(token, new JSONObject().put("id", "8").put("now", now));
    guide("wrong", new JSONObject().put("id", "7").put("now", now));
    assertNull(find(overlay(), "ON NOW"));
    // With now, next and catchup the panel shows both lines and the catchup button; next alone
    // shows UP NEXT.
    guide(token, new JSONObject().put("id", "7").put("now", now).put("next", next).put("catchup", true));
    assertEquals("ON NOW  ·  00:13–01:13  SAST\nNews", find(overlay(), "ON NOW").getText().toString());
    assertEquals("NEXT  01:13  ·  Film", find(overlay(), "NEXT ").getText().toString());
    guide(token, new JSONObject().put("id", "7").put("next", next));
    assertTrue(find(overlay(), "UP NEXT") != null);

    // Guide hides the overlay and asks the page to open the programme view; a "false" reply brings
    // the overlay back.
    find(overlay(), "Guide").performClick();
    assertEquals(View.GONE, overlay().getVisibility());
    page.answer("window.__wnProgrammeOpen&&window.__wnProgrammeOpen(\"7\")", "false");
    assertEquals(View.VISIBLE, overlay().getVisibility());
    find(overlay(), "↶").performClick();
    // A "true" catchup reply leaves the guide open until Back, which closes catchup through the
    // page and shows the overlay again.
    page.answer("window.__wnCatchupOpen&&window.__wnCatchupOpen(\"7\")", "true");
    assertTrue(player.guideOpen());
    activity.onBackPressed();
    assertTrue(page.ran("window.__wnCatchupClose()"));
    assertEquals(View.VISIBLE, overlay().getVisibility());
    find(overlay(), "Guide").performClick();
    page.answer("window.__wnProgrammeOpen", "true");
    // restoreGuide with the token closes the guide state.
    Page.call(activity, "NativePlayer", "restoreGuide", token);
    assertFalse(player.guideOpen());
    // clear hides the upcoming line and the catchup button.
    guide(token, new JSONObject().put("clear", true));
    assertFalse(find(overlay(), "UP NEXT").isShown());
    assertEquals(View.GONE, find(overlay(), "↶").getVisibility());
  }

  @Test public void liveKeysStepChannelsOnePerPress() throws Exception {
    missing();
    play("/live/u/p/7.ts", "{\"cab\":false,\"live\":true,\"previous\":true,\"id\":\"7\"}");
    key(KeyEvent.KEYCODE_CHANNEL_DOWN, 0);
    // The held repeat of channel down adds no second step, so one script is run per press.
    key(KeyEvent.KEYCODE_CHANNEL_DOWN, 1);
    assertEquals(1, page.scripts.stream().filter(s -> s.startsWith("window.__wnNativeChannel&&window.__wnNativeChannel(-1)")).count());
    // With no "next" option, channel up only shows Last channel and never calls the page.
    key(KeyEvent.KEYCODE_CHANNEL_UP, 0);
    assertEquals("Last channel", shown(overlay(), "Last channel").getText().toString());
    assertFalse(page.ran("__wnNativeChannel(1)"));
    // This Back leaves the player open, while DPAD_LEFT on live also steps channel -1; the next
    // Back closes it.
    activity.onBackPressed();
    assertTrue(player.isOpen());
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    assertEquals(2, page.scripts.stream().filter(s -> s.startsWith("window.__wnNativeChannel&&window.__wnNativeChannel(-1)")).count());
    activity.onBackPressed();
    assertFalse(player.isOpen());
  }

  @Test public void onDemandKeysSeekScrubAndJump() throws Exception {
    server.enqueue(new MockResponse().setBody(wav(60)));
    play("/movie/3.wav", "{}");
    Page.await(() -> shown(overlay(), "Buffering") == null);
    assertNull(shown(overlay(), "Unable"));
    View timeBar = overlay().findViewById(androidx.media3.ui.R.id.exo_progress);
    // Focus on the time bar makes the D-pad scrub instead of seek.
    assertTrue(timeBar.requestFocus());
    for (int press = 0; press < 3; press++) key(KeyEvent.KEYCODE_DPAD_RIGHT, press);
    // Three presses (repeat 0, 1, 2) move the pending position to about 30 s, within 1 s.
    assertEquals(30_000, player.pendingScrubMs(), 1_000);
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 3);
    assertEquals(4, player.scrubPresses());
    // The fourth press is clamped to 59,500 ms, 500 ms short of the 60 s clip, and one left press
    // takes off 10,000.
    assertEquals(59_500, player.pendingScrubMs());
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    assertEquals(49_500, player.pendingScrubMs());
    activity.onBackPressed();
    // Back drops the pending scrub, shown as -1; a right press then Center commits a jump.
    assertEquals(-1, player.pendingScrubMs());
    key(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
    key(KeyEvent.KEYCODE_DPAD_CENTER, 0);
    assertTrue(shown(overlay(), "Jumped to 0:1") != null);
    activity.onBackPressed();
    assertTrue(player.isOpen());
    key(KeyEvent.KEYCODE_DPAD_LEFT, 0);
    // With the jump done, left and fast forward seek by 10 s and say so.
    assertTrue(shown(overlay(), "Rewind 10s") != null);
    key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 0);
    assertTrue(shown(overlay(), "Forward 10s") != null);
    // The scrub step grows with the press count: 60,000 ms at press 8 and 120,000 ms at press 10.
    assertEquals(60_000, NativeLivePlayer.scrubStepMs(8));
    assertEquals(120_000, NativeLivePlayer.scrubStepMs(10));
  }
}
