/*
 * Checks for, downloads, verifies and installs app updates. A check fetches a manifest through
 * UpdateTransport and UpdatePolicy.parse on one worker thread; download() saves the chosen release
 * under files/updates and runs UpdateApkVerifier; revalidateAndInstall() verifies again before
 * handing the file to UpdateInstaller's intent. Each operation takes a new value of epoch, and
 * results are posted back to the UI thread only while live() still accepts that value. The flags
 * busy, awaitingPermission and installing block automatic checks and keep the verified file
 * through settings or installer handoffs. The host must forward resume, pause, destroy and
 * onActivityResult codes.
 */
package za.zenletor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class AppUpdater {
    interface TransportFactory { UpdateTransport create(); }

    /**
     * Request codes that activityResult() tells apart.
     */
    static final int PERMISSION_REQUEST = 7411;
    static final int INSTALL_REQUEST = 7412;

    /**
     * Returns null if the policy cannot be built, which makes configured() false and turns checks
     * off.
     */
    private static UpdatePolicy productionPolicy() {
        try {
            return new UpdatePolicy(BuildConfig.UPDATE_FEED_URL, BuildConfig.UPDATE_ARTIFACT_ORIGIN,
                BuildConfig.UPDATE_PUBLIC_KEY);
        } catch (Exception ignored) {
            return null;
        }
    }

    private final Activity activity;
    private final UpdatePolicy policy;
    private final TransportFactory transports;
    /**
     * One thread runs erase, fetch, download and verification in order, so the startup erase
     * finishes before any download writes into the directory.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final File directory;
    private AlertDialog dialog;
    private boolean foreground;
    private boolean closed;
    private boolean busy;
    private boolean awaitingPermission;
    private boolean installing;
    /**
     * Volatile because the verifier's cancel check reads it on the worker thread.
     */
    private volatile int epoch;
    private UpdateTransport transport;
    /**
     * available holds the release being offered; candidate holds its verified file.
     */
    private UpdatePolicy.Release available;
    private File candidate;

    AppUpdater(Activity activity) { this(activity, productionPolicy(), UpdateTransport::new); }
    AppUpdater(Activity activity, UpdatePolicy policy, TransportFactory transports) {
        this.activity = activity;
        this.policy = policy;
        this.transports = transports;
        directory = new File(activity.getFilesDir(), "updates");
        // Clears files left over from earlier runs.
        worker.execute(() -> erase(directory));
    }

    boolean configured() { return policy != null && policy.enabled(); }

    void resume() { foreground = true; automaticCheck(); }
    void pause() {
        foreground = false;
        cancelWork();
        dismiss();
        // Keep the verified file while the settings or installer handoff is in progress.
        if (!awaitingPermission && !installing) discard();
    }
    /**
     * closed makes live() false from now on; shutdown stops the worker from accepting new tasks.
     */
    void destroy() { closed = true; pause(); worker.shutdown(); }

    private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
    private void show(AlertDialog replacement) { dismiss(); dialog = replacement; dialog.show(); }
    // Whether work started under the given generation may still update the UI.
    private boolean live(int generation) {
        return !closed && foreground && generation == epoch
            && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Moving epoch on makes pending callbacks fail live() and makes running verifications see
     * cancellation.
     */
    private void cancelWork() {
        epoch++;
        if (transport != null) transport.cancel();
        transport = null;
        busy = false;
    }
    /**
     * candidate is cleared first, so a repeated call does nothing; the erase of its parent
     * directory runs on the worker thread.
     */
    private void discard() {
        File data = candidate;
        candidate = null;
        if (data != null) worker.execute(() -> erase(data.getParentFile()));
    }
    /**
     * Deletes depth-first, and failed deletions are ignored; for a plain file, listFiles returns
     * null and only the file is deleted.
     */
    static void erase(File directory) {
        if (directory == null) return;
        File[] children = directory.listFiles();
        if (children != null) for (File child : children) erase(child);
        directory.delete();
    }

    /**
     * Runs at most once per 24 hours (86400000 ms). With last = 0 it proceeds; with a clock set
     * earlier than last (now < last) it also proceeds.
     */
    void automaticCheck() {
        if (!foreground || busy || candidate != null || awaitingPermission || installing
            || !configured()) return;
        SharedPreferences preferences = activity.getSharedPreferences("zenletor_updates",
            Activity.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long last = preferences.getLong("lastAttempt", 0L);
        if (now >= last && now - last < 24L * 60L * 60L * 1000L) return;
        // The attempt is recorded before the check, so a failed check waits a full day.
        preferences.edit().putLong("lastAttempt", now).apply();
        check(false);
    }

    /**
     * Throws away any offered or downloaded update and starts the full flow; does nothing while
     * the installer is open.
     */
    void manualCheck() {
        if (!foreground || closed) return;
        if (!configured()) {
            message("Online updates are not active in this candidate. Release hosting and its trusted verification key have not been configured.");
            return;
        }
        if (installing) return;
        cancelWork();
        discard();
        available = null;
        check(true);
    }

    /**
     * With fullFlow, progress, an up-to-date notice and failures are shown; an automatic check is
     * silent unless a release is found.
     */
    private void check(boolean fullFlow) {
        if (busy || !foreground) return;
        busy = true;
        int generation = ++epoch;
        UpdateTransport current = transports.create();
        transport = current;
        if (fullFlow) progress("Checking for updates…");
        worker.execute(() -> {
            try {
                UpdatePolicy.Release chosen = policy.parse(current.manifest(policy), BuildConfig.VERSION_CODE,
                    Build.VERSION.SDK_INT);
                activity.runOnUiThread(() -> {
                    if (!live(generation)) return;
                    busy = false; transport = null; available = chosen;
                    // In an automatic check, a null release reaches offerDownload(), which returns
                    // without showing anything.
                    if (fullFlow && chosen == null) message("ZenleTor is up to date (" + BuildConfig.VERSION_NAME + ").");
                    else offerDownload();
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!live(generation)) return;
                    busy = false; transport = null;
                    if (fullFlow) retry("Couldn't check for updates. Check your connection or try again later. The installed app is unchanged.");
                });
            }
        });
    }

    private void offerDownload() {
        UpdatePolicy.Release chosen = available;
        if (chosen == null) return;
        // Rounds up to whole megabytes: 1 byte gives 1 MB, 1048577 bytes give 2 MB, and 0 bytes
        // give 0 MB.
        long sizeMegabytes = (chosen.size + 1_048_575L) / 1_048_576L;
        show(new AlertDialog.Builder(activity).setTitle("ZenleTor update")
            .setMessage("Version " + chosen.name + " is available (" + sizeMegabytes
                + " MB). Download it now? Android will ask you to confirm installation. Your existing app data is retained.")
            .setPositiveButton("Download", (item, index) -> download(chosen))
            .setNegativeButton("Not now", null).create());
    }

    /**
     * The Cancel button and cancelling the dialog both stop the work and delete any downloaded
     * file.
     */
    private void progress(String message) {
        AlertDialog status = new AlertDialog.Builder(activity).setTitle("ZenleTor updates")
            .setMessage(message).setNegativeButton("Cancel", (item, index) -> {
                cancelWork();
                discard();
            }).create();
        status.setOnCancelListener(item -> { cancelWork(); discard(); });
        show(status);
    }

    /**
     * A random file name keeps this download apart from files of superseded attempts.
     */
    private void download(UpdatePolicy.Release chosen) {
        cancelWork(); busy = true;
        int generation = ++epoch;
        UpdateTransport current = transports.create(); transport = current;
        File target = new File(directory, UUID.randomUUID().toString());
        progress("Downloading and verifying update…");
        worker.execute(() -> {
            try {
                File downloaded = current.download(chosen, target);
                UpdateApkVerifier.verify(activity.getApplicationContext(), downloaded, chosen,
                    () -> generation != epoch);
                activity.runOnUiThread(() -> {
                    // A result nobody is waiting for is deleted at once.
                    if (!live(generation)) { erase(target); return; }
                    busy = false; transport = null; available = chosen; candidate = downloaded;
                    confirmInstall();
                });
            } catch (Exception ignored) {
                // On failure, the partial file is deleted on the worker before the UI is told.
                erase(target);
                activity.runOnUiThread(() -> {
                    if (!live(generation)) return;
                    busy = false; transport = null;
                    retry("The update could not be downloaded or verified. Nothing was installed. Try again later.");
                });
            }
        });
    }

    /**
     * Offers the installer when UpdateInstaller.permission allows it, and otherwise the settings
     * screen.
     */
    private void confirmInstall() {
        File verified = candidate;
        UpdatePolicy.Release release = available;
        if (verified == null || release == null) return;
        boolean permitted = UpdateInstaller.permission(activity);
        show(new AlertDialog.Builder(activity).setTitle("Verified ZenleTor update")
            .setMessage(permitted ? "Open Android's installer for version " + release.name
                + "? Installation requires your confirmation. Do not uninstall ZenleTor first."
                : "Android requires permission for ZenleTor to request an update installation. Open settings to allow this app, then return here. Nothing installs automatically.")
            .setPositiveButton(permitted ? "Open installer" : "Open settings", (item, index) -> {
                if (permitted) { revalidateAndInstall(); return; }
                try {
                    // Set before launching settings, so the pause that follows keeps the verified
                    // file.
                    awaitingPermission = true;
                    activity.startActivityForResult(UpdateInstaller.permissionIntent(activity),
                        PERMISSION_REQUEST);
                } catch (Exception ignored) {
                    awaitingPermission = false; discard();
                    message("Android installation settings are unavailable. No update was installed.");
                }
            })
            .setNegativeButton("Cancel", (item, index) -> discard())
            .setOnCancelListener(item -> discard()).create());
    }

    /**
     * Verifies the stored file again just before handoff, under a new epoch, so a pause during
     * this step cancels it.
     */
    private void revalidateAndInstall() {
        File verified = candidate;
        UpdatePolicy.Release release = available;
        if (verified == null || release == null) return;
        busy = true;
        int generation = ++epoch;
        progress("Rechecking update before installation…");
        worker.execute(() -> {
            try {
                UpdateApkVerifier.verify(activity.getApplicationContext(), verified, release,
                    () -> generation != epoch);
                activity.runOnUiThread(() -> {
                    if (!live(generation)) return;
                    busy = false; dismiss();
                    // If the install permission is gone by now, the user is sent back to the
                    // settings choice.
                    if (!UpdateInstaller.permission(activity)) { confirmInstall(); return; }
                    try {
                        // Set before launching, so pause() keeps the file while the installer
                        // runs.
                        installing = true;
                        activity.startActivityForResult(
                            UpdateInstaller.installIntent(activity, verified), INSTALL_REQUEST);
                    } catch (Exception ignored) {
                        installing = false;
                        discard();
                        message("Android's installer could not be opened. No update was installed.");
                    }
                });
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    if (!live(generation)) return;
                    busy = false; discard();
                    message("Update verification failed. Nothing was installed. Please check again.");
                });
            }
        });
    }

    /**
     * After returning from settings, confirmInstall runs from a post, after the current callback,
     * and only if the app is in the foreground by then.
     */
    void activityResult(int requestCode) {
        if (requestCode == PERMISSION_REQUEST) {
            awaitingPermission = false;
            activity.getWindow().getDecorView().post(() -> {
                if (!closed && foreground && candidate != null) confirmInstall();
            });
        }
        // Whatever the installer's result, the downloaded file is deleted.
        if (requestCode == INSTALL_REQUEST) { installing = false; discard(); }
    }

    private void message(String text) {
        show(new AlertDialog.Builder(activity).setTitle("ZenleTor updates").setMessage(text)
            .setPositiveButton("OK", null).create());
    }
    /**
     * Try again restarts the full manual flow.
     */
    private void retry(String text) {
        show(new AlertDialog.Builder(activity).setTitle("ZenleTor updates").setMessage(text)
            .setPositiveButton("Try again", (item, index) -> manualCheck())
            .setNegativeButton("Close", null).create());
    }
}
