package tv.galvora.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;

import is.xyz.mpv.MPVLib;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules playback rests on: recovery pacing, failure wording, headers, the native engines. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    @Test public void recoveryPacesAttemptsAndDetectsStalls() {
        StreamRecovery recovery = new StreamRecovery();
        recovery.start(0);
        assertEquals(1500, recovery.retryDelay(0));
        assertEquals(3000, recovery.retryDelay(0));
        assertEquals(6000, recovery.retryDelay(0));
        assertEquals(-1, recovery.retryDelay(0));
        recovery.start(0);
        assertEquals(1500, recovery.retryDelay(0));
        // 60 s of steady playing progress restores the budget.
        for (long now = 2_000; now < 62_000; now += 2_000) recovery.stalled(now, now, now, true, true);
        assertEquals(1, recovery.attempts());
        recovery.stalled(62_000, 62_000, 62_000, true, true);
        assertEquals(0, recovery.attempts());

        // Nothing counts while playback is not meant to run; then 45 s before the stream first
        // played, 30 s once it has (kept across a reopen).
        recovery.start(0);
        assertFalse(recovery.stalled(100_000, 0, 0, true, false));
        assertFalse(recovery.stalled(144_999, 0, 0, true, true));
        assertTrue(recovery.stalled(145_000, 0, 0, true, true));
        recovery.stalled(147_000, 2_000, 2_000, true, true);
        recovery.reopening(150_000);
        assertFalse(recovery.stalled(179_999, 0, 0, true, true));
        assertTrue(recovery.stalled(180_000, 0, 0, true, true));

        // While buffering, buffer growth within 15 s defers a stall, up to 60 s without progress.
        recovery.start(0);
        assertFalse(recovery.stalled(50_000, 0, 1_000, false, true));
        assertFalse(recovery.stalled(59_999, 0, 2_000, false, true));
        assertTrue(recovery.stalled(60_000, 0, 3_000, false, true));
        recovery.start(0);
        recovery.stalled(30_000, 0, 1_000, false, true);
        assertTrue(recovery.stalled(45_000, 0, 1_000, false, true));
    }

    @Test public void failuresMapToRetryAndWording() {
        for (int status : new int[] {408, 429, 500, 599}) assertTrue(StreamFailure.retryable(status));
        for (int status : new int[] {401, 403, 404, 410, 451, 456, 499, 600}) assertFalse(StreamFailure.retryable(status));
        assertTrue(StreamFailure.message(456).startsWith("The provider did not deliver this stream (HTTP 456)."));
        assertTrue(StreamFailure.message(451).startsWith("The provider rejected this connection (HTTP 451)."));
        assertEquals("This channel is unavailable (HTTP 410). Choose another channel.", StreamFailure.message(410));
        assertTrue(StreamFailure.message(429).startsWith("The provider is limiting connections (HTTP 429)."));
        assertTrue(StreamFailure.message(502).startsWith("The provider could not serve this stream (HTTP 502)."));
    }

    @Test public void optionsSanitizeHeadersAndChooseTheAgent() throws Exception {
        Map<String, String> raw = new LinkedHashMap<>();
        raw.put("http-user-agent", "Entry/1");
        raw.put("http-referrer", "ftp://ref.example/");
        raw.put("X-Forwarded-For", "10.0.0.1");
        raw.put("REFERER", " https://ref.example/a ");
        raw.put("user-agent", "Entry/2");
        Map<String, String> clean = PlaybackOptions.sanitized(raw);
        assertEquals("[User-Agent, Referer]", clean.keySet().toString());
        assertEquals("Entry/2", clean.get("User-Agent"));
        assertEquals("https://ref.example/a", clean.get("Referer"));
        for (String referer : new String[] {"https://u:p@ref.example/", "/relative", "https://ref.example/\u00e9"})
            assertEquals("", PlaybackOptions.clean("Referer", referer));
        String longPath = "https://ref.example/" + "a".repeat(2000);
        assertEquals(longPath, PlaybackOptions.clean("Referer", longPath));
        assertEquals("", PlaybackOptions.clean("User-Agent", "a".repeat(257)));
        assertEquals("", PlaybackOptions.clean("User-Agent", "Agent\n"));

        PlaybackOptions.configure(context, config("Provider/3"));
        PlaybackOptions.configure(context, new JSONObject());
        PlaybackOptions.select(new Playlist.Entry("A", "News", "http://h/a"));
        assertEquals(Collections.singletonMap("User-Agent", "Provider/3"), PlaybackOptions.headers());
        PlaybackOptions.select(new Playlist.Entry("B", "News", "http://h/b", 1, 0, 0L, 0L, "", raw));
        assertEquals(clean, PlaybackOptions.headers());
        PlaybackOptions.initialize(context);
        assertEquals("Provider/3", PlaybackOptions.userAgent());
        assertTrue(PlaybackOptions.headers().isEmpty());
        PlaybackOptions.configure(context, config("Bad\u0001"));
        PlaybackOptions.initialize(context);
        assertEquals("GalvoraTV/1.4.3", PlaybackOptions.userAgent());
    }

    @Test public void nativePlayerAdaptsItsBackend() {
        Backend backend = new Backend();
        NativePlayer.Events[] events = new NativePlayer.Events[1];
        NativePlayer player = new NativePlayer(context, (value, sink) -> { events[0] = sink; return backend; });
        events[0].state(Player.STATE_READY);
        idle(0);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());

        player.setMediaItem(MediaItem.fromUri("http://h/a"), 5_000);
        player.setPlayWhenReady(true);
        player.prepare();
        assertEquals("open http://h/a 5000 true", calls.get(calls.size() - 1));
        events[0].state(Player.STATE_READY);
        idle(0);
        assertEquals(Player.STATE_READY, player.getPlaybackState());
        assertTrue(player.isCurrentMediaItemLive());
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        backend.duration = 60_000;
        backend.position = 7_000;
        idle(500);
        assertFalse(player.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM));
        backend.seekable = true;
        idle(500);
        assertFalse(player.isCurrentMediaItemLive());
        assertEquals(60_000, player.getDuration());
        assertEquals(7_000, player.getCurrentPosition());
        player.seekTo(9_000);
        assertEquals("seek 9000", calls.get(calls.size() - 1));

        // Audio focus: a transient loss pauses, ducking lowers the volume; a denied request pauses.
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals("volume 0.2", calls.get(calls.size() - 1));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.getPlayWhenReady());
        assertEquals("play false", calls.get(calls.size() - 1));
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        player.play();
        assertFalse(player.getPlayWhenReady());

        player.setVolume(.5f);
        idle(500);
        assertEquals(.5f, player.getVolume(), 0);
        events[0].error();
        idle(0);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertNotNull(player.getPlayerError());
        player.release();
        player.release();
        events[0].state(Player.STATE_READY);
        idle(0);
        assertEquals(Player.STATE_IDLE, player.getPlaybackState());
        assertEquals(1, Collections.frequency(calls, "release"));
    }

    @Test public void mpvLoadsOnceItHasASurfaceThenResumesAndReportsTheEnd() {
        NativePlayer.Events sink = new NativePlayer.Events() {
            @Override public void state(int state) { calls.add("state " + state); }
            @Override public void error() { calls.add("error"); }
            @Override public void videoOutput() { calls.add("video"); }
        };
        MpvBackend mpv = new MpvBackend(context, sink);
        mpv.open("http://h/a", 90_500, false);
        idle(0);
        assertTrue(calls.isEmpty());
        Surface surface = new Surface(new SurfaceTexture(0));
        mpv.surface(surface, 640, 360);
        idle(0);
        assertEquals("[state 3, state 3, video]", calls.toString());
        assertEquals("http://h/a", MPVLib.INSTANCE.getPropertyString("path"));
        assertEquals(90_500, mpv.position());
        assertEquals(Boolean.TRUE, MPVLib.INSTANCE.getPropertyBoolean("pause"));
        assertEquals("640x360", MPVLib.INSTANCE.getPropertyString("android-surface-size"));

        // After the engine's end of file: a loaded file or eof-reached ends playback, idle
        // without either is a failure.
        MPVLib.INSTANCE.setPropertyDouble("duration", 120);
        mpv.seek(120_000);
        idle(500);
        assertEquals("state 4", calls.get(calls.size() - 1));
        MPVLib.INSTANCE.setPropertyBoolean("eof-reached", true);
        mpv.stop();
        idle(500);
        assertEquals("state 4", calls.get(calls.size() - 1));
        MPVLib.INSTANCE.setPropertyBoolean("eof-reached", false);
        mpv.stop();
        idle(500);
        assertEquals("error", calls.get(calls.size() - 1));
        mpv.release();
        surface.release();
    }

    private static JSONObject config(String agent) throws Exception {
        return new JSONObject().put("playback", new JSONObject().put("userAgent", agent));
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Records the calls NativePlayer makes. */
    private final class Backend implements NativePlayer.Backend {
        long position, duration;
        boolean seekable;

        @Override public void open(String url, long at, boolean play) { calls.add("open " + url + " " + at + " " + play); }
        @Override public void play(boolean play) { calls.add("play " + play); }
        @Override public void stop() { calls.add("stop"); }
        @Override public void release() { calls.add("release"); }
        @Override public void surface(Surface surface, int width, int height) {}
        @Override public void seek(long at) { calls.add("seek " + at); }
        @Override public void speed(float speed) {}
        @Override public void volume(float volume) { calls.add("volume " + volume); }
        @Override public long position() { return position; }
        @Override public long duration() { return duration; }
        @Override public boolean seekable() { return seekable; }
        @Override public int width() { return 0; }
        @Override public int height() { return 0; }
        @Override public List<NativePlayer.Track> tracks(boolean subtitles) { return Collections.emptyList(); }
        @Override public void track(boolean subtitles, int id) {}
    }
}
