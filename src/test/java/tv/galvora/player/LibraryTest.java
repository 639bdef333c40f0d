/*
 * Runs the playlist library end to end. A pending device receives an active config naming a URL on
 * a local MockWebServer, MainActivity downloads and parses the playlist, and the tests click
 * through sections, search, the options sheet, favourites and featured titles by tag, text or
 * description. One dispatcher answers both a plain M3U file and an Xtream-style player_api.php.
 * The failures counter lets a test make the next playlist downloads return a sign-in page instead.
 * Loading happens on worker threads, so every check after an action waits through Devices.await.
 */
package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The library behind activation, through MainActivity with a provider served on localhost. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * This is the config's user agent, expected on every provider request even though the first
     * entry names its own agent.
     */
    private static final String AGENT = "ProviderBox/3.1";
    /**
     * The links are relative, so they resolve against the playlist URL. Sky News carries channel
     * number 7, and no entry falls into the third section, which therefore stays empty.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 group-title=\"UK News\",BBC One\n#EXTVLCOPT:http-user-agent=Entry/1.0\nlive/bbc.ts\n"
            + "#EXTINF:-1 tvg-chno=\"7\" group-title=\"UK News\",Sky News\nlive/sky.ts\n"
            + "#EXTINF:-1 group-title=\"Sport\",Arena\nlive/arena.ts\n"
            + "#EXTINF:-1 group-title=\"Movies\",Zeta Reticuli\nmovie/zeta.mp4\n"
            + "#EXTINF:-1 group-title=\"Movies\",Alpha Centauri\nmovie/alpha.mp4\n"
            + "#EXTINF:-1 group-title=\"Radio\",Jazz FM\nradio/jazz.mp3\n";
    private final MockWebServer server = new MockWebServer();
    /**
     * Volatile because the dispatcher reads and decrements it on the server's thread; while it is
     * positive, each /list.m3u request gets an HTML sign-in page instead of the playlist.
     */
    private volatile int failures;

    @Before public void setUp() throws Exception {
        Devices.start();
        // Any path other than the M3U file and player_api.php gets a 404. An action other than the
        // account check and the two stream lists gets a 500, which the Xtream test sees as its
        // partial-load notice.
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                String action = request.getRequestUrl().queryParameter("action");
                if (request.getPath().equals("/list.m3u"))
                    return new MockResponse().setBody(failures-- > 0 ? "<html>Sign in</html>" : M3U);
                if (!request.getRequestUrl().encodedPath().equals("/player_api.php")) return new MockResponse().setResponseCode(404);
                // With no action the request is the account check, answered as authorised and
                // active.
                if (action == null) return new MockResponse().setBody("{\"user_info\":{\"auth\":1,\"status\":\"Active\"}}");
                if (action.equals("get_live_streams"))
                    return new MockResponse().setBody("[{\"stream_id\":1,\"name\":\"Xtream News\"}]");
                if (action.equals("get_vod_streams"))
                    return new MockResponse().setBody("[{\"stream_id\":2,\"name\":\"Xtream Film\"}]");
                return new MockResponse().setResponseCode(500);
            }
        });
        server.start();
    }

    @After public void tearDown() throws Exception { server.shutdown(); }

    /** Starts a pending device, then hands it an active config naming the served playlist. */
    private View open(String path, boolean rows) throws Exception {
        // Stores the rows preference the browse layout reads, written before the activity exists.
        RuntimeEnvironment.getApplication().getSharedPreferences("watch", 0).edit().putBoolean("rows", rows).commit();
        return load(Devices.pending(), path);
    }

    private View load(MainActivity activity, String path) throws Exception {
        // An expiry 30 days out lies beyond the 7-day and 48-hour thresholds that ExpiryTest
        // checks.
        activity.configured(Devices.active(server.url(path).toString(), System.currentTimeMillis() + 30 * 86_400_000L, AGENT));
        View root = activity.findViewById(android.R.id.content);
        // Either outcome ends the wait, so the failure test can go on to assert on the message.
        Devices.await(() -> root.findViewWithTag("browse") != null || Devices.shows(root, "Playlist problem"));
        return root;
    }

    /** The shown view whose text or description is exactly this, or null. */
    private static View find(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText also returns views whose text merely contains the query, ignoring
        // case, so the loop keeps only an exact description or text.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View view : found)
            if (text.equals(String.valueOf(view.getContentDescription()))
                    || view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        return null;
    }

    private static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
    }

    private static int gridCount(View root) {
        RecyclerView grid = root.findViewWithTag("browse-grid");
        // Returns -1 when no grid is shown, which keeps that case apart from an empty grid's 0.
        return grid == null ? -1 : grid.getAdapter().getItemCount();
    }

    @Test public void m3uOpensSectionsInGridOrRows() throws Exception {
        View root = open("/list.m3u", false);
        // The first recorded request is the playlist download, sent with the config's agent rather
        // than the entry's Entry/1.0.
        assertEquals(AGENT, server.takeRequest().getHeader("User-Agent"));
        assertNull(root.findViewWithTag("catalog-notice"));
        assertNotNull(root.findViewWithTag("media-shelves"));
        // section-1 holds the live entries BBC One, Sky News and Arena, hence 3 cards; section-4
        // holds only the radio entry.
        root.findViewWithTag("section-1").performClick();
        Devices.await(() -> root.findViewWithTag(Playlist.key(server.url("/live/bbc.ts").toString())) != null);
        assertNull(root.findViewWithTag("media-shelves"));
        assertEquals(3, gridCount(root));
        root.findViewWithTag("section-4").performClick();
        Devices.await(() -> Devices.shows(root, "Jazz FM"));
        assertEquals(1, gridCount(root));
        root.findViewWithTag("section-3").performClick();
        // Nothing in this playlist belongs to the third section, so it shows the empty message.
        assertTrue(Devices.shows(root.findViewWithTag("browse-empty"), "Nothing here in your playlist."));
    }

    @Test public void cachedPlaylistOpensWithoutDownloading() throws Exception {
        open("/list.m3u", true);
        // A second pending device loading the same link opens from the cache, so the server still
        // counts a single request.
        View again = load(Devices.pending(), "/list.m3u");
        assertNotNull(again.findViewWithTag("browse"));
        assertEquals(1, server.getRequestCount());
    }

    @Test public void xtreamLinkShowsFamilyNoticeAndSendsProviderUserAgent() throws Exception {
        // The get.php link with credentials is handled as Xtream: all 7 requests go to
        // player_api.php, get.php itself is never fetched, and no radio section appears.
        View root = open("/get.php?username=u&password=p&type=m3u_plus", true);
        TextView notice = root.findViewWithTag("catalog-notice");
        assertEquals("Some titles could not load. Refresh to retry.", notice.getText().toString());
        Devices.await(() -> Devices.shows(root, "Xtream News"));
        assertNull(root.findViewWithTag("section-4"));
        assertEquals(7, server.getRequestCount());
        for (int i = 0; i < 7; i++) {
            RecordedRequest request = server.takeRequest();
            assertEquals("/player_api.php", request.getRequestUrl().encodedPath());
            assertEquals(AGENT, request.getHeader("User-Agent"));
        }
    }

    @Test public void failureShowsItsMessageAndRetryLoads() throws Exception {
        // Only the first download gets the sign-in page, so the second download, triggered by
        // Retry, succeeds.
        failures = 1;
        View root = open("/list.m3u", true);
        assertTrue(Devices.shows(root, "The link did not return an M3U playlist."));
        click(root, "Retry");
        Devices.await(() -> root.findViewWithTag("browse") != null);
    }

    @Test public void searchFiltersAsTyped() throws Exception {
        View root = open("/list.m3u", true);
        EditText search = root.findViewWithTag("browse-search");
        // Lower-case "sky" still matches Sky News; appending makes "skyzz", which matches nothing.
        search.setText("sky");
        Devices.await(() -> Devices.shows(root, "Sky News") && !Devices.shows(root, "BBC One"));
        search.append("zz");
        Devices.await(() -> Devices.shows(root, "No titles match your search and filters."));
    }

    @Test public void libraryOptionsFilterSortSwitchViewAndReset() throws Exception {
        View root = open("/list.m3u", true);
        root.findViewWithTag("section-1").performClick();
        click(root, "Library options");
        // The sheet is a dialog, so its controls are searched under its own decor view while the
        // results appear under root.
        Dialog dialog = ShadowDialog.getLatestDialog();
        View sheet = dialog.getWindow().getDecorView();
        click(sheet, "Grid");
        Devices.await(() -> gridCount(root) == 3);
        // No favourites exist yet, so the grid empties; choosing All brings it back.
        click(sheet, "Favourites");
        Devices.await(() -> root.findViewWithTag("browse-empty") != null);
        click(sheet, "All");
        // Arena's Sport group names no place, so Unspecified is offered until Europe narrows the
        // country choices.
        assertNotNull(find(sheet, "Unspecified"));
        click(sheet, "Europe");
        assertNull(find(sheet, "Unspecified"));
        // Europe leaves BBC One and Sky News, and Z–A puts Sky News first.
        click(sheet, "Name Z–A");
        RecyclerView grid = root.findViewWithTag("browse-grid");
        Devices.await(() -> ((ChannelAdapter) grid.getAdapter()).getCurrentList().size() == 2
                && ((ChannelAdapter) grid.getAdapter()).getCurrentList().get(0).name.equals("Sky News"));
        // Reset returns to shelves and reselects every default in the sheet.
        click(sheet, "Reset");
        Devices.await(() -> root.findViewWithTag("media-shelves") != null);
        for (String chosen : new String[] {"All", "All regions", "Playlist order", "Rows"}) assertTrue(chosen, find(sheet, chosen).isSelected());
        click(sheet, "Done");
        assertFalse(dialog.isShowing());
    }

    @Test public void starTogglesFavouriteAndRefreshesTheCard() throws Exception {
        View root = open("/list.m3u", false);
        root.findViewWithTag("section-1").performClick();
        String id = Playlist.key(server.url("/live/bbc.ts").toString());
        Devices.await(() -> root.findViewWithTag(id) != null);
        // The star is found through its description, which changes to Remove once the favourite is
        // saved; WatchState reads the stored set back.
        click(root.findViewWithTag(id), "Add BBC One to favourites");
        Devices.await(() -> find(root.findViewWithTag(id), "Remove BBC One from favourites") != null);
        assertTrue(new WatchState(root.getContext()).favourites.contains(id));
    }

    @Test public void viewAllOpensTheKindsSectionFilteredToTheGroup() throws Exception {
        View root = open("/list.m3u", false);
        // BBC One takes the free number 1 and Sky News keeps its 7, which gives the range CH
        // 001–007.
        Devices.await(() -> find(root, "View all UK News") != null);
        assertTrue(Devices.shows(root, "2 titles · CH 001–007"));
        click(root, "View all UK News");
        Devices.await(() -> gridCount(root) == 2);
        // View all selects the live section and filters it to the group's 2 titles.
        assertTrue(root.findViewWithTag("section-1").isSelected());
    }

    @Test public void trendingTitlesComeFirstInDiscover() throws Exception {
        MainActivity activity = Devices.pending();
        DeviceClient client = new DeviceClient(activity);
        // Views are recorded on the service under each film's movieKey: Alpha Centauri twice and
        // Zeta Reticuli once.
        client.register("phone");
        for (String name : new String[] {"Alpha Centauri", "Zeta Reticuli", "Alpha Centauri"})
            client.movieView(new Playlist.Entry(name, "Movies", "http://h/" + name).movieKey);
        try {
            View root = load(activity, "/list.m3u");
            // Featured order follows the view counts, then falls to the first playlist entry, BBC
            // One.
            Devices.await(() -> root.findViewById(R.id.featured_title) != null);
            TextView title = root.findViewById(R.id.featured_title);
            assertEquals("Alpha Centauri", title.getText().toString());
            click(root, "Next featured title");
            assertEquals("Zeta Reticuli", title.getText().toString());
            click(root, "Next featured title");
            assertEquals("BBC One", title.getText().toString());
        } finally {
            client.clearViewing(); // the stand-in's trending spans devices; leave none for other tests
        }
    }
}
