/*
 * Plays the current playlist and keeps it in step with what is playing. Commands arrive as start
 * intents, and each one changes the state through setState. Every setState writes the state into
 * the playlist and broadcasts STATE_CHANGED inside the package. Each item gets a fresh MediaPlayer
 * prepared asynchronously, and the player's callbacks ignore any player but the current one.
 * Completion moves on through Playlist.next, and errors or the end of the list stop the service.
 * The binder gives screens direct access to the getters and the playlist.
 */
package com.mivorio.dev245803.app290823;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the items of the playlist the screens hand over, one MediaPlayer per item, and reports
 * its state in broadcasts that the Radio4034x$AudioServiceReceiver classes mirror. The screens
 * bind it with the START action and then send the actions that the getters return.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Shared by the actions, extras and broadcast names, so senders and receivers must use the
     * same prefix.
     */
    private static final String PREFIX = "com.mivorio.dev245803.app290823.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    /**
     * Null until setPlaylist; play, next and previous do nothing while it is null.
     */
    private Playlist playlist;
    /** The item loaded into the player, kept after a stop; null before the first play. */
    private AudioItem currentItem;
    /**
     * Starts Stopped, so isActive is false before the first play.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null after release; every item gets a new one.
     */
    private MediaPlayer player;
    /** True from onPrepared until the player is released. */
    private boolean prepared;
    /** Set false before each user command; nothing in the service resumes playback by itself. */
    private boolean autoResume;
    /** The PLAYER_TYPE extra last received, echoed in STATE_CHANGED. */
    private int playerType;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new WeakLocalBinder wrapping this service.
        return new WeakLocalBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = (intent == null) ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            // A PLAY without the extra keeps the previous player type.
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            // PAUSE acts only while Playing; during Preparing or Paused it is ignored. Playing
            // implies a prepared player, so getPosition gives a real position here.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
                broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED")
                        .putExtra(PREFIX + "extra.SEEK_POSITION", getPosition()));
            }
        } else if (ACTION_STOP.equals(action)) {
            // Broadcasts Stopped before the service ends.
            resetPlayer();
            stopSelf();
        } else if (ACTION_NEXT.equals(action)) {
            // At the end of the list next returns false, and the current item keeps playing.
            if (playlist != null && playlist.next(AdvanceMode.MANUAL)) {
                start(playlist.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                start(playlist.getCurrentItem());
            }
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Releases without broadcasting, unlike resetPlayer.
        releasePlayer();
        super.onDestroy();
    }

    /** Resumes the paused item at index, else starts it; -1 or any other invalid index plays the first item. */
    private void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index of -1 with three items plays item 0.
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Set before the branch so the playlist points at the requested item even when resuming.
        playlist.setCurrentIndex(index);
        // If paused on item 2, PLAY with index 2 resumes it while PLAY with index 3 starts item 3;
        // Paused is reached only from Playing, so player is not null here.
        if (state == PlaybackState.Paused && AudioItem.isSameTrack(item, currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            start(item);
        }
    }

    /** Loads item into a new player and prepares it; onPrepared starts it. */
    private void start(AudioItem item) {
        // The old player goes first so its file is released and its late callbacks fail the player
        // identity checks.
        releasePlayer();
        currentItem = item;
        // Set after currentItem, so syncPlaylist in setState already sees the new item;
        // STATE_CHANGED goes out before TRACK_CHANGED.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                AssetFileDescriptor descriptor = getAssets().openFd(
                        folder.length() == 0 ? item.getUri() : folder + "/" + item.getUri());
                player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                // The player no longer needs the descriptor open once setDataSource has returned.
                descriptor.close();
            } else {
                player.setDataSource(item.getUri());
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Ignores callbacks from a player that has since been replaced or released.
        if (mediaPlayer == player) {
            prepared = true;
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    /** Moves on by the playlist's repeat and playlist modes; at the end with repeat off it stops. */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer == player) {
            // Syncs first, so next() counts from the finished item's index.
            syncPlaylist();
            // AUTOMATIC lets the playlist repeat a single track.
            if (playlist != null && playlist.next(AdvanceMode.AUTOMATIC)) {
                start(playlist.getCurrentItem());
            } else {
                resetPlayer();
                stopSelf();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == player) {
            fail();
        }
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    /** Stopped goes out before ERROR, since the screens blank the title on Stopped. */
    private void fail() {
        // The title is the argument that R.string.playback_error is formatted with.
        String title = getNowPlayingText();
        resetPlayer();
        broadcast(new Intent(PREFIX + "broadcast.ERROR")
                .putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.playback_error, title)));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even when there was no player, so getPosition never touches a null player.
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Every state change reaches the playlist before the broadcast, so receivers that read the
        // playlist see the new state.
        syncPlaylist();
        broadcast(new Intent(PREFIX + "broadcast.STATE_CHANGED")
                .putExtra(PREFIX + "extra.STATE", state.name())
                .putExtra(PREFIX + "extra.PLAYER_TYPE", playerType));
    }

    /** Points the playlist's current index at the loaded item (by item, else by URI) and gives it the state. */
    private void syncPlaylist() {
        if (playlist == null) {
            return;
        }
        // Re-points only on a mismatch; when neither lookup finds the item, the index stays put
        // but the state is still applied.
        if (currentItem != null && !AudioItem.isSameTrack(playlist.getCurrentItem(), currentItem)) {
            int index = playlist.indexOf(currentItem);
            if (index == -1) {
                index = playlist.indexOf(currentItem.getUri());
            }
            if (index != -1) {
                playlist.setCurrentIndex(index);
            }
        }
        playlist.setPlaybackState(state);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Limits delivery to receivers in this app's package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /** The playlist last given, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps the screen's playlist object; playback goes on. refreshPlaylist follows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Brings the held playlist's current index and state in step with the player. */
    public void refreshPlaylist() {
        syncPlaylist();
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlaybackState getState() {
        return state;
    }

    /** The loaded item's title (its URI if it has none), without the "listening to" prefix; "" without one. */
    public String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        String title = currentItem.getTitle();
        return (title == null || title.length() == 0) ? currentItem.getUri() : title;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds into the item, or -1 without a prepared player. */
    public int getPosition() {
        // Gives -1 while Preparing and after any release.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    /** An item is preparing, playing or paused. */
    public boolean isActive() {
        return currentItem != null && state != PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** The loaded item comes over the network (anything but a bundled asset). */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public PlaylistMode getPlaylistMode() {
        // SEQUENTIAL when no playlist is held.
        return (playlist == null) ? PlaylistMode.SEQUENTIAL : playlist.getPlaylistMode();
    }

    /** Applies to the held playlist, whose mode its next() follows. */
    public void setRepeatMode(RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }
    }

    /** Releases the player (and the file it holds) and reports Stopped. */
    public void resetPlayer() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }
}
