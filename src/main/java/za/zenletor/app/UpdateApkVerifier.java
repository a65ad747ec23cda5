/*
 * Checks a downloaded update package before it is installed. verify first checks for cancellation,
 * then compares size and SHA-256 with the release entry. It then scans every archive entry and
 * compares its signing certificate with a pinned hash. Last, it compares package identity, version
 * and signer between the installed app and the archive. Any mismatch throws SecurityException and
 * cancellation throws IOException; Cancelled is polled between chunks so long reads stop early.
 */
package za.zenletor.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

final class UpdateApkVerifier {
  interface Cancelled {
    boolean getAsBoolean();
  }

  /**
   * API 28 and up read the long version code; older devices fall back to the int field.
   */
  static long version(PackageInfo info) {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
  }

  @SuppressWarnings("deprecation")
  static String signer(PackageInfo info) throws Exception {
    Signature[] signatures;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      if (info.signingInfo == null || info.signingInfo.hasMultipleSigners()) {
        throw new SecurityException("Invalid APK signer");
      }
      signatures = info.signingInfo.getApkContentsSigners();
    } else {
      signatures = info.signatures;
    }
    if (signatures == null || signatures.length != 1) throw new SecurityException("Invalid APK signer");
    return UpdateTransport.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
  }

  /**
   * Picks the PackageManager flag that fills the signature data signer reads on each API level.
   */
  static int flags() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  static void verify(Context context, File file, UpdatePolicy.Release release, Cancelled cancelled) throws Exception {
    if (cancelled.getAsBoolean()) throw new IOException("Update cancelled");
    // The cheap size check runs before the whole file is hashed.
    if (file.length() != release.size || !hash(file, cancelled).equals(release.hash)) {
      throw new SecurityException("Update integrity check failed");
    }
    String signerHash = "b6d4f257629fadae94499cf8d9bd58e5d1ceb938046659c8f54b7be172528e51";
    verifyJar(file, signerHash, cancelled);
    PackageManager packages = context.getPackageManager();
    // Both lookups use flags so signer finds signature data for the installed app and for the
    // archive.
    PackageInfo installed = packages.getPackageInfo(context.getPackageName(), flags());
    PackageInfo downloaded = packages.getPackageArchiveInfo(file.getAbsolutePath(), flags());
    verifyIdentity(installed, downloaded, release, Build.VERSION.SDK_INT, signerHash);
    // A cancel during the package lookups is caught here before the caller goes on to install.
    if (cancelled.getAsBoolean()) throw new IOException("Update cancelled");
  }

  static void verifyIdentity(PackageInfo installed, PackageInfo downloaded, UpdatePolicy.Release release,
                             int deviceSdk, String signerHash) throws Exception {
    // The archive must be this app's package, carry exactly the release version, be newer than the
    // installed version and support the device SDK. Both the installed and downloaded copies must
    // be signed by the pinned certificate. Equal versions fail, so a reinstall of the same build
    // is refused.
    if (downloaded == null || installed == null
        || !BuildConfig.APPLICATION_ID.equals(installed.packageName)
        || !BuildConfig.APPLICATION_ID.equals(downloaded.packageName)
        || version(downloaded) != release.version || version(downloaded) <= version(installed)
        || downloaded.applicationInfo == null
        || Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && downloaded.applicationInfo.minSdkVersion > deviceSdk
        || !signerHash.equals(signer(installed)) || !signerHash.equals(signer(downloaded))) {
      throw new SecurityException("Update package, version or signing identity does not match");
    }
  }

  /**
   * Reads 16 KiB at a time, checking for cancellation before each chunk is added to the digest.
   */
  static String hash(File file, Cancelled cancelled) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new FileInputStream(file)) {
      byte[] buffer = new byte[16 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        if (cancelled.getAsBoolean()) throw new IOException("Update cancelled");
        digest.update(buffer, 0, read);
      }
    }
    return UpdateTransport.hex(digest.digest());
  }

  /**
   * Opens the archive with verification on. JarFile reports an entry's certificates only after its
   * data has been read to the end, so every entry is read fully before getCertificates. Duplicate
   * names, more than 10000 entries, or over 300 MiB of expanded data are refused.
   */
  static void verifyJar(File file, String expectedSignerHash, Cancelled cancelled) throws Exception {
    Set<String> names = new HashSet<>();
    int payload = 0;
    try (JarFile jar = new JarFile(file, true)) {
      Enumeration<JarEntry> entries = jar.entries();
      byte[] buffer = new byte[16 * 1024];
      long total = 0;
      while (entries.hasMoreElements()) {
        JarEntry entry = entries.nextElement();
        if (!names.add(entry.getName()) || names.size() > 10000) throw new SecurityException("Invalid APK entries");
        if (entry.isDirectory()) continue;
        try (InputStream input = jar.getInputStream(entry)) {
          int read;
          while ((read = input.read(buffer)) != -1) {
            if (cancelled.getAsBoolean()) throw new IOException("Update cancelled");
            total += read;
            if (total > 300L * 1024 * 1024) throw new SecurityException("APK expands beyond safety limit");
          }
        }
        // Files under META-INF hold the signature data and are not checked themselves; every other
        // file must have exactly one certificate matching the pinned hash.
        if (entry.getName().startsWith("META-INF/")) continue;
        Certificate[] certificates = entry.getCertificates();
        if (certificates == null || certificates.length != 1
            || !UpdateTransport.hex(MessageDigest.getInstance("SHA-256")
            .digest(certificates[0].getEncoded())).equals(expectedSignerHash)) {
          throw new SecurityException("APK payload signature does not match ZenleTor");
        }
        payload++;
      }
    }
    // At least one signed payload entry, a manifest and a dex file must all be present.
    if (payload == 0 || !names.contains("AndroidManifest.xml") || !names.contains("classes.dex")) {
      throw new SecurityException("Incomplete APK");
    }
  }
}
