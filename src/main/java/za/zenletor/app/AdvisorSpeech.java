/*
 * Connects Android speech recognition to the page in a WebView, and decides whether that page may
 * capture audio itself. start() works as a toggle: it opens a 15-second intent window, asks for
 * RECORD_AUDIO if needed, and otherwise creates a SpeechRecognizer whose listener reports each
 * state to the page through emit(). The fields pending, listening, foreground, intentUntil and
 * generation are shared by every path, and generation lets late listener callbacks be told apart
 * and ignored. The host must forward permission results to permissionResult() and lifecycle
 * changes to resume() and pause().
 */
package za.zenletor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

final class AdvisorSpeech {
    /**
     * Request code given to requestPermissions; permissionResult() ignores any other code.
     */
    static final int REQUEST_AUDIO = 823;

    /**
     * Gate checked before starting, inside listener callbacks and before every emit; while it
     * returns false, no event reaches the page.
     */
    interface Trusted {
        boolean allowed();
    }

    private final Activity activity;
    private final WebView web;
    private final Trusted trusted;
    private SpeechRecognizer recognizer;
    private boolean pending;
    private boolean foreground;
    private boolean listening;
    /**
     * Deadline on the elapsedRealtime clock for the current voice intent; 0 means no intent is
     * open.
     */
    private long intentUntil;
    /**
     * Bumped by recognize() and finish(); a listener keeps its own token and acts only while the
     * two still match.
     */
    private int generation;

    AdvisorSpeech(Activity activity, WebView web, Trusted trusted) {
        this.activity = activity;
        this.web = web;
        this.trusted = trusted;
    }

