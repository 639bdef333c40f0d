/*
 * Plays media through LibVLC behind NativePlayer.Backend and maps VLC events onto Media3 Player
 * states and Events callbacks. One LibVLC instance and one MediaPlayer are created up front and
 * reused for every open. open records a start offset and whether playback is wanted, then always
 * starts playing. The first Playing event applies the seek and, if needed, pauses. release tears
 * everything down and must be the last call.
 */
package tv.galvora.player;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;

final class VlcBackend implements NativePlayer.Backend
{
    private final LibVLC lib;
    private final MediaPlayer player;
    /**
     * Pending start offset in ms, applied by the Playing event; 0 means none.
     */
    private long resume;
    private boolean wantsPlay;
    /**
     * The surface currently attached, compared by identity so an unchanged surface is not
     * reattached.
     */
    private Surface surface;

    VlcBackend(Context ctx, NativePlayer.Events events)
    {
        ArrayList<String> options = new ArrayList<>(Arrays.asList(
                "--network-caching=2500",
                "--http-user-agent=" + PlaybackOptions.userAgent(),
                "--no-video-title-show", "--no-stats"));
        // Uses the application context so the library instance is not tied to one activity.
        lib = new LibVLC(ctx.getApplicationContext(), options);
        player = new MediaPlayer(lib);
        player.setEventListener((event) -> {
            if (event.type == MediaPlayer.Event.Playing) {
                // The offset is applied only once the stream is seekable. Until then it stays set
                // and is retried on a later Playing event.
                if (resume > 0 && player.isSeekable()) { player.setTime(resume); resume = 0; }
                // Playback always starts, so open with play false plays briefly before this pause.
                if (!wantsPlay) player.pause();
                events.state(Player.STATE_READY);
            } else if (event.type == MediaPlayer.Event.Paused) events.state(Player.STATE_READY);
            else if (event.type == MediaPlayer.Event.Buffering)
                events.state(event.getBuffering() < 100f ? Player.STATE_BUFFERING : Player.STATE_READY);
            else if (event.type == MediaPlayer.Event.EndReached) events.state(Player.STATE_ENDED);
            else if (event.type == MediaPlayer.Event.EncounteredError) events.error();
            else if (event.type == MediaPlayer.Event.Vout && event.getVoutCount() > 0) events.videoOutput();
        });
    }

    /**
     * A missing User-Agent header falls back to the default agent, and a missing Referer becomes
     * an empty referrer. Hardware decoding is enabled but not forced. The Media is released right
     * after setMedia because the player keeps its own reference.
     */
    @Override public void open(String mrl, long offset, boolean play)
    {
        resume = offset;
        wantsPlay = play;
        Media media = new Media(lib, Uri.parse(mrl));
        Map<String, String> headers = PlaybackOptions.headers();
        media.addOption(":http-user-agent=" + PlaybackOptions.header(headers, "User-Agent", PlaybackOptions.userAgent()));
        media.addOption(":http-referrer=" + PlaybackOptions.header(headers, "Referer", ""));
        media.setHWDecoderEnabled(true, false);
        media.addOption(":network-caching=2500");
        player.setMedia(media);
        media.release();
        player.play();
    }

    /**
     * Records the intent as well, so a Playing event still in flight does not undo a later choice.
     */
    @Override public void play(boolean play)
    {
        wantsPlay = play;
        if (play) player.play(); else player.pause();
    }
    @Override public void stop() { player.stop(); }
    /**
     * The listener is cleared first so stop sends no events during teardown. The player is
     * released before the LibVLC instance it was built from.
     */
    @Override public void release()
    {
        player.setEventListener(null); player.stop();
        player.getVLCVout().detachViews(); player.release(); lib.release();
    }
    /**
     * A new surface first detaches the old views. A null or invalid surface leaves output
     * detached. The window size updates on every call with positive dimensions, even when the
     * surface is unchanged, e.g. after a resize.
     */
    @Override public void surface(Surface value, int width, int height)
    {
        if (surface != value) {
            player.getVLCVout().detachViews();
            surface = value;
            if (value != null && value.isValid()) {
                player.getVLCVout().setVideoSurface(value, null);
                player.getVLCVout().attachViews();
            }
        }
        if (value != null && width > 0 && height > 0)
            player.getVLCVout().setWindowSize(width, height);
    }
    /**
     * Clears any pending offset so a later Playing event does not jump back to it.
     */
    @Override public void seek(long ms) { resume = 0; player.setTime(ms); }
    @Override public void speed(float value) { player.setRate(value); }
    /**
     * Scales 0..1 to VLC's percentage, e.g. 0.5 gives 50.
     */
    @Override public void volume(float value) { player.setVolume(Math.round(value * 100)); }
    @Override public long position() { return player.getTime(); }
    @Override public long duration() { return player.getLength(); }
    @Override public boolean seekable() { return player.isSeekable(); }
    /**
     * Returns the first video track, or null when there is no media or no video track. The media
     * returned by getMedia is released in finally.
     */
    private IMedia.VideoTrack video()
    {
        IMedia media = player.getMedia();
        if (media == null) return null;
        try {
            for (int i = 0; i < media.getTrackCount(); i++) {
                IMedia.Track track = media.getTrack(i);
                if (track instanceof IMedia.VideoTrack) return (IMedia.VideoTrack) track;
            }
        } finally { media.release(); }
        return null;
    }
    /**
     * Both width and height read 0 until a video track is known.
     */
    @Override public int width() { IMedia.VideoTrack t = video(); return t == null ? 0 : t.width; }
    @Override public int height() { IMedia.VideoTrack t = video(); return t == null ? 0 : t.height; }
    /**
     * Returns an empty list when VLC reports no tracks. Each id can be passed back to track.
     */
    @Override public List<NativePlayer.Track> tracks(boolean subtitles)
    {
        ArrayList<NativePlayer.Track> out = new ArrayList<>();
        MediaPlayer.TrackDescription[] src = subtitles ? player.getSpuTracks() : player.getAudioTracks();
        if (src != null) for (MediaPlayer.TrackDescription t : src) out.add(new NativePlayer.Track(t.id, t.name));
        return out;
    }
    @Override public void track(boolean subtitles, int id)
    {
        if (subtitles) player.setSpuTrack(id);
        else player.setAudioTrack(id);
    }
}
