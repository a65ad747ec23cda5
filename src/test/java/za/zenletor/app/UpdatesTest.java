/*
 * Exercises the update path end to end against a local HTTPS MockWebServer. AppUpdater fetches a
 * feed built by RulesTest, shows each outcome in an AlertDialog and downloads the APK into
 * files/updates for verification. served maps request paths to canned responses, and the
 * dispatcher answers 404 for anything unmapped, so a test can change the feed or APK at any point
 * by writing into the map. Dialog text is read from the latest Robolectric alert dialog and waited
 * on with Page.await, because checks and downloads finish asynchronously. The last tests call the
 * installer-intent and verifier helpers directly.
 */
package za.zenletor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HeldCertificate;

import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

/** The updates job: checks, offer, download, verification and the installer handoff. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class UpdatesTest {
  static final String FEED = "/updates/v1/android/stable.json", APK = "/files/update.apk";
  /**
   * One RSA key pair for the whole class. It signs every test archive, and the SHA-256 of its
   * certificate is the pinned value in the verifier tests.
   */
  static final HeldCertificate SIGNER = new HeldCertificate.Builder().rsa2048().build();
  /**
   * Read by the server's dispatcher on each request, while tests write to it. Insertion order does
   * not matter for lookups.
   */
  final Map<String, MockResponse> served = new LinkedHashMap<>();
  MockWebServer server;
  /**
   * A plain Activity, so AppUpdater runs with no page. Only the first test builds MainActivity.
   */
  Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @After public void stop() throws IOException {
    if (server != null) server.shutdown();
  }

  void serve() throws IOException {
    server = Servers.https();
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        MockResponse response = served.get(request.getPath());
        return response != null ? response : new MockResponse().setResponseCode(404);
      }
    });
  }

  /**
   * Starts the server on first use. resume() lets the updater run: in
   * automaticCheckRunsAtMostOnceADay, this first resume alone makes one feed request.
   */
  AppUpdater updater() throws IOException {
    if (server == null) serve();
    AppUpdater updater = new AppUpdater(activity, RulesTest.policy("https://updates.example"), UpdateTransport::new);
    updater.resume();
    return updater;
  }

  /**
   * Publishes one release 2.0.5 with the given version code, size in bytes and hex hash, in a feed
   * built and signed by RulesTest with its KEYS.
   */
  void feed(long version, long size, String hash) throws Exception {
    served.put(FEED, new MockResponse().setBody(RulesTest.feed(RulesTest.KEYS,
        RulesTest.release("2.0.5", version, 23, size, hash, "https://updates.example" + APK))));
  }

  /**
   * Gives an empty string when no dialog exists or the latest one is dismissed, so
   * assertEquals("", message()) means nothing is on screen.
   */
  static String message() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
  }

  static void awaitMessage(String part) {
    Page.await(() -> message().contains(part));
  }

  /**
   * Idles the main looper after the click so its handlers run before the next assertion.
   */
  static void click(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(android.os.Looper.getMainLooper()).idle();
  }

  /**
   * listFiles gives null when the folder is absent, so "no folder" and "empty folder" both count
   * as zero files.
   */
  File[] updates() {
    File[] files = new File(activity.getFilesDir(), "updates").listFiles();
    return files == null ? new File[0] : files;
  }

  /**
   * Gives 64 hex characters, the same length as "ab".repeat(32), which the tests use as a
   * well-formed hash that does not match.
   */
  static String sha256(byte[] data) throws Exception {
    return UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(data));
  }

  static byte[] zip(Map<String, String> entries) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (Map.Entry<String, String> entry : entries.entrySet()) {
        zip.putNextEntry(new ZipEntry(entry.getKey()));
        zip.write(entry.getValue().getBytes("UTF-8"));
      }
    }
    return bytes.toByteArray();
  }

  static File file(byte[] data) throws IOException {
    File file = File.createTempFile("update", ".apk");
    file.deleteOnExit();
    Files.write(file.toPath(), data);
    return file;
  }

  /**
   * JarSigner signs a ZipFile, so the plain zip is first written to a temp file. The output is the
   * same entries plus the manifest and signature files added by signing.
   */
  static byte[] signed(Map<String, String> entries) throws Exception {
    JarSigner signer = new JarSigner.Builder(SIGNER.keyPair().getPrivate(), CertificateFactory.getInstance("X.509")
        .generateCertPath(Collections.singletonList(SIGNER.certificate()))).build();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipFile zip = new ZipFile(file(zip(entries)))) {
      signer.sign(zip, out);
    }
    return out.toByteArray();
  }

  static Map<String, String> apk(String... names) {
    Map<String, String> entries = new LinkedHashMap<>();
    for (String name : names) entries.put(name, "content of " + name);
    return entries;
  }

  /**
   * A call with a wrong token shows no dialog. With the real token the check fails and offers
   * retry. Retrying shows either the checking dialog or the same failure again, depending on
   * timing.
   */
  @Test public void pageCheckWithTheProductionPolicyEndsInRetry() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Page.ready(main);
    Page.call(main, "NativeUpdates", "check", "wrong");
    assertEquals("", message());
    Page.call(main, "NativeUpdates", "check", Page.token(main));
    awaitMessage("Couldn't check for updates. Check your connection or try again later. The installed app is unchanged.");
    click(DialogInterface.BUTTON_POSITIVE);
    assertTrue(message().contains("Checking for updates") || message().contains("Couldn't check"));
  }

  @Test public void manualCheckSaysUpToDateOrOffersTheNewerRelease() throws Exception {
    AppUpdater updater = updater();
    // Version code 28 is reported as up to date, with the installed name, while 29 is offered. In
    // the offer, 4,500,000 bytes appears as 5 MB.
    feed(28, 10, "ab".repeat(32));
    updater.manualCheck();
    awaitMessage("ZenleTor is up to date (2.0.2-auto-refresh).");
    feed(29, 4_500_000, "ab".repeat(32));
    updater.manualCheck();
    awaitMessage("Version 2.0.5 is available (5 MB).");
  }

  @Test public void downloadsThatFailVerificationAreRefusedAndErased() throws Exception {
    byte[] apk = signed(apk("AndroidManifest.xml", "classes.dex"));
    served.put(APK, new MockResponse().setBody(new Buffer().write(apk)));
    AppUpdater updater = updater();
    // In the first round the hash does not match the download. In the second it matches, yet the
    // archive is still refused. Each round must leave the updates folder empty.
    for (String hash : new String[] {"ab".repeat(32), sha256(apk)}) {
      feed(29, apk.length, hash);
      updater.manualCheck();
      awaitMessage("is available");
      click(DialogInterface.BUTTON_POSITIVE);
      awaitMessage("The update could not be downloaded or verified. Nothing was installed. Try again later.");
      Page.await(() -> updates().length == 0);
    }
    int downloads = 0;
    // Counts only APK requests among all recorded ones. Exactly two means each round downloaded
    // once.
    for (int i = server.getRequestCount(); i > 0; i--) if (APK.equals(server.takeRequest().getPath())) downloads++;
    assertEquals(2, downloads);
  }

  @Test public void cancelAndPauseDropADownloadInFlight() throws Exception {
    // The one-second header delay keeps the download in flight while it is cancelled or paused.
    served.put(APK, new MockResponse().setBody("x").setHeadersDelay(1, TimeUnit.SECONDS));
    AppUpdater updater = updater();
    feed(29, 1, "ab".repeat(32));
    for (int round = 0; round < 2; round++) {
      updater.manualCheck();
      awaitMessage("is available");
      click(DialogInterface.BUTTON_POSITIVE);
      awaitMessage("Downloading and verifying update");
      // Round 0 cancels with the dialog's negative button and round 1 with pause. Either must
      // close the dialog at once; the later sleep lets the delayed response arrive, and still no
      // file or dialog may appear.
      if (round == 0) click(DialogInterface.BUTTON_NEGATIVE);
      else updater.pause();
      assertEquals("", message());
      Thread.sleep(1500);
      Page.await(() -> updates().length == 0);
      assertEquals("", message());
      // Resumes the updater so the next round's manual check can run.
      updater.resume();
    }
  }

  @Test public void automaticCheckRunsAtMostOnceADay() throws Exception {
    SharedPreferences preferences = activity.getSharedPreferences("zenletor_updates", Activity.MODE_PRIVATE);
    feed(28, 10, "ab".repeat(32));
    AppUpdater updater = updater();
    Page.await(() -> server.getRequestCount() == 1);
    // lastAttempt holds wall-clock milliseconds of the last automatic check. It must be within the
    // last minute.
    long last = preferences.getLong("lastAttempt", 0);
    assertTrue(System.currentTimeMillis() - last < 60_000);
    updater.pause();
    updater.resume();
    // The pause and resume happen within a day of lastAttempt, so no new check runs.
    Thread.sleep(300);
    assertEquals(1, server.getRequestCount());
    // Moving lastAttempt back 25 hours, more than a day, makes the next resume check again,
    // silently with no dialog.
    preferences.edit().putLong("lastAttempt", last - 25L * 60 * 60 * 1000).commit();
    updater.pause();
    updater.resume();
    Page.await(() -> server.getRequestCount() == 2);
    assertEquals("", message());
    served.put(APK, new MockResponse().setBody("x").setHeadersDelay(1, TimeUnit.SECONDS));
    feed(29, 1, "ab".repeat(32));
    updater.manualCheck();
    awaitMessage("is available");
    click(DialogInterface.BUTTON_POSITIVE);
    preferences.edit().putLong("lastAttempt", 0).commit();
    updater.resume();
    // Four requests are: two automatic checks, the manual feed check and the APK download. With
    // that download still in flight, resetting lastAttempt to 0 and resuming adds no fifth
    // request.
    Page.await(() -> server.getRequestCount() == 4);
    Thread.sleep(300);
    assertEquals(4, server.getRequestCount());
  }

  @Test public void installerHandoffSharesOnlyTheUpdatesFolder() {
    File update = new File(new File(activity.getFilesDir(), "updates"), "a.apk");
    Intent install = UpdateInstaller.installIntent(activity, update);
    assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
    assertEquals("content://za.zenletor.app.updates/updates/a.apk", install.getData().toString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertEquals(install.getData(), install.getClipData().getItemAt(0).getUri());
    assertThrows(IllegalArgumentException.class, () -> UpdateInstaller.installIntent(activity, new File(activity.getFilesDir(), "a.apk")));
    Intent settings = UpdateInstaller.permissionIntent(activity);
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:za.zenletor.app", settings.getDataString());
  }

  static PackageInfo info(String name, long version, int minSdk, Signature... signers) {
    PackageInfo info = new PackageInfo();
    info.packageName = name;
    info.setLongVersionCode(version);
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.minSdkVersion = minSdk;
    // SigningInfo is built through Robolectric and given its signatures through its shadow.
    info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
    ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers);
    return info;
  }

  @Test public void identityCheckRefusesEachMismatch() throws Exception {
    Signature signer = new Signature(SIGNER.certificate().getEncoded());
    String pinned = sha256(SIGNER.certificate().getEncoded());
    UpdatePolicy.Release release = new UpdatePolicy.Release("2.0.5", 29, 1, "ab".repeat(32), null);
    PackageInfo installed = info("za.zenletor.app", 28, 23, signer);
    // Accepted: same package, version equal to the release's 29, minSdk 23 not above the 35 passed
    // in, and one signer matching the pin.
    UpdateApkVerifier.verifyIdentity(installed, info("za.zenletor.app", 29, 23, signer), release, 35, pinned);
    // Refused in turn: another package, version 30 instead of 29, minSdk 36, a wrong signer, two
    // signers and no package info.
    PackageInfo[] refused = {info("za.other", 29, 23, signer), info("za.zenletor.app", 30, 23, signer),
        info("za.zenletor.app", 29, 36, signer), info("za.zenletor.app", 29, 23, new Signature(new byte[] {1, 2})),
        info("za.zenletor.app", 29, 23, signer, signer), null};
    for (PackageInfo downloaded : refused)
      assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyIdentity(installed, downloaded, release, 35, pinned));
    // Refused when the installed version is already 29, equal to the download.
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyIdentity(info("za.zenletor.app", 29, 23, signer),
        info("za.zenletor.app", 29, 23, signer), release, 35, pinned));
  }

  @Test public void archiveCheckRefusesEachMismatch() throws Exception {
    String pinned = sha256(SIGNER.certificate().getEncoded());
    // Accepted: signed by the pinned certificate, with a manifest, classes.dex and an extra
    // resource.
    UpdateApkVerifier.verifyJar(file(signed(apk("AndroidManifest.xml", "classes.dex", "res/a.png"))), pinned, () -> false);
    // Refused in turn: a wrong pin, an unsigned zip, lib.so in place of classes.dex, and no
    // manifest.
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyJar(
        file(signed(apk("AndroidManifest.xml", "classes.dex"))), "ab".repeat(32), () -> false));
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyJar(file(zip(apk("AndroidManifest.xml", "classes.dex"))), pinned, () -> false));
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyJar(file(signed(apk("AndroidManifest.xml", "lib.so"))), pinned, () -> false));
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyJar(file(signed(apk("classes.dex"))), pinned, () -> false));
    byte[] twice = signed(apk("AndroidManifest.xml", "classes.dex", "classes.dey"));
    // Renaming the entry in the raw bytes leaves two entries named classes.dex. ISO-8859-1 maps
    // each byte to one char, and the names have the same length, so every offset stays valid.
    String raw = new String(twice, "ISO-8859-1").replace("classes.dey", "classes.dex");
    assertThrows(SecurityException.class, () -> UpdateApkVerifier.verifyJar(file(raw.getBytes("ISO-8859-1")), pinned, () -> false));
    // When the last argument answers true, a valid archive ends in IOException rather than
    // SecurityException.
    assertThrows(IOException.class, () -> UpdateApkVerifier.verifyJar(file(signed(apk("AndroidManifest.xml", "classes.dex"))), pinned, () -> true));
  }
}