    boolean osGranted() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
            == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Every condition must hold, and exactly one resource may be requested, namely audio capture,
     * so a combined audio and video request or null resources is denied.
     */
    static boolean canGrantWebAudio(String pageUrl, String origin, String[] resources,
                                    boolean osGranted, boolean explicitIntent, boolean foreground) {
        return ViewerOrigin.trusted(pageUrl) && ViewerOrigin.trusted(origin) && osGranted
            && explicitIntent && foreground && resources != null && resources.length == 1
            && PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resources[0]);
    }

    /**
     * Example: start at elapsedRealtime 100000 sets intentUntil to 115000, so a page request at
     * 116000 is denied.
     */
    void webPermission(PermissionRequest request) {
        if (canGrantWebAudio(
            web.getUrl(), request.getOrigin().toString(), request.getResources(), osGranted(),
            SystemClock.elapsedRealtime() < intentUntil, foreground)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
        } else {
            request.deny();
        }
    }

    /**
     * A second tap while a permission prompt is pending or recognition is running cancels instead
     * of restarting.
     */
    void start() {
        if (!foreground || !trusted.allowed()) {
            return;
        }
        if (pending || listening) {
            cancel();
            return;
        }
        // The window opens before the permission prompt, so a grant within 15 s can continue
        // straight into listening.
        intentUntil = SystemClock.elapsedRealtime() + 15_000;
        if (!osGranted()) {
            pending = true;
            emit("permission", "Allow microphone permission to use Advisor voice.");
            activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},
                REQUEST_AUDIO);
            return;
        }
        recognize();
    }

    /**
     * Three outcomes: denied reports an error; granted inside the window with the gate open starts
     * listening; anything else closes the window and waits for a new tap.
     */
    void permissionResult(int requestCode) {
        if (requestCode != REQUEST_AUDIO || !pending) {
            return;
        }
        pending = false;
        if (!osGranted()) {
            intentUntil = 0;
            emit("error", "Microphone permission denied. Enable it in Android App permissions, or type instead.");
        } else if (trusted.allowed() && SystemClock.elapsedRealtime() < intentUntil) {
            // If the app is in the background, the request stays pending so resume() can start it.
            if (foreground) recognize(); else pending = true;
        } else {
            intentUntil = 0;
            emit("idle", "Microphone permission granted. Tap microphone to speak.");
        }
    }

    /**
     * Rechecks permission, foreground and the gate, because it is also reached from resume() and
     * permissionResult().
     */
    private void recognize() {
        if (!osGranted() || !foreground || !trusted.allowed()) {
            cancel();
            return;
        }
        if (!SpeechRecognizer.isRecognitionAvailable(activity)) {
            intentUntil = 0;
            emit("error", "Speech recognition is unavailable. Enable an Android speech service, or type instead.");
            return;
        }
        final int token = ++generation;
        try {
            recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
            recognizer.setRecognitionListener(new RecognitionListener() {
                // Rejects callbacks from a recognizer that finish() has already replaced, or that
                // arrive after pause or revocation.
                private boolean valid() {
                    return token == generation && foreground && trusted.allowed() && osGranted();
                }
                public void onReadyForSpeech(Bundle params) {
                    if (valid()) emit("listening", "Listening… speak now. Tap microphone to stop.");
                }
                public void onBeginningOfSpeech() {}
                public void onRmsChanged(float rmsdB) {}
                public void onBufferReceived(byte[] buffer) {}
                public void onEndOfSpeech() {
                    if (valid()) emit("processing", "Working out what you said…");
                }
                public void onError(int error) {
                    // A stale callback tears down whatever is current and reports idle.
                    if (!valid()) { cancel(); return; }
                    String msg;
                    if (error == SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS) {
                        msg = "Microphone permission revoked. Enable it in Android App permissions, or type instead.";
                    } else if (error == SpeechRecognizer.ERROR_NO_MATCH
                        || error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                        msg = "I didn’t hear anything. Tap microphone to try again, or type.";
                    } else {
                        msg = "Voice recognition failed. Check your speech service/network, or type instead.";
                    }
                    // State is reset before the page hears the error, so a tap that reacts to it
                    // starts fresh.
                    finish();
                    emit("error", msg);
                }
                public void onResults(Bundle results) {
                    if (!valid()) { cancel(); return; }
                    ArrayList<String> values = results.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                    // A missing or empty result list becomes "", which the next lines report as an
                    // error.
                    String text = values == null || values.isEmpty() ? "" : values.get(0);
                    finish();
                    emit(text.trim().isEmpty() ? "error" : "result",
                        text.trim().isEmpty() ? "No speech heard. Try again or type." : text);
                }
                public void onPartialResults(Bundle partialResults) {}
                public void onEvent(int eventType, Bundle params) {}
            });
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault().toLanguageTag());
            // Only one final result is requested, and onResults reads just the first entry.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
            intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
            // Set before startListening so that a tap during startup cancels.
            listening = true;
            emit("listening", "Listening… speak now. Tap microphone to stop.");
            recognizer.startListening(intent);
        } catch (RuntimeException failure) {
            finish();
            emit("error", "Unable to start Android speech recognition. Check permission/speech service, or type.");
        }
    }

    /**
     * Bumping generation invalidates the old listener; nulling the recognizer after destroy keeps
     * cancel() from touching it again.
     */
    private void finish() {
        generation++;
        listening = false;
        intentUntil = 0;
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
    }

    /**
     * Always ends by reporting idle, even when nothing was running.
     */
    void cancel() {
        pending = false;
        if (recognizer != null) recognizer.cancel();
        finish();
        emit("idle", "Tap microphone to speak, or type your question.");
    }

    /**
     * A pending request is dropped if the window expired or the gate closed; it starts only once
     * permission is granted, and otherwise it stays pending for permissionResult().
     */
    void resume() {
        foreground = true;
        if (pending && (!trusted.allowed() || SystemClock.elapsedRealtime() >= intentUntil)) {
            pending = false; intentUntil = 0;
            emit("idle", "Tap microphone to speak, or type your question.");
        } else if (pending && osGranted() && trusted.allowed()) {
            pending = false;
            recognize();
        }
    }

    /**
     * A pending request survives pausing, since the permission prompt may pause the activity;
     * anything else is cancelled.
     */
    void pause() {
        foreground = false;
        if (!pending) cancel();
    }

    /**
     * JSONObject.quote turns both strings into JavaScript string literals, and the leading check
     * makes the call do nothing when the page defines no handler.
     */
    private void emit(String state, String message) {
        if (!trusted.allowed()) return;
        web.evaluateJavascript("window.__wnSpeechEvent&&window.__wnSpeechEvent("
            + JSONObject.quote(state) + "," + JSONObject.quote(message) + ")", null);
    }
}
