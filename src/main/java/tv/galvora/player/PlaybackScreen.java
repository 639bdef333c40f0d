/*
 * Plays one playlist entry at a time in a full-screen Media3 PlayerView and keeps it running
 * through stalls, errors and network loss. play() sets the current entry and either resumes the
 * existing player or calls prepareCurrent(), which builds a player on first use and loads the
 * item. When watch.engine is positive it tries NativePlayer first, otherwise it builds ExoPlayer.
 * Listener callbacks and a two-second watchdog route failures to reconnect(), which posts
 * retryStream on the main-thread handler after a delay from StreamRecovery, or to stopRecovery(),
 * which shows the status box with a retry button. The flags retryPending, recoveryStopped,
 * waitingForNetwork and wantsPlay are shared by all these paths and decide whether another retry
 * may be queued.
 */
package tv.galvora.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.OptIn;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class PlaybackScreen extends FrameLayout {
    /**
     * Callbacks into the owning screen. authorized() is checked before a stream is opened, retried
     * or restored. playbackReport has an empty default; it is called once with success true when a
     * freshly prepared stream first reaches READY, and with the HTTP status (0 if none) and the
     * Media3 error code on each player error.
     */
    interface Host { boolean authorized(); void channel(int step); void library(); void channels(); void favouritesChanged(); default void playbackReport(int status, int error, String engine, boolean success) {} }
    private final Activity activity; private final WatchState watch; private final Host host; final PlayerView view; private final TextView title, group, info; private final ImageButton favourite; private final LinearLayout statusBox; private final ProgressBar spinner; private final TextView status; private final Button retry;
    /**
     * The main-looper handler carries both the watchdog and the delayed retry. waitingForNetwork
     * marks a reconnect parked until connectivity returns. reportedReady limits the success report
     * to one per prepareCurrent().
     */
    private final Handler handler = new Handler(Looper.getMainLooper()); private final StreamRecovery recovery = new StreamRecovery(); private final NetworkWatch network; private boolean waitingForNetwork, reportedReady;
    /**
     * resumePosition is in milliseconds, and only a positive value is used as a start position.
     * pictureMode cycles 0 to 2. The watchdog reposts itself every 2 s from createPlayer() until
     * release() removes it; it also stops once player is null.
     */
    Player player; Playlist.Entry current; private DefaultTrackSelector selector; private long resumePosition; private int pictureMode; private boolean retryPending, recoveryStopped; private final Runnable streamWatchdog = new Runnable() {
        @Override public void run() {
            if (player == null) return;
            int state=player.getPlaybackState();
            // A stall only counts as worth recovering when all of these hold: the view is shown,
            // playback is authorized and wanted, no retry is pending or stopped, no ad or
            // suppression is active, and the player is ready or buffering. StreamRecovery.stalled
            // weighs this flag together with the clock, the positions and readiness.
            boolean healthy=isShown() && host.authorized() && wantsPlay && player.getPlayWhenReady()
                && !retryPending && !recoveryStopped && !player.isPlayingAd() && player.getPlaybackSuppressionReason()==Player.PLAYBACK_SUPPRESSION_REASON_NONE
                && (state==Player.STATE_READY || state==Player.STATE_BUFFERING);
            if (recovery.stalled(SystemClock.elapsedRealtime(), player.getCurrentPosition(),
                    player.getBufferedPosition(), state==Player.STATE_READY, healthy)) {
                reconnect("The stream stopped responding.");
            }
            handler.postDelayed(this, 2000L);
        }
    }; private boolean wantsPlay=true;
    /**
     * The method reference is stored once so that each removeCallbacks(retryStream) call matches
     * the exact Runnable that was posted; a new this::retryStream at each call site would not be
     * removed.
     */
    @OptIn(markerClass=UnstableApi.class) private final Runnable retryStream = this::retryStream;

    @OptIn(markerClass=UnstableApi.class) PlaybackScreen(Activity activity, WatchState watch, Host host) {
        super(activity); this.activity=activity; this.watch=watch; this.host=host; network=new NetworkWatch(activity); setBackgroundColor(0xFF000000);
        // The view is inflated without attaching, then added with match_parent (-1) in both
        // directions so the video fills this frame.
        view=(PlayerView)LayoutInflater.from(activity).inflate(R.layout.player_surface, this, false); addView(view, new LayoutParams(-1,-1));
        // On TV the overlay is reconfigured after every focus move inside the player view.
        configureOverlay(); view.getViewTreeObserver().addOnGlobalFocusChangeListener((old,now)->{ if(isTv()) configureOverlay(); });
        view.setControllerHideOnTouch(true); view.setKeepContentOnPlayerReset(false);
        title=view.findViewById(R.id.galvora_title); group=view.findViewById(R.id.galvora_group); info=view.findViewById(R.id.galvora_playback_info); favourite=view.findViewById(R.id.galvora_favourite);
        bind(R.id.galvora_back,host::library); bind(R.id.galvora_previous,()->host.channel(-1)); bind(R.id.galvora_next,()->host.channel(1));
        bind(R.id.galvora_channels,host::channels); bind(R.id.galvora_favourite,()->{ if(current!=null){watch.toggle(current.id);updateFavourite();host.favouritesChanged();}});
        bind(R.id.galvora_more, this::moreControls); bind(R.id.galvora_audio,()->tracks(C.TRACK_TYPE_AUDIO)); bind(R.id.galvora_subtitles,()->tracks(C.TRACK_TYPE_TEXT)); bind(R.id.galvora_settings, this::settings); bind(R.id.galvora_fit, this::picture);
        // Flips between sensor portrait and sensor landscape based on the current configuration.
        // The button is hidden on TV, and this isTv check also covers moreControls(), which calls
        // performClick on the hidden button.
        bind(R.id.galvora_fullscreen,()->{ if(!isTv()) activity.setRequestedOrientation(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); });
        if (isTv()) view.findViewById(R.id.galvora_fullscreen).setVisibility(GONE);
        statusBox=Ui.column(activity); statusBox.setGravity(Gravity.CENTER); statusBox.setPadding(dpToPx(24),dpToPx(18),dpToPx(24),dpToPx(18)); statusBox.setBackground(Ui.shape(activity,0xEE131C24,Ui.LINE,18));
        spinner=new ProgressBar(activity); spinner.setIndeterminateTintList(ColorStateList.valueOf(Ui.ACCENT)); statusBox.addView(spinner,new LinearLayout.LayoutParams(dpToPx(28),dpToPx(28)));
        status=Ui.text(activity,"Opening stream…",15,Ui.TEXT,false); status.setGravity(Gravity.CENTER); status.setMaxWidth(dpToPx(360)); statusBox.addView(status,Ui.margin(activity,-2,-2,12));
        // Restarting the recovery budget and clearing recoveryStopped lets later errors go through
        // reconnect() again. Without this, a manual retry would fail for good on its first error.
        retry=Ui.button(activity,"Retry stream",true,()->{ recovery.start(SystemClock.elapsedRealtime()); recoveryStopped=false; prepareCurrent(); }); statusBox.addView(retry,Ui.margin(activity,-2,dpToPx(48),12));
        // The box wraps its content (-2), is centred, and is then shifted up 90 dp. It starts
        // hidden until loading() or stopRecovery() shows it.
        retry.setVisibility(GONE); FrameLayout.LayoutParams statusLayout=new FrameLayout.LayoutParams(-2,-2,Gravity.CENTER); statusLayout.setMargins(dpToPx(20),dpToPx(100),dpToPx(20),dpToPx(140)); addView(statusBox,statusLayout); statusBox.setTranslationY(-dpToPx(90)); statusBox.setVisibility(GONE);
        // A double tap on the left half seeks back 10 s and on the right half forward 10 s. For
        // example, on a 1080 px wide view a tap at x=400 is below 540, so the offset is -10000.
        // Unseekable media leaves the event unconsumed.
        GestureDetector gestures=new GestureDetector(activity,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDoubleTap(MotionEvent event){if(seekable()){seek(event.getX()<view.getWidth()/2f?-10000:10000);return true;}return false;}});
        view.setOnTouchListener((v,event)->gestures.onTouchEvent(event));
    }
    private void retryStream() {
        // The conditions are checked again because they may have changed during the posted delay.
        // The position is saved first so a seekable item reopens where it stalled, and
        // StreamRecovery is told a reopen is starting.
        retryPending=false; if(isShown()&&host.authorized()&&player!=null&&wantsPlay){ savePosition(); recovery.reopening(SystemClock.elapsedRealtime()); prepareCurrent(); }
    }

    void configureOverlay() { PlayerOverlay.configure(view); }
    void applyInsets(int left,int top,int right,int bottom) { PlayerOverlay.insets(view,left,top,right,bottom); }

    private void moreControls() {
        new AlertDialog.Builder(activity).setTitle("Player controls")
            .setItems(new String[]{"Audio tracks","Subtitles","Playback engine and quality","Picture size","Rotate full screen"},
                (d,i)->{ if(i==0) tracks(C.TRACK_TYPE_AUDIO); else if(i==1) tracks(C.TRACK_TYPE_TEXT); else if(i==2) settings(); else if(i==3) picture(); else view.findViewById(R.id.galvora_fullscreen).performClick(); })
            .setNegativeButton("Close",null).show();
    }
    private int dpToPx(int dp) { return Ui.dp(activity,dp); }
    private boolean isTv() { return Ui.isTv(activity); }
    private void bind(int id, Runnable action){ view.findViewById(id).setOnClickListener(v->action.run()); }

    void play(Playlist.Entry entry) {
        if (!host.authorized()) return;
        // Choosing the same channel again skips savePosition(), so a stream that is already
        // playing is not re-saved on top of itself.
        boolean sameChannel=current!=null && current.id.equals(entry.id); if(!sameChannel) savePosition(); current=entry; title.setText(entry.name); title.setContentDescription(entry.name); group.setText(entry.group); updateFavourite(); watch.watched(entry.id); wantsPlay=true;
        // The existing player is only resumed when the same channel is still loaded, recovery was
        // not stopped, it has not ended and has no error. In every other case the stored resume
        // position is loaded, the retry budget restarts and the item is prepared from scratch.
        if(sameChannel && !recoveryStopped && player!=null && player.getPlaybackState()!=Player.STATE_ENDED && player.getPlayerError()==null && player.getMediaItemCount()>0) player.play(); else { resumePosition=watch.position(entry.id); recovery.start(SystemClock.elapsedRealtime()); recoveryStopped=false; prepareCurrent(); }
        focusControls();
    }

    /** Shows the controller and moves focus to play/pause. */
    void focusControls() {
        // The controller is shown before focusing so the play/pause button is laid out and
        // focusable. The posted second request covers the case where the controller finished
        // appearing after this call, and is skipped if the screen or controller has gone.
        view.showController(); View target=view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
        target.setFocusableInTouchMode(true); target.requestFocus();
        target.post(()->{ if(isShown()&&view.isControllerFullyVisible()) target.requestFocus(); });
    }

    private void createPlayer() {
        // The network callback only reopens a stream that reconnect() parked with
        // waitingForNetwork. Ordinary connectivity changes during healthy playback do nothing
        // here.
        network.start(()->{ if(waitingForNetwork && network.available() && wantsPlay && isShown() && host.authorized()){ waitingForNetwork=false; recoveryStopped=false; recovery.start(SystemClock.elapsedRealtime()); prepareCurrent(); } });
        // If the native engine throws or fails to link, the engine choice is persisted back to 0
        // and the code falls through to Media3 because player is still null.
        if(watch.engine>0) try { player=new NativePlayer(activity,watch.engine); } catch(RuntimeException | LinkageError unavailable){ watch.engine(0); Toast.makeText(activity,"This engine could not start. Using Media3.",Toast.LENGTH_LONG).show(); }
        if(player==null) createMedia3();
        // Any existing watchdog is removed before posting, so a recreated player never leaves two
        // loops running.
        view.setPlayer(player); listen(); handler.removeCallbacks(streamWatchdog); handler.postDelayed(streamWatchdog,2_000);
    }
    @OptIn(markerClass=UnstableApi.class) private void createMedia3() {
        selector=new DefaultTrackSelector(activity); applyQuality();
        // For live streams the player aims 8 s behind the live edge, stays within 4 to 20 s, and
        // adjusts speed only between 0.98× and 1.02× to hold that offset.
        DefaultMediaSourceFactory mediaSource=new DefaultMediaSourceFactory(activity)
            .setDataSourceFactory(StreamingConnection.mediaDataSource(activity))
            .setLiveTargetOffsetMs(8_000).setLiveMinOffsetMs(4_000).setLiveMaxOffsetMs(20_000)
            .setLiveMinSpeed(.98f).setLiveMaxSpeed(1.02f).setLoadErrorHandlingPolicy(new ProviderLoadErrorPolicy());
        // Buffers between 15 and 45 s of media and starts playback after 1.5 s (4.5 s after a
        // rebuffer). With time not prioritized over size, the 48 MiB byte target also limits
        // buffering.
        DefaultLoadControl buffer=new DefaultLoadControl.Builder().setBufferDurationsMs(15_000,45_000,1_500,4_500).setTargetBufferBytes(48*1024*1024).setPrioritizeTimeOverSizeThresholds(false).build();
        // Decoder fallback lets playback try another decoder when the preferred one fails to
        // initialize.
        player=new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).setEnableDecoderFallback(true)).setMediaSourceFactory(mediaSource).setTrackSelector(selector).setLoadControl(buffer).setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build();
        ((ExoPlayer)player).setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(),true);
        ((ExoPlayer)player).setHandleAudioBecomingNoisy(true);
    }
    private void listen(){ player.addListener(new Player.Listener(){
        // READY hides the status box and refreshes the info line. ENDED on a finished item resets
        // the stored position to 0, so "Watch again" (the retry button) prepares the item from the
        // beginning.
        @Override public void onPlaybackStateChanged(int state){if(state==Player.STATE_BUFFERING){loading("Buffering…");}else if(state==Player.STATE_READY){if(!reportedReady){reportedReady=true;host.playbackReport(0,0,engineName(),true);}statusBox.setVisibility(GONE);updateInfo();}else if(state==Player.STATE_ENDED){ /* live kinds reconnect instead of finishing */ if(current!=null && (current.kind==1 || current.kind==4) && wantsPlay){ reconnect("The live stream ended unexpectedly."); return; } status.setText("Playback finished"); spinner.setVisibility(GONE); retry.setText("Watch again"); retry.setVisibility(VISIBLE); statusBox.setVisibility(VISIBLE); view.showController(); if(current!=null){ watch.position(current.id,0);resumePosition=0;}}}
        // The screen is kept on only while frames are actually playing. Reaching playback also
        // cancels any queued retry.
        @Override public void onIsPlayingChanged(boolean playing){if(playing){handler.removeCallbacks(retryStream);retryPending=false;activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
        // wantsPlay follows the user's play/pause intent, which gates reconnect(), retryStream()
        // and the watchdog. Pressing play on a player left idle by an error starts a reconnect.
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady,int reason){wantsPlay=playWhenReady;if(!playWhenReady){handler.removeCallbacks(retryStream);retryPending=false;}else if(player!=null&&player.getPlaybackState()==Player.STATE_IDLE&&player.getPlayerError()!=null){reconnect("The stream could not be reached.");}}
        @Override public void onTracksChanged(Tracks tracks){updateInfo();}
        // IO error codes from 2000 to 2999 are recoverable by default. An HTTP status found
        // anywhere in the cause chain replaces that verdict via StreamFailure.retryable. For
        // example, code 2001 with no HTTP cause gives status 0 and reconnects with "could not be
        // reached". Falling behind the live window re-seeks to the default position and prepares
        // at once, but still spends the retry budget. Errors that are neither IO nor HTTP stop
        // recovery with the unsupported-format message.
        @Override public void onPlayerError(PlaybackException error){ boolean recoverable=error.errorCode>=PlaybackException.ERROR_CODE_IO_UNSPECIFIED && error.errorCode<3000; int status=0; for(Throwable c=error;c!=null;c=c.getCause()) if(c instanceof HttpDataSource.InvalidResponseCodeException){status=((HttpDataSource.InvalidResponseCodeException)c).responseCode;recoverable=StreamFailure.retryable(status);break;} host.playbackReport(status,error.errorCode,engineName(),false); if(error.errorCode==PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW){ if(recovery.retryDelay(SystemClock.elapsedRealtime())<0){stopRecovery("The provider's live stream is unstable. Retry or choose another channel.");return;} handler.removeCallbacks(retryStream); retryPending=false; player.seekToDefaultPosition(); player.prepare(); } else if(status!=0&&!recoverable) stopRecovery(StreamFailure.message(status)); else if(recoverable) reconnect(status==0?"The stream could not be reached.":StreamFailure.message(status)); else stopRecovery("This stream is unavailable or uses a format this device cannot play. Try another channel or playback engine.");}
    });}
    /**
     * Without a network, reconnect() sets recoveryStopped so the watchdog and errors stop
     * retrying, and waitingForNetwork so the network callback resumes playback. A negative delay
     * means StreamRecovery has exhausted its attempts. stopRecovery() cancels any queued retry and
     * moves focus to the retry button.
     */
    private void reconnect(String reason){if(retryPending||recoveryStopped||!wantsPlay||!isShown()||!host.authorized())return;if(!network.available()){waitingForNetwork=true;recoveryStopped=true;handler.removeCallbacks(retryStream);loading("No network connection. Playback will retry when your connection returns.");spinner.setVisibility(GONE);retry.setText("Retry stream");retry.setVisibility(VISIBLE);return;}long delay=recovery.retryDelay(SystemClock.elapsedRealtime());if(delay<0){stopRecovery(reason+" Retry or choose another channel.");return;}retryPending=true;loading("Reconnecting… "+recovery.attempts()+"/"+StreamRecovery.MAX_ATTEMPTS);handler.postDelayed(retryStream,delay);}    private void stopRecovery(String message){handler.removeCallbacks(retryStream);retryPending=false;recoveryStopped=true;spinner.setVisibility(GONE);retry.setText("Retry stream");retry.setVisibility(VISIBLE);statusBox.setVisibility(VISIBLE);status.setText(message);view.showController();retry.requestFocus();}
    /**
     * Any non-ExoPlayer engine is reported as VLC when watch.engine is 1 and as MPV otherwise.
     */
    private String engineName(){return player instanceof ExoPlayer?"Media3":watch.engine==1?"VLC":"MPV";}
    @OptIn(markerClass=UnstableApi.class) private void prepareCurrent(){
        if(current==null||!host.authorized())return;
        // Clearing the retry state here means a manual or network-triggered prepare replaces any
        // retry still queued.
        handler.removeCallbacks(retryStream); retryPending=false; waitingForNetwork=false; PlaybackOptions.select(current);
        // Resetting reportedReady makes the next READY state send one success report for this
        // opening.
        reportedReady=false; if(player==null)createPlayer(); loading("Opening stream…");
        MediaMetadata metadata=new MediaMetadata.Builder().setTitle(current.name).setArtist(current.group).build();
        MediaItem item=new MediaItem.Builder().setUri(current.url).setMediaId(current.id).setMediaMetadata(metadata).build();
        // Without a positive stored position the item starts at its default position, the live
        // edge for live streams. playWhenReady reuses wantsPlay so a paused channel reopens paused.
        player.setMediaItem(item,resumePosition>0?resumePosition:C.TIME_UNSET); player.prepare(); player.setPlayWhenReady(wantsPlay);
    }
    /**
     * A stream is labelled live when Media3 flags it or its duration is unknown. A 720-pixel-high
     * live stream shows "LIVE  ·  720p". The progress bar, position and duration are shown only
     * when seekable(), which requires a non-live item with a positive duration.
     */
    private void loading(String text){status.setText(text);spinner.setVisibility(VISIBLE);retry.setVisibility(GONE);statusBox.setVisibility(VISIBLE);}    private void updateFavourite(){if(current!=null)favourite.setColorFilter(watch.favourites.contains(current.id)?Ui.ACCENT:Ui.TEXT);}    private void updateInfo(){if(player==null)return;VideoSize size=player.getVideoSize();String resolution=size.height>0?size.height+"p":"";boolean live=player.isCurrentMediaItemLive()||player.getDuration()==C.TIME_UNSET;info.setText((live?"LIVE":"ON DEMAND")+(resolution.isEmpty()?"":"  ·  "+resolution));boolean seekable=seekable();view.findViewById(androidx.media3.ui.R.id.exo_progress).setVisibility(seekable?VISIBLE:GONE);view.findViewById(androidx.media3.ui.R.id.exo_position).setVisibility(seekable?VISIBLE:GONE);view.findViewById(androidx.media3.ui.R.id.exo_duration).setVisibility(seekable?VISIBLE:GONE);}    boolean isPlaying(){return player!=null&&player.isPlaying();}    boolean seekable(){return player!=null&&player.isCurrentMediaItemSeekable()&&!player.isCurrentMediaItemLive()&&player.getDuration()>0;}
    /**
     * The target is clamped to the range 0 to duration. For example, position 5000 with offset
     * -10000 seeks to 0.
     */
    void seek(long offset){if(!seekable())return;player.seekTo(Math.max(0,Math.min(player.getDuration(),player.getCurrentPosition()+offset)));view.showController();Toast.makeText(activity,offset<0?"Back 10 seconds":"Forward 10 seconds",Toast.LENGTH_SHORT).show();}
    void toggle(){if(player!=null){if(player.isPlaying())player.pause();else player.play();view.showController();}}
    /**
     * Cancels any queued retry so a paused screen does not reopen the stream on its own.
     */
    void pause(){handler.removeCallbacks(retryStream);retryPending=false;savePosition();if(player!=null)player.pause();}
    /**
     * Only acts after release(), when player is null, and restarts the retry budget.
     */
    void restore(){if(current!=null&&host.authorized()&&player==null){recovery.start(SystemClock.elapsedRealtime());recoveryStopped=false;prepareCurrent();}}
    /**
     * wantsPlay captures the player's play state before release so restore() reopens it playing or
     * paused as it was. The position is saved while the player still exists.
     */
    void release(){network.stop();waitingForNetwork=false;handler.removeCallbacks(retryStream);handler.removeCallbacks(streamWatchdog);retryPending=false;if(player!=null){wantsPlay=player.getPlayWhenReady();savePosition();view.setPlayer(null);player.release();player=null;selector=null;}activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);}
    /**
     * Positions in the first 10 s or the last 15 s are stored as 0. For example, 590000 of 600000
     * leaves 10000 (less than 15000), so the item restarts from the beginning.
     */
    private void savePosition(){if(player!=null&&current!=null&&seekable()){long position=player.getCurrentPosition();resumePosition=position>10_000&&player.getDuration()-position>15_000?position:0;watch.position(current.id,resumePosition);}    }
    /**
     * Each press advances the mode: 0 fit, 1 zoom, 2 fill, then back to 0.
     */
    private void picture(){pictureMode=(pictureMode+1)%3;view.setResizeMode(pictureMode==0?AspectRatioFrameLayout.RESIZE_MODE_FIT:pictureMode==1?AspectRatioFrameLayout.RESIZE_MODE_ZOOM:AspectRatioFrameLayout.RESIZE_MODE_FILL);Toast.makeText(activity,new String[]{"Fit picture","Zoom to fill","Stretch picture"}[pictureMode],Toast.LENGTH_SHORT).show();}
    /**
     * Quality caps need the Media3 track selector, and speed changes are offered only for seekable
     * media. "Go to live edge" seeks to the default position of a live item.
     */
    private void settings(){new AlertDialog.Builder(activity).setTitle("Playback settings").setItems(new String[]{"Video quality","Playback speed","Go to live edge","Playback engine"},(d,which)->{if(which==3)engines();else if(which==0&&player instanceof NativePlayer){Toast.makeText(activity,"Quality caps are available with the Media3 engine. VLC and MPV select their stream quality automatically.",Toast.LENGTH_LONG).show();
}
else if(which==0)new AlertDialog.Builder(activity).setTitle("Maximum video quality").setSingleChoiceItems(new String[]{"Auto · best available","Up to 1080p","Up to 720p · less data","Up to 480p · less data"},watch.quality,(q,selected)->{watch.quality(selected);applyQuality();q.dismiss();}).setNegativeButton("Close",null).show();
else if(which==1){if(!seekable()){Toast.makeText(activity,"Playback speed is available for seekable videos.",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(activity).setTitle("Playback speed").setItems(new String[]{"0.75×","Normal","1.25×","1.5×","2×"},(s,speed)->{if(player!=null)player.setPlaybackSpeed(new float[]{.75f,1f,1.25f,1.5f,2f}[speed]);}).show();}
else{if(player!=null&&player.isCurrentMediaItemLive())player.seekToDefaultPosition();else Toast.makeText(activity,"This source does not provide a live timeline.",Toast.LENGTH_LONG).show();}}).setNegativeButton("Close",null).show();}
    /**
     * Switching engines saves the position, tears the player down, persists the new engine and
     * rebuilds through prepareCurrent(). wantsPlay is set after release() because release
     * overwrites it; with no player the new engine starts playing.
     */
    private void engines(){new AlertDialog.Builder(activity).setTitle("Playback engine").setSingleChoiceItems(new String[]{"Media3 · Android hardware playback","VLC · additional format support","MPV · software compatibility playback"},watch.engine,(dialog,selected)->{dialog.dismiss();if(selected==watch.engine)return;savePosition();boolean play=player==null||player.getPlayWhenReady();release();watch.engine(selected);wantsPlay=play;recovery.start(SystemClock.elapsedRealtime());recoveryStopped=false;prepareCurrent();focusControls();}).setNegativeButton("Close",null).show();}
    /**
     * The stored quality is clamped to indexes 0 to 3 before the lookup. Quality 2 caps height at
     * 720 while leaving width unbounded, and manual video overrides are cleared so the cap
     * applies.
     */
    @OptIn(markerClass=UnstableApi.class) private void applyQuality(){if(selector==null)return;int[] heights={Integer.MAX_VALUE,1080,720,480};int height=heights[Math.max(0,Math.min(3,watch.quality))];selector.setParameters(selector.buildUponParameters().clearOverridesOfType(C.TRACK_TYPE_VIDEO).setMaxVideoSize(Integer.MAX_VALUE,height));}
    /**
     * Native engines list the backend's own tracks. For Media3, index 0 maps to a null override
     * meaning "Off" (which disables text tracks) or "Automatic". Each supported track gets its
     * language display name or "Track n", and the currently selected one is preselected. Choosing
     * an entry clears existing overrides of that type first.
     */
    @OptIn(markerClass=UnstableApi.class) private void tracks(int type){if(player==null)return;if(player instanceof NativePlayer){NativePlayer.Backend backend=((NativePlayer)player).backend;List<NativePlayer.Track>tracks=backend.tracks(type==C.TRACK_TYPE_TEXT);if(tracks.isEmpty()){Toast.makeText(activity,"No alternate tracks in this source.",Toast.LENGTH_SHORT).show();return;}String[]names=new String[tracks.size()];for(int i=0;i<names.length;i++)names[i]=tracks.get(i).name;new AlertDialog.Builder(activity).setTitle(type==C.TRACK_TYPE_TEXT?"Subtitles":"Audio tracks").setItems(names,(d,i)->{if(player instanceof NativePlayer)backend.track(type==C.TRACK_TYPE_TEXT,tracks.get(i).id);}).setNegativeButton("Close",null).show();return;}List<String>names=new ArrayList<>();List<TrackSelectionOverride>overrides=new ArrayList<>();names.add(type==C.TRACK_TYPE_TEXT?"Off":"Automatic");overrides.add(null);int selected=0;for(Tracks.Group group:player.getCurrentTracks().getGroups()){if(group.getType()!=type)continue;for(int track=0;track<group.length;track++){if(!group.isTrackSupported(track))continue;Format format=group.getTrackFormat(track);String label=format.language!=null&&!format.language.equals("und")?Locale.forLanguageTag(format.language).getDisplayLanguage():"Track "+names.size();if(format.label!=null)label=format.label+" · "+label;names.add(label);overrides.add(new TrackSelectionOverride(group.getMediaTrackGroup(),track));if(group.isTrackSelected(track))selected=names.size()-1;}}if(names.size()==1){Toast.makeText(activity,type==C.TRACK_TYPE_TEXT?"This source has no subtitle tracks.":"No alternate audio tracks in this source.",Toast.LENGTH_LONG).show();return;}new AlertDialog.Builder(activity).setTitle(type==C.TRACK_TYPE_TEXT?"Subtitles":"Audio tracks").setSingleChoiceItems(names.toArray(new String[0]),selected,(d,i)->{if(selector!=null){DefaultTrackSelector.Parameters.Builder params=selector.buildUponParameters().clearOverridesOfType(type).setTrackTypeDisabled(type,type==C.TRACK_TYPE_TEXT&&i==0);if(overrides.get(i)!=null)params.setOverrideForType(overrides.get(i));selector.setParameters(params);}d.dismiss();}).setNegativeButton("Close",null).show();}
}
