/*
 * Owns at most one MediaPlayer at a time and a state of STOPPED, PREPARING, PLAYING or PAUSED,
 * which every path updates through setState. Commands arrive through onStartCommand. A PLAY for a
 * playlist the service doesn't hold stores the request, fires a load intent, and resumes when the
 * loaded playlist is posted back to the main thread. Track changes go through playTrack, which
 * always releases the old player first; MediaPlayer callbacks drive completion and errors.
 */
package com.evretec.slapping.sounds;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer. Started intents carry the commands (play,
 * pause, stop, previous, next); a bound client reads the state through LocalBinder. Each change of
 * state, each new track and each error is broadcast locally.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        STOPPED,
        PREPARING,
        PLAYING,
        PAUSED
    }

    static final String ACTION_PLAY = "com.evretec.slapping.sounds.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.evretec.slapping.sounds.audio.action.PAUSE";
    static final String ACTION_STOP = "com.evretec.slapping.sounds.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.evretec.slapping.sounds.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.evretec.slapping.sounds.audio.action.NEXT";
    static final String EXTRA_TRACK_INDEX = "com.evretec.slapping.sounds.extra.TRACK_INDEX";
    static final String EXTRA_PLAYLIST_ID = "com.evretec.slapping.sounds.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.evretec.slapping.sounds.extra.PLAYLIST_LOAD_INTENT";
    static final String BROADCAST_STATE_CHANGED = "com.evretec.slapping.sounds.broadcast.STATE_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.evretec.slapping.sounds.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.evretec.slapping.sounds.broadcast.ERROR";

    /**
     * The service waiting for a playlist that a PLAY intent named and it didn't hold. The playlist
     * manager's worker thread reaches it through onPlaylistLoaded.
     */
    private static volatile AudioService waitingService;

    /**
     * Copied into every state broadcast so receivers can tell which player sent it.
     */
    public int playerType;
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.STOPPED;
    private AudioItem currentItem;
    private boolean autoPlay;
    private String pendingPlaylistId;
    /**
     * Set together with pendingPlaylistId by play, and checked when a playlist arrives.
     */
    private int pendingIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // A main-looper handler lets onPlaylistLoaded, which may be called on any thread, run the
        // hand-over on the main thread.
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Each bind returns a new LocalBinder built around this service.
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        // The static is cleared only when it still points to this service.
        if (waitingService == this) {
            waitingService = null;
        }
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent matches no branch and does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Pause applies only while PLAYING; a PREPARING track cannot be paused and goes on to
            // start.
            if (state == PlaybackState.PLAYING) {
                player.pause();
                setState(PlaybackState.PAUSED);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // The track changes only when previous returns true; playTrack then plays the index
            // the playlist now points at.
            if (playlist != null && playlist.previous()) {
                playTrack(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                playTrack(playlist.getCurrentIndex());
            }
        }
        // Not sticky: if the system kills the service, it is not restarted until another command
        // arrives.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at TRACK_INDEX, or resumes a paused one. A PLAYLIST_ID that names another
     * playlist than this service holds sends PLAYLIST_LOAD_INTENT, and the track plays once
     * onPlaylistLoaded hands over that playlist.
     */
    private void play(final Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Example: holding playlist A and told to play track 2 of B, it stores B and 2 and waits;
        // with no playlist id it stays with the current playlist.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            waitingService = this;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // Nothing will load the playlist, so nothing plays.
                }
            }
            return;
        }
        // Without a playlist or an id to load, a PLAY has nothing to play.
        if (playlist == null) {
            return;
        }
        // A paused player resumes in place when no index is given or the given index is already
        // current.
        if (state == PlaybackState.PAUSED && (index == -1 || playlist.isCurrentIndex(index))) {
            player.start();
            setState(PlaybackState.PLAYING);
        } else {
            // An invalid index falls back to the current track, or to 0 when the current index is
            // negative; for example, index 7 with current -1 plays 0.
            playTrack(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void playTrack(final int index) {
        // Releasing first keeps only one MediaPlayer alive.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        // No item at that index ends playback as STOPPED, without a track-changed broadcast.
        if (currentItem == null) {
            setState(PlaybackState.STOPPED);
            return;
        }
        // Sent before preparing, so listeners learn of the new track even if it later fails to
        // play.
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // The asset is opened by folder and url; the descriptor can be closed once
                // setDataSource has been given it.
                AssetFileDescriptor fd = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(currentItem.url);
            }
            // PREPARING is set before prepareAsync, so getPosition and resetPlayback leave the
            // player alone until onPrepared.
            setState(PlaybackState.PREPARING);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(final MediaPlayer mediaPlayer) {
        // Every prepared track starts at once; no path prepares a track without playing it.
        mediaPlayer.start();
        setState(PlaybackState.PLAYING);
    }

    /** Moves on as the repeat mode says, or stops at the end. */
    @Override
    public void onCompletion(final MediaPlayer mediaPlayer) {
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void fail() {
        releasePlayer();
        setState(PlaybackState.STOPPED);
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message names the title of the track that was being started.
        intent.putExtra("com.evretec.slapping.sounds.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, currentItem.title));
        broadcastManager.sendBroadcast(intent);
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.STOPPED);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(final PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The state is copied onto the playlist, when there is one, as well as broadcast.
            playlist.playbackState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.evretec.slapping.sounds.extra.STATE", newState.name());
        intent.putExtra("com.evretec.slapping.sounds.extra.PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    /** Hands a loaded playlist to the service waiting for it; called on any thread. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The volatile is read once, so a clear on another thread cannot null it between the check
        // and its use.
        final AudioService service = waitingService;
        if (service != null && loaded != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.onPlaylistArrived(loaded);
                }
            });
        }
    }

    /** An expanded playlist reaches a waiting service the same way as a loaded one. */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void onPlaylistArrived(final Playlist arrived) {
        // An arriving playlist is ignored unless it has the awaited id and the saved index fits
        // it; a mismatched one leaves the service still waiting.
        if (arrived.id != null && arrived.id.equals(pendingPlaylistId) && arrived.isValidIndex(pendingIndex)) {
            pendingPlaylistId = null;
            waitingService = null;
            playlist = arrived;
            playTrack(pendingIndex);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the playlist; with auto-play on, its current track starts playing. */
    public void setPlaylist(final Playlist newPlaylist) {
        playlist = newPlaylist;
        // Auto-play starts the playlist's current track only when that index is valid, and it
        // replaces whatever was playing.
        if (autoPlay && playlist != null && playlist.isValidIndex(playlist.getCurrentIndex())) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(final boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The position in milliseconds, or -1 when no track is loaded. */
    public int getPosition() {
        // A player that is still preparing has no position to read, so it also gives -1.
        return player != null && state != PlaybackState.PREPARING ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.PLAYING;
    }

    public boolean isPaused() {
        return state == PlaybackState.PAUSED;
    }

    public boolean isStopped() {
        return state == PlaybackState.STOPPED;
    }

    /** Whether the current track comes from a url rather than the app's assets. */
    public boolean isStreaming() {
        // Any non-asset type counts, so both REMOTE and LIVE_STREAM tracks are streaming.
        return currentItem != null && !currentItem.isAsset();
    }

    public boolean hasActiveTrack() {
        // currentItem stays set after a stop, so only the STOPPED state marks that there is no
        // active track.
        return currentItem != null && state != PlaybackState.STOPPED;
    }

    /** The track last started, or null before any. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingTitle() {
        return hasActiveTrack() ? currentItem.title : getString(R.string.no_track);
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the modes read as OFF and SEQUENTIAL, and setting them does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public void setShuffleMode(final Playlist.ShuffleMode shuffleMode) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** Back to the start of the current track. */
    public void resetPlayback() {
        if (player != null && state != PlaybackState.PREPARING) {
            player.seekTo(0);
        }
    }

    /**
     * These getters let clients build command intents without using the constants directly.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
