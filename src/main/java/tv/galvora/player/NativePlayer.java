/*
 * Exposes a Media3 Player on top of a Backend engine, chosen by kind or by a factory. Media3
 * commands arrive in the handle methods, which update local fields and forward to the backend. The
 * backend reports back through Events; each report is reposted to the main looper, updates
 * playback or error, and rebuilds the state. getState builds the whole snapshot from these fields
 * plus live backend queries. A 500 ms tick keeps position and size current, and audio-focus loss
 * or a noisy-audio broadcast pauses playback. Items must be set and prepared before the backend
 * opens anything, and release tears everything down once.
 */
package tv.galvora.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.SimpleBasePlayer;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Collections;
import java.util.List;

final class NativePlayer extends SimpleBasePlayer implements SurfaceHolder.Callback {
    interface BackendFactory { Backend create(Context context, Events events); }
    /**
     * Each method reposts its work to the main looper before it touches player fields.
     */
    interface Events { void state(int state); void error(); void videoOutput(); }
    /**
     * id is the backend's own track id. MpvBackend uses -1 for the subtitle Off entry.
     */
    static final class Track { final int id; final String name; Track(int id, String name) { this.id = id; this.name = name; } }

    interface Backend {
        void open(String url, long positionMs, boolean playWhenReady);
        void play(boolean playWhenReady);
        void stop();
        void release();
        void surface(Surface surface, int width, int height);
        void seek(long positionMs);
        void speed(float speed);
        void volume(float volume);
        long position();
        long duration();
        boolean seekable();
        int width();
        int height();
        List<Track> tracks(boolean subtitles);
        void track(boolean subtitles, int id);
    }

    private final Context context;
    private final AudioManager audio;
    final Backend backend;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaItem item;
    private SurfaceView surfaceView;
    private PlaybackException error;
    /**
     * prepared runs from a prepare that opens a source until stop, new items or release, and
     * backend events are ignored while it is false. playing is the play-when-ready value after the
     * audio-focus check.
     */
    private boolean prepared, playing, released, newVideoFrame;
    /**
     * playback is the state last reported by the backend. getState reports IDLE instead while
     * error is set.
     */
    private int playback = Player.STATE_IDLE;
    /**
     * start is the requested position in ms. It is reported as the position while not prepared and
     * passed to open as the resume point.
     */
    private long start;
    /**
     * volume is the level the user chose. Ducking changes only what the backend receives, so the
     * reported volume stays the same.
     */
    private float volume = 1f;
    private PlaybackParameters speed = PlaybackParameters.DEFAULT;

