/*
 * Builds the intents for installing a downloaded update: checks whether the app may request
 * package installs, opens the settings screen to grant that, and creates the install intent for a
 * file shared through FileProvider.
 */
package za.zenletor.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;

final class UpdateInstaller {
  static boolean permission(Context context) {
    // Below Android O no per-app permission is needed, so this is always true there.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.getPackageManager().canRequestPackageInstalls();
  }

  static Intent permissionIntent(Context context) {
    return new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + context.getPackageName()));
  }

  static Intent installIntent(Context context, File file) {
    // The authority is the package name plus ".updates"; a file outside the paths that provider
    // shares makes getUriForFile throw IllegalArgumentException.
    Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".updates", file);
    Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        .putExtra(Intent.EXTRA_RETURN_RESULT, true);
    // The clip data carries the same URI so the read grant also reaches the installer through the
    // clip.
    intent.setClipData(ClipData.newRawUri("ZenleTor update", uri));
    return intent;
  }
}
