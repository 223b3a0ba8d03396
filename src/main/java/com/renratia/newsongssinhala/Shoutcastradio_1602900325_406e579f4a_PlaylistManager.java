/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one intent at a
 * time, reporting each outcome as a local broadcast. LOAD reads a file through
 * Playlist.PlaylistStore and checks its age; EXPAND builds a new playlist from the current one
 * plus four string-array resources; SAVE writes the current playlist. Loaded and expanded results
 * go into the static currentPlaylist, so later intents and other classes see them. Every status
 * change is also written to shared preferences, which the static readStatus helpers read from any
 * context. CANCEL is acted on in onStartCommand, before it is queued, by flagging the store, the
 * expander and cancelRequested and then stopping the service.
 */
package com.renratia.newsongssinhala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Shoutcastradio_1602900325_406e579f4a_PlaylistManager extends IntentService
{
	// Name of the shared preferences the status is stored in
	private static final String SHARED_PREFERENCES_NAME
		= "com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a."
		+ "PlaylistManager";
	/**
	 * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
	 * the main thread.
	 */
	private volatile PlaylistStatus
		status
		= PlaylistStatus.UNKNOWN;
	/**
	 * The store and expander of the latest job are replaced per job and kept afterwards, so the
	 * main thread can reach them to cancel.
	 */
	private volatile Playlist.PlaylistStore
		playlistStore;
	private volatile Playlist.PlaylistExpander
		playlistExpander;
	/**
	 * Set by CANCEL and never cleared here, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean
		cancelRequested;
	/**
	 * Created in onCreate, which runs before any onHandleIntent, so every broadcast method can use
	 * it.
	 */
	private LocalBroadcastManager
		broadcaster;
	/**
	 * Static, so it outlives each service instance for as long as the process lives.
	 */
	private static Playlist
		currentPlaylist;															// Currently / most recently loaded / expanded playlist

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	public Shoutcastradio_1602900325_406e579f4a_PlaylistManager ()
	{
		// The name is given to the service's worker thread.
		super("Shoutcastradio_1602900325_406e579f4a_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A store still loading or saving is marked CANCELLED, except while status is SAVING,
		// which leaves a running save alone.
		if (
			   status != PlaylistStatus.SAVING
			&& playlistStore != null
			&&
			(
				   playlistStore.isLoading()
				|| playlistStore.isSaving()
			)
		) {
			playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}
		if (
			   playlistExpander != null
			&&
			(
				   playlistExpander.isPending()
				|| playlistExpander.isRunning()
			)
		) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand (
		Intent intent,
		int flags,
		int startId
	) {
		// The intent can be null when the system restarts the service.
		if (intent != null) {
			// CANCEL is handled here because onHandleIntent runs intents one at a time, so a
			// queued cancel would wait behind the job it is meant to stop.
			if ("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();						// Force the service to stop so an ongoing playlist load or expansion stops
			}
		}
		// The superclass still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent (Intent intent)
	{
		if (intent != null) {
			final String action = intent.getAction();

			if ("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME");
				// Without the extra the max age is 86400000 ms, which is 24 hours;
				// createLoadIntent passes 0, which turns the age check off.
				final long maxAgeInMillis = intent.getLongExtra("com.renratia.newsongssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				// A null or empty name is an error; the error broadcast then carries no filename.
				if (
					   filename == null
					|| "".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
					// Cancellation is checked after the load and wins over whatever status the
					// load set, so even a playlist that did load is reported as CANCELLED_LOADING.
					if (
						   cancelRequested
						|| playlistStore != null && playlistStore.isCancelled()
						|| playlistExpander != null && playlistExpander.isCancelled()
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is made current before the broadcast, so receivers that
							// call getCurrentPlaylist see the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					} else {
						// Reached when no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			} else {
				if ("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.EXPAND".equals(action)) {
					setStatus(PlaylistStatus.EXPANDING);
					final Playlist sourcePlaylist = getCurrentPlaylist();
					// Expansion needs a current playlist, so it must follow a LOAD or an earlier
					// EXPAND in this process.
					if (sourcePlaylist == null ) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					} else {
						final String sourceId = sourcePlaylist.id;
						// Each resource id defaults to 0 when its extra is missing.
						final int filesResId = intent.getIntExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILES_RES_ID", 0);
						final int titlesResId = intent.getIntExtra("com.renratia.newsongssinhala.PlaylistManager.extra.TITLES_RES_ID", 0);
						final int descriptionsResId = intent.getIntExtra("com.renratia.newsongssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
						final int trackTypesResId = intent.getIntExtra("com.renratia.newsongssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
						final String outputFilenameAfterExpansion = intent.getStringExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME");
						// Saving needs the SAVE_AFTER_EXPANDING flag and a filename other than "".
						// A null filename passes this test, but savePlaylist then rejects it and
						// reports ERROR_SAVING.
						final boolean saveAfterExpanding =
							(
								! "".equals(outputFilenameAfterExpansion)
							)
							&&
							(
								intent.getBooleanExtra(
									"com.renratia.newsongssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false			// defaultValue
								)
							);
						Playlist expandedPlaylist
							= null;
						// A cancel requested earlier skips the expansion entirely.
						if (cancelRequested) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourcePlaylist.id);
						} else if (sourcePlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								playlistExpander
									= new Playlist.PlaylistExpander(
										sourcePlaylist.id,
										sourcePlaylist.contentId
									);
								if (playlistExpander != null) {
									final String[] resFilesArray = resources.getStringArray(filesResId);
									final String[] resTitlesArray = resources.getStringArray(titlesResId);
									final String[] resDescriptionsArray = resources.getStringArray(descriptionsResId);
									final String[] resTrackTypesArray = resources.getStringArray(trackTypesResId);
									// The expanded playlist inherits the source's timestamp, time
									// to live, content type and audio flags.
									playlistExpander.timestamp
										= sourcePlaylist.timestamp;
									playlistExpander.timeToLive
										= sourcePlaylist.timeToLive;
									playlistExpander.contentType
										= sourcePlaylist.contentType;
									playlistExpander.audioFlags
										= sourcePlaylist.audioFlags;
									expandedPlaylist
										= playlistExpander.expand(resFilesArray, resTitlesArray, resDescriptionsArray, resTrackTypesArray).build();
								}
							}
						}
						// Tested first so that an early cancel is not broadcast a second time.
						if (status == PlaylistStatus.CANCELLED_EXPANDING) {
							// A cancel before expanding was reported above.
						} else if (playlistExpander != null && playlistExpander.isCancelled()) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, sourceId);
						} else if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told about the source playlist before the expanded
							// one replaces it as current.
							AudioService.onPlaylistExpanded(sourcePlaylist);
							if (expandedPlaylist != null) {
								final Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(expandedPlaylist);
								broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
								broadcaster.sendBroadcast(broadcastIntent);
							}
							// The save runs after the expanded broadcast and sends its own SAVED
							// or ERROR broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, outputFilenameAfterExpansion);
							}
						} else {
							// Reached when no expanded playlist was built, for example when
							// getResources returned null.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, sourceId);
						}
					}
				} else {
					if ("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.SAVE".equals(action)) {
						setStatus(PlaylistStatus.SAVING);
						// With no current playlist or no filename, savePlaylist reports
						// ERROR_SAVING.
						savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME"));
					} else {
						// Cancelling is handled in onStartCommand
						if ("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.CANCEL".equals(action)) {
						}
					}
				}
			}
		}
	}

	/**
	 * Returns a playlist only when the load succeeded and the file is fresh enough; otherwise it
	 * returns null and status records why.
	 */
	private Playlist loadPlaylist (
		final String fileName,
		final long maxAgeInMillis
	) {
		Playlist loadedPlaylist
			= null;
		playlistStore = new Playlist.PlaylistStore();
		if (playlistStore != null) {
			try {
				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				final long currentTimestamp = System.currentTimeMillis();	// In millisecs
				playlistStore.load(this, fileName);
				// A cancelled or failed load returns null. A failure sets ERROR_LOADING; a cancel
				// is reported by the caller.
				if (
					   playlistStore.isCancelled()
					|| playlistStore.hasError()
				) {
					if (playlistStore.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with a max age of 86400000 and a file saved 2 hours ago, the
					// difference is 7200000, which is in range, so FRESH. A timestamp in the
					// future gives a negative difference and counts as STALE when the max age is
					// positive.
					final long timestampDiff = currentTimestamp - playlistStore.timestamp;
					// A non-positive max age means the age is not checked
					if (
						! (
							maxAgeInMillis > 0
						)
						||
						(
							timestampDiff >= 0
						 && timestampDiff <= maxAgeInMillis
						)
					) {
						loadedPlaylist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before the caller makes it
						// current.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}

	/**
	 * On success it sends PLAYLIST_SAVED and returns. A null playlist, a null or empty filename,
	 * or an IOException falls through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (
		final Playlist playlistToSave,
		final String fileName
	) {
		if (
			   playlistToSave != null
			&& fileName != null
			&& !"".equals(fileName)
		) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing playlistStore lets a CANCEL from onStartCommand reach the save in
			// progress.
			playlistStore = new Playlist.PlaylistStore(playlistToSave);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus (
		final PlaylistStatus newStatus
	) {
		// Kept both in memory and in preferences, so readStatus can see it from other components.
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	// Does nothing if it could not save it
	private void saveStatus (
		final String key,
		final PlaylistStatus status
	) {
		final SharedPreferences settings
			= getSharedPreferences(
				SHARED_PREFERENCES_NAME,
				ContextWrapper.MODE_PRIVATE
			);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the next step or broadcast.
				editor.commit();
			}
		}
	}

	// Returns UNKNOWN if no status is stored
	static PlaylistStatus readStatus (
		ContextWrapper context
	) {
		PlaylistStatus playlistStatus
			= PlaylistStatus.UNKNOWN;
		final SharedPreferences settings
			= context.getSharedPreferences(
				SHARED_PREFERENCES_NAME,
				ContextWrapper.MODE_PRIVATE
			);
		if (
			(
				settings != null
			 && settings.contains("STATUS")
			)
		) {
			// Stored values always come from name(), so valueOf maps them back to the same
			// constant.
			playlistStatus
				= PlaylistStatus.valueOf(
					settings.getString(
						"STATUS",
						PlaylistStatus.UNKNOWN.name()
					)
				);
		}
		return playlistStatus;
	}

	/**
	 * These helpers read the stored status and so need no reference to a running service.
	 */
	static boolean isExpanding (ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding (
		ContextWrapper context
	) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return
			   playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding (
		ContextWrapper context
	) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return
			   playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * An explicit intent aimed at this service; a max age of 0 makes LOAD accept the file whatever
	 * its age.
	 */
	static Intent createLoadIntent (
		final Context context,
		final String filename
	) {
		final Intent intent
			= new Intent(
				"com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.action.LOAD",
				null,					// uri
				context,				// packageContext
				Shoutcastradio_1602900325_406e579f4a_PlaylistManager.class
			);
		intent.putExtra(
			"com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME",
			filename
		);
		intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// Load the playlist, no matter how old it is
		return intent;
	}

	private void broadcastSaved (final String saveFileName) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME", saveFileName);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private void broadcastError (
		final String filename,
		final String id
	) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so receivers can tell which step failed or was cancelled;
		// filename and id are added only when non-null.
		broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			broadcastIntent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * Every action and broadcast string used here begins with this prefix; the extra keys do not.
	 */
	public static String getActionPrefix ()
	{
		return "com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.";
	}

}
