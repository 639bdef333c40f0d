/*
 * Drives MainActivity through the update check, the automatic and manual offers, and the Settings
 * action that wipes watch history, with a MockWebServer serving the playlists. Devices is started
 * before each test and the playlist server shut down after. Each activity test first passes the
 * automatic offer shown at start, then acts through clicks on views found by text and polls dialog
 * titles or view tags until they appear. AppUpdate.offer is also called directly on a bare
 * activity to pin down when an offer dialog shows, the last argument separating a manual check
 * from the automatic one.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import java.util.ArrayList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Update offers and checks, and clearing the watch history. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final MockWebServer provider = new MockWebServer();

    @Before public void setUp() throws Exception { Devices.start(); }

    @After public void tearDown() throws Exception { provider.shutdown(); }

    @Test public void offersTheReleaseAfterStartAndOnEachCheckForUpdates() throws Exception {
        // The start already showed and dismissed the automatic offer, so dialogs awaited below
        // come from these actions.
        MainActivity activity = started();
        View root = activity.findViewById(android.R.id.content);
        click(root, "Check for updates");
        // The toast is checked right after the click, before any awaited answer.
        assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
        awaitDialog("Galvora TV update available");
        // With Devices stopped the expected dialog is titled Check for updates rather than an
        // offer; finally restarts Devices even if the wait fails.
        Devices.stop();
        try {
            click(root, "Check for updates");
            awaitDialog("Check for updates");
        } finally {
            Devices.start();
        }
        // Settings is clicked only after a playlist is served and the browse screen is up.
        browse(activity, "#EXTM3U\n#EXTINF:-1,News\nhttp://localhost/live/news.ts\n");
        click(root, "Settings");
        // The first Settings item runs the same update check.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        awaitDialog("Galvora TV update available");
    }

    @Test public void offerRules() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With the automatic flag, versionCode 13 and a 14 whose apkUrl is another host both show
        // nothing.
        AppUpdate.offer(activity, release(13), false);
        AppUpdate.offer(activity, release(14).put("apkUrl", "https://other.example/Galvora-TV.apk"), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // A manual check explains itself instead: not newer gives up to date, another package
        // gives unavailable.
        AppUpdate.offer(activity, release(13), true);
        assertEquals("Galvora TV is up to date", title());
        AppUpdate.offer(activity, release(14).put("packageName", "tv.other"), true);
        assertEquals("Update check unavailable", title());
        // A blank version name or a zero version code makes a release invalid.
        assertFalse(AppUpdate.valid(release(14).put("versionName", " ")));
        assertFalse(AppUpdate.valid(release(14).put("versionCode", 0)));
        AppUpdate.offer(activity, release(14), false);
        assertEquals("Galvora TV update available", title());
        // reset() clears the latest dialog, so null afterwards means the repeated automatic offer
        // of the same release showed nothing; a manual check still shows it.
        ShadowAlertDialog.reset();
        AppUpdate.offer(activity, release(14), false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        AppUpdate.offer(activity, release(14), true);
        assertEquals("Galvora TV update available", title());
    }

    @Test public void clearingHistoryEmptiesRecentlyWatchedAndTheServiceViews() throws Exception {
        String m3u = "#EXTM3U\n#EXTINF:-1 group-title=\"Movies\",Clearing Film\n"
                + provider.url("/movie/five.mp4") + "\n";
        // Parsing locally gives the entry id and movieKey used below.
        Playlist.Entry film = Playlist.parse(m3u, provider.url("/").toString()).get(0);
        // Marks the film watched before the activity starts.
        new WatchState(RuntimeEnvironment.getApplication()).watched(film.id);
        MainActivity activity = started();
        DeviceClient client = new DeviceClient(activity);
        client.register("phone");
        client.movieView(film.movieKey);
        // The view must be counted before clearing, or the final wait would pass trivially.
        assertTrue(trending(client, film.movieKey));
        browse(activity, m3u);
        View root = activity.findViewById(android.R.id.content);
        click(root, "Library options");
        // The Recently watched option sits in a dialog, so its window is searched rather than the
        // activity root.
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Recently watched");
        Devices.await(() -> Devices.shows(root, film.name));
        click(root, "Settings");
        // The second Settings item clears the history.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Watch history cleared", ShadowToast.getTextOfLatestToast());
        assertNotNull(root.findViewWithTag("browse-empty"));
        // Removal from trending is polled rather than checked once.
        Devices.await(() -> !trending(client, film.movieKey));
    }

    private static boolean trending(DeviceClient client, String movieKey) {
        try {
            // Checked exceptions are wrapped so this can run inside the await lambda.
            return client.trending().toString().contains(movieKey);
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** A pending device past its automatic update offer, which is checked and closed. */
    private static MainActivity started() throws Exception {
        MainActivity activity = Devices.pending();
        awaitDialog("Galvora TV update available");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Version 1.4.4"));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // reset() drops the offer so later waits cannot match it.
        ShadowAlertDialog.reset();
        return activity;
    }

    /** Serves the playlist and hands the activity an active config; waits for the browse screen. */
    private void browse(MainActivity activity, String m3u) throws Exception {
        provider.enqueue(new MockResponse().setBody(m3u));
        activity.configured(Devices.active(provider.url("/list.m3u").toString(), 0, ""));
        // The browse tag appears once the served list is shown.
        Devices.await(() -> activity.findViewById(android.R.id.content).findViewWithTag("browse") != null);
    }

    private static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches visible text or content description; get(0) throws when nothing matches, failing
        // the test.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    private static void awaitDialog(String title) throws Exception {
        Devices.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && title.equals(title()));
    }

    private static String title() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Gives an empty title when no dialog exists, so awaitDialog compares without a null
        // check.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    private static JSONObject release(int code) throws Exception {
        // A release valid for offer, with this package, version 1.4.4 and the app's own APK link;
        // only the code varies.
        return new JSONObject().put("packageName", "tv.galvora.player").put("versionCode", code)
                .put("versionName", "1.4.4").put("apkUrl", AppUpdate.APK).put("notes", "");
    }
}
