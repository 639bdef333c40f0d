/*
 * Checks a release record from the service against the installed build and offers a download when
 * a newer one exists. check shows a toast and fetches the "release" record on a background thread.
 * It hands the result to offer on the UI thread, and a failed fetch shows a fallback dialog that
 * points to the website. offer validates the record, compares version codes, and stores the
 * highest code it has offered in the "updates" preferences. open launches a view intent for the
 * chosen URL and shows instructions if no app can handle it.
 */
package tv.galvora.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import org.json.JSONObject;

final class AppUpdate {
    static final String APK = "https://www.vendor.example/Galvora-TV.apk";

    /**
     * A record passes only with a positive versionCode, a non-blank versionName, an apkUrl exactly
     * equal to APK and a packageName equal to this build's id; optInt yields 0 for a missing key,
     * so a record without versionCode fails.
     */
    static boolean valid(JSONObject release) {
        return release != null && release.optInt("versionCode") > 0
                && !release.optString("versionName").trim().isEmpty()
                && APK.equals(release.optString("apkUrl"))
                && BuildConfig.APPLICATION_ID.equals(release.optString("packageName"));
    }

    /**
     * The comparison is strict: with VERSION_CODE 13, a release coded 13 counts as up to date and
     * only 14 or higher as newer.
     */
    static boolean newer(JSONObject release) {
        return valid(release) && release.optInt("versionCode") > BuildConfig.VERSION_CODE;
    }

    static void check(final Activity activity) {
        Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        // The network call runs off the UI thread, and both outcomes go back through runOnUiThread
        // because dialogs must be built there; any exception, including a service error, leads to
        // the fallback dialog.
        new Thread(() -> {
            try {
                final JSONObject release = Service.call("release", "GET", null, null);
                activity.runOnUiThread(() -> offer(activity, release, true));
            } catch (Exception ignored) {
                activity.runOnUiThread(() -> {
                    // The activity may have closed while the request was running, and showing a
                    // dialog on a finishing or destroyed activity would fail.
                    if (!activity.isFinishing() && !activity.isDestroyed())
                        new AlertDialog.Builder(activity).setTitle("Check for updates")
                                .setMessage("Could not check right now. The latest release is always "
                                        + "available on the Galvora website. Downloader code: "
                                        + "0000000.")
                                .setPositiveButton("Open website",
                                        (d, w) -> open(activity, "https://www.vendor.example/"))
                                .setNegativeButton("Close", null).show();
                });
            }
        }, "Galvora-update-check").start();
    }

    static void offer(final Activity activity, final JSONObject release, boolean manual) {
        // The same guard is needed here because offer is reached after an asynchronous fetch.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        // Only manual checks report an invalid or current release; with manual false these
        // branches return silently.
        if (!valid(release)) {
            if (manual) new AlertDialog.Builder(activity).setTitle("Update check unavailable")
                    .setMessage("The service did not return a valid Galvora release. Your installed "
                            + "app has been kept. Retry shortly.")
                    .setPositiveButton("Close", null).show();
            return;
        }
        if (!newer(release)) {
            if (manual) new AlertDialog.Builder(activity).setTitle("Galvora TV is up to date")
                    .setMessage("Installed version: " + BuildConfig.VERSION_NAME + "\n"
                            + "Downloader code: 0000000\n"
                            + "www.vendor.example")
                    .setPositiveButton("Close", null).show();
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("updates", Activity.MODE_PRIVATE);
        int code = release.optInt("versionCode");
        // Automatic checks offer each release only once; manual checks always show it.
        if (!manual && prefs.getInt("shown", 0) >= code) return;
        // The code is saved before the dialog appears, so dismissing with Later still counts as
        // shown. For example, once 14 has been offered automatically, later automatic checks
        // returning 14 stop here, while 15 is offered again.
        prefs.edit().putInt("shown", code).apply();
        // The download link appends "?v=" and the version code, so each release gets a distinct
        // URL.
        new AlertDialog.Builder(activity).setTitle("Galvora TV update available")
                .setMessage("Version " + release.optString("versionName") + "\n\n"
                        + release.optString("notes") + "\n\nUpdate over your existing app "
                        + "to keep activation and saved channels. Downloader code: "
                        + "0000000.")
                .setPositiveButton("Download update",
                        (d, w) -> open(activity, APK + "?v=" + code))
                .setNeutralButton("Website", (d, w) -> open(activity, "https://www.vendor.example/"))
                .setNegativeButton("Later", null).show();
    }

    /**
     * If no installed activity handles the view intent, the ActivityNotFoundException is caught
     * and a dialog with manual download instructions is shown instead.
     */
    static void open(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException ignored) {
            new AlertDialog.Builder(activity).setTitle("Download Galvora TV")
                    .setMessage("Use Downloader code 0000000 or open "
                            + "www.vendor.example on another device.")
                    .setPositiveButton("Close", null).show();
        }
    }
}
