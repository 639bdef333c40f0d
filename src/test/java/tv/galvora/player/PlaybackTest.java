/*
 * Drives MainActivity end to end under Robolectric against a MockWebServer that serves an M3U
 * playlist, an Xtream-style player_api.php and throttled WAV media, and checks playback, controls,
 * channel switching, reconnects, series and engine fallback. Each test activates the app through
 * library(), opens a section and clicks an entry through play() or click(), then waits with
 * Devices.await for the PlaybackScreen's player to reach ready. The dispatcher appends every
 * request to requests, which count() and the header checks read back. tearDown destroys the
 * activity before shutting the server down.
 */
package tv.galvora.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Insets;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import is.xyz.mpv.MPVLib;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.libvlc.LibVLC;

/** Playback through MainActivity: play, player controls, engines, series. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Media paths are relative, and the tests find them as absolute server URLs. World News
     * carries tvg-chno 7 and per-entry referrer and user-agent options, Closed Channel points at a
     * path the dispatcher answers with 404, and Short Wave at the two-second file.
     */
    private static final String M3U = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-chno=\"7\" group-title=\"News\",World News\n#EXTVLCOPT:http-referrer=https://ref.example/\n"
            + "#EXTVLCOPT:http-user-agent=EntryAgent/2\n/media/news.wav\n"
            + "#EXTINF:-1 group-title=\"News\",Sport One\n/media/sport.wav\n"
            + "#EXTINF:-1 group-title=\"News\",Closed Channel\n/media/closed.wav\n"
            + "#EXTINF:-1 group-title=\"Movies\",Harbour Lights Galvora Test\n/media/harbour.wav\n"
            + "#EXTINF:-1 group-title=\"Radio\",Short Wave\n/media/short.wav\n";
    /**
     * Sixty seconds leaves room to resume and seek; the two-second SHORT file ends quickly in the
     * reconnect test.
     */
    private static final byte[] WAV = wav(60), SHORT = wav(2);
    private final MockWebServer server = new MockWebServer();
    /**
     * A copy-on-write list because MockWebServer dispatches on its own threads while the test
     * thread reads the list in count() and in stream filters.
     */
    private final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private View root;

    @Before public void setUp() throws Exception {
        Devices.start();
        server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) {
                requests.add(request);
                HttpUrl url = request.getRequestUrl();
                String path = url.encodedPath(), action = url.queryParameter("action"), series = url.queryParameter("series_id");
                if (path.equals("/list.m3u")) return new MockResponse().setBody(M3U);
                // Any .wav path except the closed channel gets media, honouring a Range header for
                // partial reads; closed.wav falls through to the 404 below.
                if (path.endsWith(".wav") && !path.contains("closed")) return media(path.contains("short") ? SHORT : WAV, request.getHeader("Range"));
                if (!path.equals("/player_api.php")) return new MockResponse().setResponseCode(404);
                // A player_api.php call without action is the account check and reports an active,
                // authenticated user.
                if (action == null) return new MockResponse().setBody("{\"user_info\":{\"auth\":1,\"status\":\"Active\"}}");
                if (action.equals("get_series"))
                    return new MockResponse().setBody("[{\"series_id\":7,\"name\":\"Night Shift\"},{\"series_id\":8,\"name\":\"Lost Reels\"}]");
                // Only series 7 has info: season key "1" holding episode 2 with id 71 and
                // extension wav, which the series test expects as a /series/u/p/71.wav request.
                if (action.equals("get_series_info") && "7".equals(series)) return new MockResponse().setBody(
                        "{\"episodes\":{\"1\":[{\"id\":\"71\",\"episode_num\":2,\"title\":\"Pilot\",\"container_extension\":\"wav\"}]}}");
                // get_series_info for any other series, such as 8, fails with 404 so the app's
                // error toast shows; any other action gets an empty list.
                return new MockResponse().setResponseCode(action.equals("get_series_info") ? 404 : 200).setBody("[]");
            }
        });
        server.start();
    }

    @After public void tearDown() throws Exception {
        // The controller is still null when a test fails before library() builds it.
        if (controller != null) controller.destroy();
        server.shutdown();
    }

    /**
     * Media3 must be the default engine, and the entry's #EXTVLCOPT options must become the media
     * request's Referer and its one and only User-Agent value.
     */
    @Test public void playingReachesReadyWithEntryHeaders() throws Exception {
        PlaybackScreen screen = play(1, "/media/news.wav");
        ready(screen);
        assertTrue(screen.player instanceof ExoPlayer);
        assertTrue(Devices.shows(screen, "ON DEMAND"));
        RecordedRequest media = requests.stream().filter(r -> r.getPath().equals("/media/news.wav")).findFirst().get();
        assertEquals(Collections.singletonList("EntryAgent/2"), media.getHeaders().values("User-Agent"));
        assertEquals("https://ref.example/", media.getHeader("Referer"));
    }

    @Test public void movieSendsViewAndResumesSavedPosition() throws Exception {
        // The saved position is keyed by Playlist.key of the absolute media URL and stored as JSON
        // in the watch preferences before the activity starts.
        String id = Playlist.key(server.url("/media/harbour.wav").toString());
        RuntimeEnvironment.getApplication().getSharedPreferences("watch", 0).edit()
                .putString("positions", new JSONObject().put(id, 20_000).toString()).commit();
        PlaybackScreen screen = play(2, "/media/harbour.wav");
        long at = ready(screen);
        assertTrue(at >= 20_000 && at < 25_000); // from the saved 20 s
        String secret = new DeviceIdentity(activity).secret;
        // Polls the service's trending list until this movie's key appears, showing the view was
        // reported under this device's secret.
        Devices.await(() -> trending(secret, screen.current.movieKey));

        // onPause pauses; the TV keys toggle and seek 10 s; onStop releases and onStart restores.
        controller.pause();
        assertFalse(screen.player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(screen.player.getPlayWhenReady());
        key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(screen.player.getPlayWhenReady());
        long paused = screen.player.getCurrentPosition();
        // Two fast-forwards and one rewind of 10 s each leave a net +10 s, which the restart check
        // expects while paused so the position does not drift.
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        controller.stop();
        assertNull(screen.player);
        controller.restart();
        // Allows 500 ms either way for where the restored player lands; it must also come back
        // paused, as it was left.
        assertEquals(paused + 10_000, ready(screen), 500);
        assertFalse(screen.player.getPlayWhenReady());
    }

    /**
     * Relies on the dispatcher's 404 for closed.wav to check the failure text and that Retry opens
     * the stream a second time.
     */
    @Test public void missingStreamShowsFailureAndRetry() throws Exception {
        PlaybackScreen screen = play(1, "/media/news.wav");
        // Previous from the first News entry wraps to the last one, Closed Channel.
        screen.view.findViewById(R.id.galvora_previous).performClick(); // the closed channel
        String message = "This channel is unavailable (HTTP 404). Choose another channel.";
        Devices.await(() -> Devices.shows(screen, message) && Devices.shows(screen, "Retry stream"));
        ArrayList<View> retry = new ArrayList<>();
        screen.findViewsWithText(retry, "Retry stream", View.FIND_VIEWS_WITH_TEXT);
        retry.get(0).performClick();
        // Exactly two requests: the first open and the retry.
        Devices.await(() -> count("/media/closed.wav") == 2 && Devices.shows(screen, message));

        // A config that is no longer active releases playback.
        activity.configured(Devices.active(server.url("/list.m3u").toString(), 0, "").put("status", "expired"));
        assertNull(screen.player);
        assertNull(screen.getParent());
    }

    /**
     * Short Wave's two-second file ends soon after opening; with the default network inactive the
     * app must show the no-network message and wait.
     */
    @Test public void liveEndReconnectsAndWaitsForTheNetwork() throws Exception {
        PlaybackScreen screen = play(4, "/media/short.wav");
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setDefaultNetworkActive(false);
        Devices.await(() -> Devices.shows(screen, "No network connection. Playback will retry when your connection returns."));
        // The request count when the network drops, so the waits below measure only reconnect
        // attempts.
        int opened = count("/media/short.wav");
        // The network returns, with the internet capability Robolectric's default network lacks.
        shadowOf(connectivity).setDefaultNetworkActive(true);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setNetworkCapabilities(network,
                new NetworkCapabilities.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build());
        // Delivers onAvailable to every callback the app registered, which must trigger the first
        // reopen.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onAvailable(network);
        Devices.await(() -> count("/media/short.wav") == opened + 1);
        // After the reopened file ends again the counter shows the first of three attempts, and
        // one more request follows.
        Devices.await(() -> Devices.shows(screen, "Reconnecting… 1/3"));
        Devices.await(() -> count("/media/short.wav") == opened + 2);
    }

    /**
     * News holds three entries in playlist order, so stepping wraps both ways: previous from World
     * News gives Closed Channel, next returns, and the channel keys move the same way.
     */
    @Test public void channelsStepWrapAndList() throws Exception {
        PlaybackScreen screen = play(1, "/media/news.wav");
        screen.view.findViewById(R.id.galvora_previous).performClick();
        assertEquals("Closed Channel", title(screen));
        screen.view.findViewById(R.id.galvora_next).performClick();
        assertEquals("World News", title(screen));
        key(KeyEvent.KEYCODE_CHANNEL_UP);
        assertEquals("Sport One", title(screen));
        key(KeyEvent.KEYCODE_CHANNEL_DOWN);
        assertEquals("World News", title(screen));

        screen.view.findViewById(R.id.galvora_channels).performClick();
        // Labels are three-digit channel numbers, World News using its tvg-chno 7 and the others 1
        // and 2 in list order; picking item 1 switches to Sport One.
        AlertDialog list = dialog("Channels");
        assertArrayEquals(new CharSequence[] {"007  World News", "001  Sport One", "002  Closed Channel"},
                shadowOf(list).getItems());
        shadowOf(list).clickOnItem(1);
        assertEquals("Sport One", title(screen));

        // Window insets pad the overlay; a rotation keeps playing and lays the overlay out again.
        ((ViewGroup) root).getChildAt(0).dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(5, 6, 7, 8)).build());
        View overlay = screen.view.findViewById(R.id.galvora_overlay);
        // Insets of left 5, top 6, right 7 and bottom 8 must reach the overlay as padding in that
        // order.
        assertEquals("5 6 7 8", overlay.getPaddingLeft() + " " + overlay.getPaddingTop() + " " + overlay.getPaddingRight() + " " + overlay.getPaddingBottom());
        View group = screen.view.findViewById(R.id.galvora_group);
        assertEquals(View.VISIBLE, group.getVisibility());
        Player player = screen.player;
        // Landscape hides the group label, while the same player instance and the same activity
        // afterwards show playback carried on through the configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals(View.GONE, group.getVisibility());
        assertTrue(screen.getParent() != null && screen.player == player && activity == controller.get());
    }

    /**
     * Runs as a television device, where returning to the library must move focus back to the
     * played entry's tile, whose star then reflects the favourite just added.
     */
    @Config(qualifiers = "television")
    @Test public void backToLibraryRestoresFocusAndFavourite() throws Exception {
        PlaybackScreen screen = play(1, "/media/sport.wav");
        screen.view.findViewById(R.id.galvora_favourite).performClick();
        activity.onBackPressed();
        assertNull(screen.getParent());
        assertNull(screen.player);
        assertEquals(View.VISIBLE, root.findViewWithTag("browse").getVisibility());
        // Focus is restored asynchronously, so it is polled until the focused view's tag equals
        // the entry id.
        Devices.await(() -> root.findFocus() != null && screen.current.id.equals(root.findFocus().getTag()));
        ArrayList<View> star = new ArrayList<>();
        root.findFocus().findViewsWithText(star, "Remove Sport One from favourites", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, star.size());
    }

    /**
     * Section 3 of the get.php link lists series; series 8 has no info and must show the toast,
     * while series 7 lists its one episode as season, episode and title.
     */
    @Test public void seriesEpisodePlaysAndFailureShows() throws Exception {
        library("/get.php?username=u&password=p", 3);
        String base = server.url("/player_api.php?username=u&password=p&action=get_series_info&series_id=").toString();
        click(base + "8");
        Devices.await(() -> "Provider API unavailable".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        click(base + "7");
        AlertDialog episodes = dialog("Night Shift");
        assertArrayEquals(new CharSequence[] {"S1 · E2 · Pilot"}, shadowOf(episodes).getItems());
        shadowOf(episodes).clickOnItem(0);
        ready(screen());
        // One request for the episode's URL, built from the username, password, episode id and
        // extension, shows it was opened once.
        assertEquals(1, count("/series/u/p/71.wav"));
    }

    /**
     * Engine item 1 fails to start and must fall back to Media3 with a toast; item 2 gives a
     * NativePlayer backed by MPVLib that receives the entry's URL and headers once it has a
     * surface.
     */
    @Test public void vlcFallsBackToMedia3AndMpvPlays() throws Exception {
        PlaybackScreen screen = play(1, "/media/news.wav");
        ready(screen);
        // libvlc exits the process when its native libraries are missing; marked loaded, its first
        // native call fails with a LinkageError instead, as a broken native engine does.
        Field loaded = LibVLC.class.getDeclaredField("sLoaded");
        loaded.setAccessible(true);
        // The field is static, so the instance argument is null.
        loaded.setBoolean(null, true);
        engine(screen, 1);
        assertEquals("This engine could not start. Using Media3.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.player instanceof ExoPlayer);
        ready(screen);

        engine(screen, 2);
        assertTrue(screen.player instanceof NativePlayer);
        // The platform creates the SurfaceView's surface; Robolectric's holder has none.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Answers getSurface with the real surface and null for every other method.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null);
        // Calling surfaceChanged on each registered callback with a 640×360 size gives the native
        // player a surface to start on, after which it reports ready.
        for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) screen.view.getVideoSurfaceView()).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceChanged(holder, 1, 640, 360);
        ready(screen);
        assertTrue(Devices.shows(screen, "LIVE"));
        // mpv must see the absolute URL plus the entry's user agent and referrer as properties.
        assertEquals(server.url("/media/news.wav").toString(), MPVLib.INSTANCE.getPropertyString("path"));
        assertEquals("EntryAgent/2", MPVLib.INSTANCE.getPropertyString("user-agent"));
        assertEquals("https://ref.example/", MPVLib.INSTANCE.getPropertyString("referrer"));
        surface.release();
    }

    /** Activates with a playlist link on the test server and opens a browse section. */
    private void library(String link, int section) throws Exception {
        // setup() runs create, start and resume; the app first shows a pairing code, so that is
        // awaited before activation.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        root = activity.findViewById(android.R.id.content);
        Devices.await(() -> root.findViewWithTag("pairing-code") != null);
        // Expiry is 30 days ahead: 30 × 86,400,000 = 2,592,000,000 ms, past the int range, hence
        // the long literal.
        activity.configured(Devices.active(server.url(link).toString(), System.currentTimeMillis() + 30 * 86_400_000L, "ConfigAgent/1"));
        Devices.await(() -> root.findViewWithTag("browse") != null);
        // Section tiles are tagged section-N, and the number picks which browse section opens.
        root.findViewWithTag("section-" + section).performClick();
    }

    private void click(String url) throws Exception {
        // Entry tiles are tagged with Playlist.key of the entry's absolute URL, so the same key
        // finds the tile once the list has loaded.
        String id = Playlist.key(url);
        Devices.await(() -> root.findViewWithTag(id) != null);
        root.findViewWithTag(id).performClick();
    }

    private PlaybackScreen play(int section, String path) throws Exception {
        library("/list.m3u", section);
        click(server.url(path).toString());
        return screen();
    }

    private PlaybackScreen screen() {
        // The content root's first child holds the app's stacked layers; the player is whichever
        // child is a PlaybackScreen.
        ViewGroup layers = (ViewGroup) ((ViewGroup) root).getChildAt(0);
        for (int i = 0; i < layers.getChildCount(); i++)
            if (layers.getChildAt(i) instanceof PlaybackScreen) return (PlaybackScreen) layers.getChildAt(i);
        throw new AssertionError("No player shown");
    }

    /** Waits for the screen's current player to report ready; returns its position then. */
    private static long ready(PlaybackScreen screen) throws Exception {
        // Binds to the player present now; after an engine switch the caller calls ready again for
        // the new one.
        Player player = screen.player;
        // An already ready player gives its position at once, since the listener fires only on a
        // later change; -1 marks not yet ready, and the one-element array lets the listener write
        // it.
        long[] at = {player.getPlaybackState() == Player.STATE_READY ? player.getCurrentPosition() : -1};
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Only the first ready transition is recorded.
                if (state == Player.STATE_READY && at[0] < 0) at[0] = player.getCurrentPosition();
            }
        });
        Devices.await(() -> at[0] >= 0);
        return at[0];
    }

    /** Picks an engine in the player's settings. */
    private static void engine(PlaybackScreen screen, int engine) throws Exception {
        screen.view.findViewById(R.id.galvora_settings).performClick();
        // Item 3 of the settings list opens the engine chooser; engine is that chooser's item
        // index.
        shadowOf(dialog("Playback settings")).clickOnItem(3);
        shadowOf(dialog("Playback engine")).clickOnItem(engine);
    }

    private static AlertDialog dialog(String title) throws Exception {
        AlertDialog[] found = new AlertDialog[1];
        Devices.await(() -> {
            // Polls the shown dialogs; if several showing AlertDialogs share the title, the last
            // in the list wins.
            for (Dialog shown : ShadowDialog.getShownDialogs())
                if (shown instanceof AlertDialog && shown.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                    found[0] = (AlertDialog) shown;
            return found[0] != null;
        });
        return found[0];
    }

    private static String title(PlaybackScreen screen) {
        // The title the current media item carries, compared by the tests with the playlist entry
        // names.
        return String.valueOf(screen.player.getCurrentMediaItem().mediaMetadata.title);
    }

    private void key(int code) {
        // A key-down alone is what the tests send to reach the activity's key handling.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    private int count(String path) {
        // Exact match on the request path, query string included.
        return (int) requests.stream().filter(request -> request.getPath().equals(path)).count();
    }

    private static boolean trending(String secret, String movieKey) {
        try {
            // The key is looked for as a quoted JSON string in the array's text, so a key that is
            // only part of another does not match.
            return Service.call("trending", "GET", null, secret).getJSONArray("movieKeys").toString().contains('"' + movieKey + '"');
        } catch (Exception error) {
            throw new AssertionError(error);
        }
    }

    /** The WAV from a requested offset, about eight times as fast as it plays. */
    private static MockResponse media(byte[] wav, String range) {
        // A header such as bytes=20000- gives from 20000; without Range the whole file is sent.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
        // 16,000 bytes every 250 ms is 64,000 bytes per second against the 8,000 bytes per second
        // the audio plays, so eight times real time.
        MockResponse response = new MockResponse().setHeader("Content-Type", "audio/wav")
                .setBody(new Buffer().write(wav, from, wav.length - from)).throttleBody(16_000, 250, TimeUnit.MILLISECONDS);
        // A ranged request answers 206 with Content-Range, for example bytes 20000-480043/480044
        // for the 60 s file (44-byte header plus 480,000 data bytes).
        return from == 0 ? response : response.setResponseCode(206)
                .setHeader("Content-Range", "bytes " + from + "-" + (wav.length - 1) + "/" + wav.length);
    }

    /** A WAV of the given seconds: 8 kHz, 8-bit mono silence. */
    private static byte[] wav(int seconds) {
        // One byte per sample at 8,000 samples per second: 60 s is 480,000 data bytes after the
        // 44-byte header.
        int size = 8000 * seconds;
        ByteBuffer out = ByteBuffer.allocate(44 + size).order(ByteOrder.LITTLE_ENDIAN);
        // RIFF layout: the RIFF size counts the file minus its first 8 bytes (36 + data), then a
        // 16-byte fmt chunk with PCM format 1, one channel, 8,000 Hz, 8,000 bytes per second,
        // 1-byte blocks and 8 bits, then the data length; 0x80 is the midpoint of unsigned 8-bit
        // PCM.
        out.put("RIFF".getBytes()).putInt(36 + size).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(size);
        while (out.hasRemaining()) out.put((byte) 0x80);
        return out.array();
    }
}
