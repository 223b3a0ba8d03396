/*
 * A PLAY names a playlist; if the service does not hold it, the intent waits in pendingPlay until
 * onPlaylistLoaded brings that playlist. play() then picks the source, builds a MediaPlayer and
 * prepares it asynchronously. Every state change goes through setState(), which mirrors the state
 * into the playlist, keeps the service in the foreground while playing, drives the position
 * broadcast each second and sends STATE_CHANGED. Completion moves on through the playlist, and any
 * error releases the player and stops. The static hooks reach the running instance and post their
 * work onto the main thread.
 */
package com.renratia.newsongssinhala;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: a downloaded file from the audio cache when it
 * has one and the cache is in use, else the stream. It answers the audio.action intents and tells
 * the screens what it does through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String ACTION = "com.renratia.newsongssinhala.audio.action.";
	private static final String EXTRA = "com.renratia.newsongssinhala.extra.";
	private static final String BROADCAST = "com.renratia.newsongssinhala.broadcast.";
	private static final String CHANNEL = "audio_playback";

	/** The running service, which the playlist managers' hooks reach. */
	private static volatile AudioService running;

	/** Which screen drives the service. */
	public int playerType;
	/**
	 * Written only through setState.
	 */
	public volatile PlaybackState state = PlaybackState.Stopped;
	/**
	 * -1 until the first track is played.
	 */
	public int currentTrackIndex = -1;
	private Playlist playlist;
	private AudioItem currentItem;
	private String nowPlayingTitle;
	private MediaPlayer player;
	/**
	 * True from onPrepared until release(); the position, duration and seek calls touch the player
	 * only while it is true.
	 */
	private boolean prepared;
	/** Whether a downloaded file is played in place of the stream. */
	private boolean useCache = true;
	/**
	 * Set in play() from whether a downloaded file was found, and cleared by release().
	 */
	private boolean cached;
	/**
	 * Applied in onPrepared only when above 0, so both -1 and 0 start at the beginning.
	 */
	private int seekOnPrepare;
	/** A PLAY that waits for its playlist to be loaded. */
	private Intent pendingPlay;
	/**
	 * Bound to the main looper, so the position updater and the static hooks run on the main
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;

	/**
	 * Posts itself again every second while playing. setState removes it before posting it anew,
	 * so only one loop runs at a time.
	 */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, 1000L);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		running = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist from Android O on, and a notification needs its channel
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL,
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		// The player is released first, then pending posts are dropped, so no update runs against
		// a dead service.
		release();
		handler.removeCallbacksAndMessages(null);
		running = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance.
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent gives a null action, which none of the checks below match, so nothing
		// happens.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			onPlay(intent);
		} else if (getPauseAction().equals(action)) {
			// A pause while preparing or already paused is ignored.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getNextAction().equals(action)) {
			// Plays only when moveToNext returns true; otherwise playback stays as it is.
			if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
				play(playlist.getCurrentIndex(), -1);
			}
		} else if (getPreviousAction().equals(action) && playlist != null) {
			// The current index is played after moveToPrevious, whatever it changed.
			playlist.moveToPrevious();
			play(playlist.getCurrentIndex(), -1);
		}
		// The system does not recreate the service on its own after killing it.
		return START_NOT_STICKY;
	}

	/**
	 * A PLAY for a playlist that the service does not hold asks for that playlist first and plays
	 * once it has been loaded.
	 */
	private void onPlay(Intent intent) {
		// Without the extra, the previous player type is kept.
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// A new playlist id means the tracks are not here yet: the intent is kept, and its title
		// stands in until a track is prepared.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			pendingPlay = intent;
			nowPlayingTitle = intent.getStringExtra(EXTRA + "TITLE");
			PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
			// Without a load intent the PLAY still waits, until some other load of that playlist
			// reaches onPlaylistLoaded.
			if (load != null) {
				try {
					load.send();
				} catch (PendingIntent.CanceledException e) {
					broadcastError(getString(R.string.error_no_playlist));
				}
			}
		} else if (playlist == null) {
			// A PLAY with no playlist id while none is held cannot pick a track.
			broadcastError(getString(R.string.error_no_playlist));
		} else {
			// with no track chosen, playing starts at the first
			play(Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex())),
					intent.getIntExtra(EXTRA + "SEEK_TO", -1));
		}
	}

	/**
	 * Plays the track at the index from the position given (-1: from the start, or on from where a
	 * paused track stands).
	 */
	private void play(int index, int seekTo) {
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			broadcastError(getString(R.string.no_track));
			return;
		}
		playlist.setCurrentIndex(index);
		// Example: track 3 is paused and PLAY asks for track 3 again; the player resumes where it
		// stands, after an optional seek, without a new prepare.
		if (prepared && state == PlaybackState.Paused && index == currentTrackIndex && item.isSameAs(currentItem)) {
			if (seekTo >= 0) {
				player.seekTo(seekTo);
			}
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		// Every other case drops the old player before building the new one.
		release();
		currentTrackIndex = index;
		currentItem = item;
		nowPlayingTitle = item.title;
		seekOnPrepare = seekTo;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			// Source order: the downloaded file, then the asset, then the URI itself.
			String file = cachedFile(item);
			cached = file != null;
			if (cached) {
				player.setDataSource(file);
			} else if (item.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(item.assetPath(playlist.folder));
				player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				// The descriptor is closed right after setDataSource, which MediaPlayer allows.
				asset.close();
			} else {
				player.setDataSource(item.uri);
			}
			// Screens hear of the new track and title before preparing starts.
			broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
			broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.getMessage());
		}
	}

	/** The downloaded file of the item, when the cache is in use and holds one. */
	private String cachedFile(AudioItem item) {
		// Only the cache registered as "audio_cache.dat" is used; when none is registered, the
		// track streams.
		AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
		return useCache && cache != null ? cache.getExistingFilePath(item.uri) : null;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// A seek requested before preparing ended lands here.
		if (seekOnPrepare > 0) {
			mp.seekTo(seekOnPrepare);
		}
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Goes on as the repeat mode says: the same track again, the next one, or from the first
	 * after the last; otherwise playing stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.COMPLETED)) {
			// release() clears prepared first, so play() always builds a new player here, even
			// when the same track repeats.
			release();
			play(playlist.getCurrentIndex(), -1);
		} else {
			// The end of the playlist ends in Stopped, which also drops the notification.
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getString(R.string.error_unable_to_play, what + "/" + extra));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	private void fail(String message) {
		release();
		setState(PlaybackState.Stopped);
		broadcastError(message);
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
		cached = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Keeps the playlist's own state in step, for code that reads it there.
			playlist.state = newState;
		}
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			refreshNotification(true);
			handler.post(positionUpdater);
		} else {
			// Paused leaves the foreground but keeps the notification; Stopped removes it too.
			stopForeground(newState == PlaybackState.Stopped);
		}
		// The current item is null in the extras before the first track.
		broadcastManager.sendBroadcast(broadcast("STATE_CHANGED")
				.putExtra(EXTRA + "STATE", newState.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType)
				.putExtra(EXTRA + "CURRENT_ITEM", currentItem));
	}

	private Intent broadcast(String name) {
		return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private void broadcastPosition() {
		if (currentItem != null) {
			// Sent only while playing, and carries the URI so a receiver can tell which track the
			// position belongs to.
			broadcastManager.sendBroadcast(broadcast("POSITION_CHANGED")
					.putExtra(EXTRA + "FILE", currentItem.uri)
					.putExtra(EXTRA + "SEEK_POSITION", getCurrentPosition()));
		}
	}

	private void broadcastError(String message) {
		broadcastManager.sendBroadcast(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/**
	 * Shows the now-playing title in the service's notification, which keeps it in the
	 * foreground while a track is active.
	 */
	public void refreshNotification(boolean foreground) {
		// With false, or without an active track, nothing changes; a notification shown earlier
		// stays.
		if (foreground && hasActiveTrack()) {
			startForeground(R.id.audio_playback_notification, new NotificationCompat.Builder(this, CHANNEL)
					.setContentTitle(getNowPlayingTitle())
					.setSmallIcon(android.R.drawable.ic_media_play)
					.setOngoing(true)
					.build());
		}
	}

	/**
	 * A playlist manager loaded this playlist; a PLAY that waited for it now plays.
	 */
	static void onPlaylistLoaded(final Playlist loaded) {
		final AudioService service = running;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					Intent waiting = service.pendingPlay;
					// Only the playlist that the waiting PLAY named is taken in; the playlist is
					// set first, so onPlay now finds the id equal and plays.
					if (waiting != null && loaded.id != null && loaded.id.equals(waiting.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
						service.pendingPlay = null;
						service.playlist = loaded;
						service.onPlay(waiting);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager expanded this playlist anew: the service takes it in place of the
	 * version it holds, but never gives up its tracks for a playlist that has none.
	 */
	static void onPlaylistExpanded(final Playlist source) {
		final AudioService service = running;
		if (service != null && source != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// A playlist with no tracks, or one that isSameAs does not match with the held
					// one, is ignored.
					if (source.size() > 0 && source.isSameAs(service.playlist)) {
						service.playlist = source;
					}
				}
			});
		}
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setUseCache(boolean useCache) {
		this.useCache = useCache;
	}

	public int getPlayerType() {
		return playerType;
	}

	public PlaybackState getState() {
		return state;
	}

	/** The track played last, AudioItem.empty() before the first. */
	public AudioItem getCurrentItem() {
		// Never null, so callers can read fields without a check.
		return currentItem != null ? currentItem : AudioItem.empty();
	}

	public boolean hasActiveTrack() {
		return currentItem != null && state != PlaybackState.Stopped;
	}

	public String getNowPlayingTitle() {
		return nowPlayingTitle != null ? nowPlayingTitle : getString(R.string.no_track);
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Plays from the network rather than from a downloaded file. */
	public boolean isStreaming() {
		// A live stream counts as remote, while an asset never streams.
		return player != null && !cached && currentItem != null && currentItem.isRemote();
	}

	/** Plays the downloaded file of the track. */
	public boolean isCached() {
		return player != null && cached;
	}

	/** Position in milliseconds, -1 when no track is prepared. */
	public int getCurrentPosition() {
		// -1 as well while a new track is still preparing.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/** Length of the track in milliseconds, -1 when no track is prepared. */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int milliseconds) {
		if (prepared) {
			player.seekTo(milliseconds);
		} else {
			// A value stored while nothing is prepared is replaced by the seekTo of the next
			// play().
			seekOnPrepare = milliseconds;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			// Ignored while no playlist is held.
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		// SEQUENTIAL when no playlist is held.
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
