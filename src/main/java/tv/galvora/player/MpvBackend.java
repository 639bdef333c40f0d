/*
 * Runs an mpv engine as a NativePlayer.Backend, with all of its work on the main thread. The
 * constructor writes a CA bundle, sets engine options and installs an event observer, all before
 * init. Each engine event is reposted to the main looper and turned into a state, video-output or
 * error callback. open stores the URL, position and play wish, and the load waits until surface
 * has attached a valid surface, so the two calls can come in either order. The loaded, resume and
 * wantsPlay fields carry the request across the asynchronous load until the file-loaded event
 * applies it.
 */
package tv.galvora.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.Player;

import is.xyz.mpv.MPVLib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class MpvBackend implements NativePlayer.Backend {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final NativePlayer.Events events;
    private final MPVLib mpv = MPVLib.INSTANCE;
    /**
     * loaded is true from the file-loaded event until the next open or stop. While it is false,
     * play only records wantsPlay.
     */
    private boolean loaded, released, wantsPlay;
    /**
     * resume is the start position in ms and waits for the file to load. seek resets it to 0, so
     * it is applied at most once per open.
     */
    private long resume;
    private String pendingUrl;
    private Surface surface;

    MpvBackend(Context context, NativePlayer.Events events) {
        this.events = events;
        // The bundle is copied from assets on every construction and overwrites the earlier copy.
        // A read or write failure aborts construction with IllegalStateException.
        File ca = new File(context.getFilesDir(), "mpv-cacert.pem");
        try (InputStream in = context.getAssets().open("cacert.pem");
             FileOutputStream out = new FileOutputStream(ca)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1;) out.write(buffer, 0, read);
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to prepare playback certificates", exception);
        }
        // Options are set between create and init, which ends the constructor. The TLS options
        // point certificate checks at the copied bundle.
        mpv.create(context.getApplicationContext());
        mpv.setOptionString("tls-verify", "yes");
        mpv.setOptionString("tls-ca-file", ca.getAbsolutePath());
        mpv.setOptionString("config", "no");
        mpv.setOptionString("profile", "fast");
        mpv.setOptionString("opengl-es", "yes");
        mpv.setOptionString("vo", "gpu");
        mpv.setOptionString("gpu-context", "android");
        mpv.setOptionString("hwdec", "no");
        mpv.setOptionString("ao", "audiotrack");
        mpv.setOptionString("idle", "yes");
        mpv.setOptionString("force-window", "no");
        mpv.setOptionString("keep-open", "no");
        mpv.setOptionString("user-agent", PlaybackOptions.userAgent());
        mpv.setOptionString("network-timeout", "15");
        mpv.setOptionString("demuxer-max-bytes", "50331648");
        mpv.setOptionString("cache-secs", "15");
        mpv.setOptionString("msg-level", "all=no");
        // mpv event ids: 7 end of file, 8 file loaded, 21 playback restart
        MPVLib.observer(event -> handler.post(() -> {
            if (released) return;
            if (event == 8) {
                loaded = true;
                // The pause flag follows the latest play wish, which may have changed since open
                // was called.
                if (resume > 0) seek(resume);
                mpv.setPropertyBoolean("pause", !wantsPlay);
                events.state(Player.STATE_READY);
            } else if (event == 21) {
                events.state(Player.STATE_READY);
                events.videoOutput();
            } else if (event == 7 && pendingUrl == null) {
                // With keep-open off the engine unloads a file at its end, which clears
                // eof-reached, and goes idle. So an end after the file loaded, or eof-reached,
                // means normal completion; idle without either means the source failed. After
                // 500 ms the engine's flags are read again. Both released and pendingUrl are
                // checked again because either can change during the delay.
                boolean completed = loaded;
                handler.postDelayed(() -> {
                    if (released || pendingUrl != null) return;
                    if (completed || Boolean.TRUE.equals(mpv.getPropertyBoolean("eof-reached"))) {
                        events.state(Player.STATE_ENDED);
                    } else if (Boolean.TRUE.equals(mpv.getPropertyBoolean("idle-active"))) {
                        events.error();
                    }
                }, 500);
            }
        }));
        mpv.init();
    }

    /**
     * Resetting loaded makes play calls made before the new file loads only record the wish.
     * Without a surface the load is deferred.
     */
    public void open(String url, long position, boolean play) {
        pendingUrl = url;
        resume = position;
        wantsPlay = play;
        loaded = false;
        loadPending();
    }

    private void loadPending() {
        String url = pendingUrl;
        // With no surface attached this returns, and surface calls it again after attaching.
        // Clearing pendingUrl before loadfile marks the request as used, so end events are no
        // longer ignored.
        if (url == null || surface == null) return;
        pendingUrl = null;
        Map<String, String> headers = PlaybackOptions.headers();
        // Headers are read at each load, so the current User-Agent and Referer apply. If they are
        // absent, the default user agent and an empty referrer are set.
        mpv.setPropertyString("options/user-agent", PlaybackOptions.header(headers, "User-Agent", PlaybackOptions.userAgent()));
        mpv.setPropertyString("options/referrer", PlaybackOptions.header(headers, "Referer", ""));
        mpv.command(new String[]{"loadfile", url, "replace"});
    }

    /**
     * Before the file has loaded only wantsPlay changes, and the file-loaded event applies it.
     */
    public void play(boolean play) { wantsPlay = play; if (loaded) mpv.setPropertyBoolean("pause", !play); }
    public void stop() { pendingUrl = null; loaded = false; mpv.command(new String[]{"stop"}); }
    /**
     * released is set first so any event still queued is dropped. Pending posts and the observer
     * are then removed before the engine is destroyed.
     */
    public void release() { released = true; handler.removeCallbacksAndMessages(null); MPVLib.observer(null); mpv.destroy(); }

    public void surface(Surface value, int width, int height) {
        // The old surface is detached with video output set to null before a new one is attached.
        // An invalid new surface is stored but not attached.
        if (surface != value) {
            if (surface != null) { mpv.setPropertyString("vo", "null"); mpv.setOptionString("force-window", "no"); mpv.detachSurface(); }
            surface = value;
            // Attaching turns gpu output back on and starts any load that open deferred.
            if (value != null && value.isValid()) { mpv.attachSurface(value); mpv.setOptionString("force-window", "yes"); mpv.setPropertyString("vo", "gpu"); loadPending(); }
        }
        // The size is pushed on each call with positive dimensions, even for the same surface. For
        // example, 1920 by 1080 gives "1920x1080", and size 0 leaves it unchanged.
        if (value != null && width > 0 && height > 0) mpv.setPropertyString("android-surface-size", width + "x" + height);
    }

    /**
     * Milliseconds become seconds, so 12500 gives "12.5". Clearing resume keeps a load-time resume
     * from being applied after this seek.
     */
    public void seek(long position) { resume = 0; mpv.command(new String[]{"seek", Double.toString(position / 1_000d), "absolute+exact"}); }
    public void speed(float value) { mpv.setPropertyDouble("speed", value); }
    /**
     * A 0 to 1 level is scaled to mpv's percent volume, so 0.2 gives 20.
     */
    public void volume(float value) { mpv.setPropertyDouble("volume", value * 100f); }
    /**
     * A property the engine cannot report yet, such as before a file loads, reads as 0.
     */
    private double value(String name) { Double value = mpv.getPropertyDouble(name); return value == null ? 0 : value; }
    /**
     * Seconds are truncated to whole milliseconds, so 12.3456 gives 12345.
     */
    public long position() { return (long) (value("time-pos") * 1_000); }
    public long duration() { return (long) (value("duration") * 1_000); }
    public boolean seekable() { return Boolean.TRUE.equals(mpv.getPropertyBoolean("seekable")); }
    public int width() { return (int) value("width"); }
    public int height() { return (int) value("height"); }

    /**
     * For subtitles the list starts with an Off entry of id -1. Entries of the other type or
     * without an id are skipped. Names fall back from title to language to "Track <id>".
     */
    public List<NativePlayer.Track> tracks(boolean subtitles) {
        List<NativePlayer.Track> result = new ArrayList<>();
        if (subtitles) result.add(new NativePlayer.Track(-1, "Off"));
        Integer count = mpv.getPropertyInt("track-list/count");
        if (count == null) return result;
        String selected = subtitles ? "sub" : "audio";
        for (int i = 0; i < count; i++) {
            String prefix = "track-list/" + i + "/";
            if (!selected.equals(mpv.getPropertyString(prefix + "type"))) continue;
            Integer id = mpv.getPropertyInt(prefix + "id");
            if (id == null) continue;
            String title = mpv.getPropertyString(prefix + "title");
            String lang = mpv.getPropertyString(prefix + "lang");
            if (title == null) title = lang;
            if (title == null) title = "Track " + id;
            result.add(new NativePlayer.Track(id, title));
        }
        return result;
    }

    /**
     * A negative id, such as the Off entry, sets "no" and turns that track type off. Any other id
     * selects that track.
     */
    public void track(boolean subtitles, int id) { mpv.setPropertyString(subtitles ? "sid" : "aid", id < 0 ? "no" : Integer.toString(id)); }
}
