/*
 * Drives the app's voice-input bridge and the WebView microphone permission path under
 * Robolectric, with Page shadowing the page. Each test calls the AdvisorSpeech bridge's start
 * method with the page token and hands the runtime permission reply back by hand. It then checks
 * what the page was told by looking for the exact window.__wnSpeechEvent script the app ran. A
 * recognition service must be registered before tapping; without one, a granted tap ends in the
 * unavailable error. The last test feeds PermissionRequest objects to the WebView's chrome client
 * to check the origin, resource and time rules.
 */
package za.zenletor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSystemClock;

/** Voice input from the page's microphone action, and the page's own microphone request. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class SpeechTest {
  MainActivity activity;
  Page page;

  /**
   * Every test gets a freshly set-up activity whose page has been made ready before any bridge
   * call.
   */
  @Before public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.ready(activity);
    page = Page.of(activity);
  }

  void tap() {
    // Taps the page's microphone button by calling start with the page's token. Two taps after a
    // result end in idle with the recognizer destroyed, as the first test shows.
    Page.call(activity, "AdvisorSpeech", "start", Page.token(activity));
  }

  boolean said(String state, String message) {
    // Builds the exact script text expected, quoting both arguments as JSON strings. For example,
    // said("result", "news tonight") looks for window.__wnSpeechEvent("result","news tonight").
    return page.ran("window.__wnSpeechEvent(" + JSONObject.quote(state) + "," + JSONObject.quote(message) + ")");
  }

  void answer(boolean granted) {
    // The grant goes into the shadow application first, so a permission check made while handling
    // the result sees it. A denial leaves it ungranted.
    if (granted) shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Hands the activity the system's reply to its request under AdvisorSpeech.REQUEST_AUDIO, for
    // that one permission.
    activity.onRequestPermissionsResult(AdvisorSpeech.REQUEST_AUDIO, new String[] {Manifest.permission.RECORD_AUDIO},
        new int[] {granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
  }

  /**
   * Makes the package manager resolve the RecognitionService intent to one service, so a query for
   * recognition services finds it. The package and class names are arbitrary.
   */
  void recognitionService() {
    ResolveInfo info = new ResolveInfo();
    info.serviceInfo = new ServiceInfo();
    info.serviceInfo.packageName = "com.example.speech";
    info.serviceInfo.name = "com.example.speech.Service";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), info);
  }

  @Test public void tapAsksForTheMicrophoneThenListensAndDeliversThePhrase() {
    recognitionService();
    tap();
    assertTrue(said("permission", "Allow microphone permission to use Advisor voice."));
    assertEquals(AdvisorSpeech.REQUEST_AUDIO, shadowOf(activity).getLastRequestedPermission().requestCode);
    answer(true);
    assertTrue(said("listening", "Listening… speak now. Tap microphone to stop."));
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("news tonight")));
    // Delivers a one-phrase result to the listener of the most recently created recognizer, as the
    // service would after hearing speech.
    shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    assertTrue(said("result", "news tonight"));

    tap();
    tap();
    assertTrue(said("idle", "Tap microphone to speak, or type your question."));
    assertTrue(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
  }

  /**
   * The first tap asks for permission and the reply is a denial. Then, with permission granted but
   * no recognition service registered, a second tap reports that speech is unavailable.
   */
  @Test public void deniedOrUnavailableSaysSo() {
    tap();
    answer(false);
    assertTrue(said("error", "Microphone permission denied. Enable it in Android App permissions, or type instead."));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    tap();
    assertTrue(said("error", "Speech recognition is unavailable. Enable an Android speech service, or type instead."));
  }

  /**
   * Records the app's decision in granted. It stays null until grant or deny is called. A grant
   * counts as true only if the granted array equals the requested one exactly, so a partial grant
   * reads as false.
   */
  static class Request extends PermissionRequest {
    final String origin;
    final String[] resources;
    Boolean granted;

    Request(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = Arrays.equals(resources, this.resources); }
    @Override public void deny() { granted = false; }
  }

  /**
   * Calls the chrome client directly and reads the decision straight away. A null result would
   * throw when unboxed by assertFalse or assertTrue.
   */
  Boolean ask(Request request) {
    shadowOf(Page.web(activity)).getWebChromeClient().onPermissionRequest(request);
    return request.granted;
  }

  @Test public void pageMicrophoneIsGrantedOnlyForTheViewerSoonAfterATap() {
    recognitionService();
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    // Refused before any tap, even though the origin and resource are right and the app holds
    // RECORD_AUDIO.
    assertFalse(ask(new Request("https://viewer.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)));
    tap();
    assertFalse(ask(new Request("https://elsewhere.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)));
    // Asking for video alongside audio is refused, even from the right origin just after a tap.
    assertFalse(ask(new Request("https://viewer.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)));
    assertTrue(ask(new Request("https://viewer.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)));
    // Sixteen seconds after the tap, the same request that was just granted is refused.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
    assertFalse(ask(new Request("https://viewer.example", PermissionRequest.RESOURCE_AUDIO_CAPTURE)));
    // The three static checks pass the allowed origin with one flag false, then with another flag
    // false, then with all flags true but a different page origin. Each is refused.
    assertFalse(AdvisorSpeech.canGrantWebAudio(Page.VIEWER, "https://viewer.example", new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, true, true, false));
    assertFalse(AdvisorSpeech.canGrantWebAudio(Page.VIEWER, "https://viewer.example", new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, false, true, true));
    assertFalse(AdvisorSpeech.canGrantWebAudio("https://elsewhere.example/", "https://viewer.example", new String[] {PermissionRequest.RESOURCE_AUDIO_CAPTURE}, true, true, true));
  }
}