    /**
     * Full or transient focus loss pauses playback. Ducking lowers the chosen volume to 20%. Any
     * other change sets it back to the chosen volume.
     */
    private final AudioManager.OnAudioFocusChangeListener focus = change -> {
        // For example, a chosen 0.8 ducks to 0.16, while the stored and reported volume stays 0.8.
        if (change == AudioManager.AUDIOFOCUS_LOSS || change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            setPlayWhenReady(false);
        } else backendVolume(change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK ? volume * .2f : volume);
    };

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        // Noisy-audio broadcasts, such as headphones being unplugged, pause through the same path
        // as a user pause, which also gives up audio focus.
        @Override public void onReceive(Context c, Intent i) { setPlayWhenReady(false); }
    };

    /**
     * The state is rebuilt every 500 ms so that position and video size, which are read live from
     * the backend, reach listeners. The tick stops rescheduling after release.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (!released) {
                invalidateState();
                handler.postDelayed(this, 500);
            }
        }
    };

    NativePlayer(Context context, int kind) {
        // kind 1 selects VlcBackend, and any other value selects MpvBackend.
        this(context, (value, events) -> kind == 1 ? new VlcBackend(value, events) : new MpvBackend(value, events));
    }

    NativePlayer(Context context, BackendFactory factory) {
        super(Looper.getMainLooper());
        this.context = context.getApplicationContext();
        audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        backend = factory.create(context, new Events() {
            // Events are dropped after release or while not prepared. This keeps a late report
            // from a stopped or replaced source from changing the state.
            @Override public void state(int state) { handler.post(() -> { if (!released && prepared) { playback = state; invalidateState(); } }); }
            // A failure becomes an IO PlaybackException, which getState reports as IDLE with that
            // error.
            @Override public void error() { handler.post(() -> { if (!released && prepared) { playback = Player.STATE_IDLE; error = new PlaybackException("Native engine could not open this source.", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED); invalidateState(); } }); }
            // The first-frame flag is raised only when the backend reports a positive size. It is
            // cleared right after the single state rebuild, so later snapshots do not repeat it.
            @Override public void videoOutput() { handler.post(() -> { if (!released && prepared && backend.width() > 0 && backend.height() > 0) { newVideoFrame = true; invalidateState(); newVideoFrame = false; } }); }
        });
        // From API 33 a dynamically registered receiver needs an export flag. This system
        // broadcast is still delivered when the receiver is not exported.
        if (Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED);
        else this.context.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        handler.post(tick);
    }

    /**
     * Focus changes use this path, and it skips the backend once it has been released.
     */
    private void backendVolume(float volume) { if (!released) backend.volume(volume); }

    @Override protected State getState() {
        // After release the player reports only IDLE with no commands and does not query the
        // backend.
        if (released) return new State.Builder().setAvailableCommands(new Commands.Builder().build()).setPlaybackState(Player.STATE_IDLE).build();
        Commands.Builder commands = new Commands.Builder().addAll(
            Player.COMMAND_PLAY_PAUSE, Player.COMMAND_PREPARE, Player.COMMAND_STOP,
            Player.COMMAND_RELEASE, Player.COMMAND_SET_MEDIA_ITEM,
            Player.COMMAND_GET_CURRENT_MEDIA_ITEM, Player.COMMAND_GET_TIMELINE,
            Player.COMMAND_GET_METADATA, Player.COMMAND_GET_TRACKS,
            Player.COMMAND_SET_VIDEO_SURFACE, Player.COMMAND_GET_VOLUME,
            Player.COMMAND_SET_VOLUME, Player.COMMAND_SET_SPEED_AND_PITCH,
            Player.COMMAND_GET_AUDIO_ATTRIBUTES);
        // Duration and the seek commands are offered only while prepared and seekable with a
        // positive duration. A stream reporting duration 0 gets no seek commands.
        long duration = prepared ? backend.duration() : 0;
        boolean seekable = prepared && backend.seekable() && duration > 0;
        if (seekable) commands.addAll(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK,
            Player.COMMAND_SEEK_FORWARD, Player.COMMAND_SEEK_TO_DEFAULT_POSITION);
        // Position is a supplier read at each query: the backend position floored at 0 while
        // prepared, and start otherwise. An error forces IDLE whatever the backend reported last.
        State.Builder state = new State.Builder()
            .setAvailableCommands(commands.build())
            .setPlaybackState(error != null ? Player.STATE_IDLE : playback)
            .setPlayWhenReady(playing, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            .setPlayerError(error)
            .setPlaybackParameters(speed)
            .setVolume(volume)
            .setNewlyRenderedFirstFrame(newVideoFrame)
            .setContentPositionMs(() -> prepared && !released ? Math.max(0, backend.position()) : start)
            .setSeekBackIncrementMs(10000L)
            .setSeekForwardIncrementMs(10000L)
            .setVideoSize(new VideoSize(Math.max(0, backend.width()), Math.max(0, backend.height())));
        if (item != null) {
            // Duration goes from ms to µs, so 90000 gives 90000000. A value of 0 or less is
            // reported as unknown.
            MediaItemData.Builder data = new MediaItemData.Builder(item.mediaId)
                .setMediaItem(item)
                .setTracks(videoTracks())
                .setIsSeekable(seekable)
                .setDurationUs(duration > 0 ? duration * 1_000 : C.TIME_UNSET);
            // Streams without a known duration are reported as live.
            if (!seekable && duration <= 0) data.setLiveConfiguration(MediaItem.LiveConfiguration.UNSET);
            state.setPlaylist(Collections.singletonList(data.build())).setCurrentMediaItemIndex(0);
        }
        return state.build();
    }

    /**
     * A single raw-video track is built from the backend's reported size so that track-aware UI
     * sees video. Without a prepared source and a positive size there are no tracks.
     */
    private Tracks videoTracks() {
        int width = prepared ? backend.width() : 0, height = prepared ? backend.height() : 0;
        if (width <= 0 || height <= 0) return Tracks.EMPTY;
        Format format = new Format.Builder()
            .setId("native-video")
            .setSampleMimeType(MimeTypes.VIDEO_RAW)
            .setWidth(width)
            .setHeight(height)
            .build();
        return new Tracks(Collections.singletonList(new Tracks.Group(
            new TrackGroup("native-video", format),
            false,
            new int[]{C.FORMAT_HANDLED},
            new boolean[]{true})));
    }

    /**
     * Only the first item is kept. The backend is stopped and prepared is cleared, so its events
     * are ignored until prepare. TIME_UNSET becomes 0 and negative positions clamp to 0.
     */
    @Override protected ListenableFuture<?> handleSetMediaItems(List<MediaItem> items, int index, long position) {
        prepared = false;
        newVideoFrame = false;
        backend.stop();
        item = items.isEmpty() ? null : items.get(0);
        start = position == C.TIME_UNSET ? 0 : Math.max(0, position);
        error = null;
        playback = Player.STATE_IDLE;
        return Futures.immediateVoidFuture();
    }

    @Override protected ListenableFuture<?> handlePrepare() {
        // Without an item, or a local configuration that holds its URI, prepare does nothing and
        // the state stays IDLE.
        if (item == null || item.localConfiguration == null) return Futures.immediateVoidFuture();
        prepared = true;
        error = null;
        playback = Player.STATE_BUFFERING;
        // Passing start and the current play wish means seeks and play calls made before prepare
        // take effect.
        backend.open(item.localConfiguration.uri.toString(), start, playing);
        return Futures.immediateVoidFuture();
    }

    @Override protected ListenableFuture<?> handleSetPlayWhenReady(boolean value) {
        playing = value;
        // Playing requires audio focus. If focus is refused, playing stays false and listeners see
        // play-when-ready false.
        if (playing) { if (audio.requestAudioFocus(focus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) playing = false; }
        else audio.abandonAudioFocus(focus);
        // Before prepare the backend is not touched, and open later receives the stored value.
        if (prepared) backend.play(playing);
        return Futures.immediateVoidFuture();
    }

    /**
     * With prepared cleared, events that the stop triggers later are ignored.
     */
    @Override protected ListenableFuture<?> handleStop() { prepared = false; backend.stop(); playback = Player.STATE_IDLE; return Futures.immediateVoidFuture(); }

    @Override protected ListenableFuture<?> handleSeek(int itemIndex, long position, int command) {
        // start follows the target so the position is right before prepare and is reused by a
        // later open. The backend is told in every case.
        start = position == C.TIME_UNSET ? 0 : Math.max(0, position);
        backend.seek(start);
        return Futures.immediateVoidFuture();
    }

    @Override protected ListenableFuture<?> handleSetPlaybackParameters(PlaybackParameters value) {
        speed = value;
        backend.speed(value.speed);
        return Futures.immediateVoidFuture();
    }

    @Override protected ListenableFuture<?> handleSetVolume(float value) { volume = value; backend.volume(value); return Futures.immediateVoidFuture(); }

    @Override protected ListenableFuture<?> handleSetVideoOutput(Object output) {
        // Any earlier output is detached first. A plain Surface is passed with no size.
        clearSurface();
        if (output instanceof SurfaceView) {
            surfaceView = (SurfaceView) output;
            surfaceView.getHolder().addCallback(this);
            SurfaceHolder holder = surfaceView.getHolder();
            // SurfaceHolder callbacks fire only for later changes, so a surface that is already
            // valid is attached at once.
            if (holder.getSurface() != null && holder.getSurface().isValid()) surfaceCreated(holder);
        } else if (output instanceof Surface) backend.surface((Surface) output, 0, 0);
        return Futures.immediateVoidFuture();
    }

    @Override protected ListenableFuture<?> handleClearVideoOutput(Object output) { clearSurface(); return Futures.immediateVoidFuture(); }

    /**
     * Removing the callback stops the old view's later surface events from reaching the backend,
     * and then the backend's surface is detached.
     */
    private void clearSurface() {
        newVideoFrame = false;
        if (surfaceView != null) { surfaceView.getHolder().removeCallback(this); surfaceView = null; }
        backend.surface(null, 0, 0);
    }

    /**
     * Each callback is guarded by released, because the backend has been released once
     * handleRelease has run.
     */
    @Override public void surfaceCreated(SurfaceHolder holder) { if (!released) backend.surface(holder.getSurface(), holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height()); }
    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) { if (!released) backend.surface(holder.getSurface(), width, height); }
    @Override public void surfaceDestroyed(SurfaceHolder holder) { if (!released) backend.surface(null, 0, 0); }

    /**
     * Runs only once; later calls return at once. Fields are reset and the tick and queued events
     * are removed before teardown. The backend is released last, after its surface is detached.
     */
    @Override protected ListenableFuture<?> handleRelease() {
        if (released) return Futures.immediateVoidFuture();
        released = true;
        prepared = false;
        playing = false;
        playback = Player.STATE_IDLE;
        handler.removeCallbacksAndMessages(null);
        audio.abandonAudioFocus(focus);
        context.unregisterReceiver(noisy);
        clearSurface();
        backend.release();
        return Futures.immediateVoidFuture();
    }
}
