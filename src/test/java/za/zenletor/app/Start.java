package za.zenletor.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start as its host gives it: MainActivity under Robolectric, with the WebView engine's
 * part played (page started, committed, finished; the readiness check answered true). Prints what
 * the app shows. Run with: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class Start {
  @Test public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    WebView web = Page.web(activity);
    Page.ready(activity);
    ShadowWebView shadow = shadowOf(web);
    String bootstrap = Page.bootstrap(activity);
    System.out.println("loaded: " + shadow.getLastLoadedUrl());
    ViewGroup root = (ViewGroup) web.getParent();
    for (int i = 0; i < root.getChildCount(); i++) {
      View child = root.getChildAt(i);
      System.out.println("view " + child.getClass().getSimpleName() + ": "
          + (child.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
    }
    for (String bridge : new String[] {"CabBridge", "NativePlayer", "NativeGuide", "NativeSpeed", "AdvisorSpeech", "NativeCast", "NativeUpdates"})
      System.out.println("bridge " + bridge + ": " + (shadow.getJavascriptInterface(bridge) != null));
    System.out.println("bootstrap: " + bootstrap.length() + " chars, every asset: " + Page.holdsAssets(bootstrap)
        + ", tokens filled: " + !bootstrap.contains("_TOKEN__"));
  }
}
