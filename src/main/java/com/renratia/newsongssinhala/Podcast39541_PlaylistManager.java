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

/**
 * Load, expand or save playlist data in the background.
 * 
 */
public class Podcast39541_PlaylistManager extends IntentService
{
	//Actions sent to or broadcast by this class
	private final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	/**
	 * Every action and broadcast name is built from getActionPrefix(). Static initialisers can
	 * call it because it is static and has no state.
	 */
	private final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Extra keys are spelled out in full under a prefix different from getActionPrefix(). Senders
	 * and receivers must use these exact strings.
	 */
	private final static String INTENT_EXTRA_FILENAME = "com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME";
	private final static String INTENT_EXTRA_FILES_RES_ID = "com.renratia.newsongssinhala.PlaylistManager.extra.FILES_RES_ID";
	private final static String INTENT_EXTRA_TITLES_RES_ID = "com.renratia.newsongssinhala.PlaylistManager.extra.TITLES_RES_ID";
	private final static String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.renratia.newsongssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private final static String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.renratia.newsongssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private final static String INTENT_EXTRA_PLAYLIST_ID = "com.renratia.newsongssinhala.PlaylistManager.extra.PLAYLIST_ID";
	private final static String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.renratia.newsongssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private final static String INTENT_EXTRA_STATUS = "com.renratia.newsongssinhala.PlaylistManager.extra.STATUS";
	private final static String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.renratia.newsongssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * These fields are volatile because onHandleIntent() writes them on the worker thread, while
	 * onStartCommand() and onDestroy() read and change them on the main thread.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	//Status management
	private static final String SHARED_PREFERENCES_NAME = "com.renratia.newsongssinhala.Podcast39541.PlaylistManager";
	private static final String SHARED_PREFERENCES_FIELD_STATUS = "STATUS";

	/**
	 * The in-memory copy of the status. setStatus() also persists it so that loadStatus() can read
	 * it from other components.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	//The current playlist
	private static Playlist currentPlaylist;
	
	public Podcast39541_PlaylistManager()
	{
		super("Podcast39541_PlaylistManager");
	}
	
	/**
	 * The playlist is held in a static field, so it outlives this service instance and is shared
	 * by everything in the process. Only a successful load or expand replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		Podcast39541_PlaylistManager.currentPlaylist = playlist;
	}	
	static Playlist getCurrentPlaylist()
	{
		return Podcast39541_PlaylistManager.currentPlaylist;
	}	
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Initialise the local broadcast manager for localised broadcasts (only
		// to this application)
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	
	/**
	 * Stops any store or expander still active when the service goes away. The store is left alone
	 * while the status is SAVING, so a save in progress is not told to cancel.
	 */
	@Override
	public void onDestroy()
	{
		//Perform a cancel operation in case onHandleIntent() does not get
		//control to handle the ACTION_CANCEL event
	
		//Stop the store by setting its state to cancelling unless it is saving
		if (this.status != PlaylistStatus.SAVING && this.playlistStore != null && (this.playlistStore.isLoading() || this.playlistStore.isSaving()))
		{
			this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
		}

		//Cancel the playlist expander
		if (this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
		{
			this.playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		//Trap cancel action in case this does not get through to onHandleIntent
		if( intent != null)
		{
			final String action = intent.getAction();
			// Cancel is handled here on the main thread because the worker thread may be busy with
			// an earlier intent. The cancelled flag is never cleared, so any later LOAD or EXPAND
			// this instance handles takes the cancelled path. stopSelf() then leads to
			// onDestroy().
			if( ACTION_CANCEL.equals(action))
			{
				//Set the cancel flag
				this.cancelled = true;
				
				//Start the cancellation process if loading or saving is in progress
				if( this.playlistStore != null)
				{
					//Stop the store by setting its state to cancelling
					this.playlistStore.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				
				//Cancel the playlist expander
				if( this.playlistExpander != null)
				{
					this.playlistExpander.cancel();
				}
				
				//Stop the background service
				stopSelf();
			}
		}
		
		// The cancel intent is still queued. onHandleIntent() has no branch for it and ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Status is persisted as LOADING before any work starts, so isLoadingOrExpanding()
			// reports true for the whole load.
			if (ACTION_LOAD.equals(action))
			{
				// Set current status
				this.setStatus(PlaylistStatus.LOADING);

				// Load a playlist on the file with the given name
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Set the maximum age of the saved playlist (one day by default)
				final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				// If the extra is absent, the age limit is 86,400,000 ms (24 × 60 × 60 × 1000, one
				// day); createLoadIntent() always sends 0. A null name gives an error broadcast
				// without a filename extra, while an empty name is included.
				if (filename == null || "".equals(filename))
				{
					//No file name, error has occurred
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				else
				{
					// Cancellation is checked after the load returns, and it wins over a playlist
					// that loaded successfully.
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Check if cancellation was requested
					if ( this.cancelled
							|| (this.playlistStore != null && this.playlistStore.isCancelled()) 
							||
							(this.playlistExpander != null && this.playlistExpander.isCancelled()) )
					{
						// Loading cancelled
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						// If loading of the playlist has returned a playlist completed
						// successfully,
						// return control to the UI
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast39541_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						//Playlist not loaded; the status has been set by loadPlaylist()
						final Intent broadcastIntent = new Intent();
						// The status sent here was set by loadPlaylist(): STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
						broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
						this.broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				// Set current status
				this.setStatus(PlaylistStatus.EXPANDING);

				// Expand the current global playlist
				final Playlist sourcePlaylist = Podcast39541_PlaylistManager.getCurrentPlaylist();
				if (sourcePlaylist == null)
				{
					// No playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
				else
				{
					//Get the resources from the intent
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					//Optionally save the playlist under the given filename
					final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// A null filename with the flag set still makes save true. savePlaylist() then
					// reports ERROR_SAVING.
					final boolean save = (!"".equals(filename) && 
							intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false));
					
					Playlist playlist = null;
					
					if ( this.cancelled  )
					{
						// Expanding cancelled
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					}				
					else if (sourcePlaylist != null)
					{
						final Resources resources = this.getResources();
						if (resources != null)
						{
							//Create the playlist expander
							this.playlistExpander =
								new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.contentId);
							if( this.playlistExpander != null)
							{
								final String[] files =
									resources.getStringArray(filesResId);							
								final String[] titles =
									resources.getStringArray(titlesResId);							
								final String[] descriptions =
									resources.getStringArray(descriptionsResId);							

								final String[] trackTypes =
									resources.getStringArray(trackTypesResId);						

								//Copy the settings and provide the resources
								this.playlistExpander.timestamp = sourcePlaylist.timestamp;
								this.playlistExpander.timeToLive = sourcePlaylist.timeToLive;
								this.playlistExpander.contentType = sourcePlaylist.contentType;
								this.playlistExpander.audioFlags = sourcePlaylist.audioFlags;

								// Expansion runs synchronously on the worker thread.
								// onStartCommand() and onDestroy() can interrupt it through
								// cancel().
								playlist = this.playlistExpander.expand(files, titles,
									descriptions, trackTypes).build();
							}
						}
					}

					// Check if cancellation was requested while expanding
					if ( this.status == PlaylistStatus.CANCELLED_EXPANDING )
					{
						// A cancel before expanding was reported above
					}
					else if ( this.playlistExpander != null && this.playlistExpander.isCancelled()  )
					{
						// Expanding cancelled or ACTION_CANCEL received
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					}				
					else if( playlist != null)
					{
						//Set status
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist, not the expanded result, and
						// is notified before the current playlist is replaced.
						AudioService.onPlaylistExpanded(sourcePlaylist);

						// If expanding of the playlist has returned a playlist completed
						// successfully,
						// return control to the UI
						if (playlist != null)
						{
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Podcast39541_PlaylistManager.setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						//If the save flag is set, save the playlist to storage
						if( save)
						{
							// Saving comes after the EXPANDED broadcast. The status then moves on
							// to SAVING and SAVED or ERROR_SAVING, and receivers get a second
							// broadcast.
							this.savePlaylist(playlist, filename);
						}
					}
					else
					{
						//Expanding did not return a playlist
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, sourcePlaylist.id);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Set current status
				this.setStatus(PlaylistStatus.SAVING);

				// Save a playlist as a file with the given name
				final Playlist playlist = Podcast39541_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
			//ACTION_CANCEL is handled in onStartCommand()
		}
	}

	/**
	 * Load a persisted playlist from internal storage.
	 * 
	 * @param filename The name of the file to load playlist from
	 * @param maxAgeMillisecs The maximum allowed age of the playlist in milliseconds
	 * @return Returns the playlist
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		this.playlistStore = new Playlist.PlaylistStore();
		Playlist playlist = null;
		if (this.playlistStore != null)
		{
			// FileNotFoundException is a subclass of IOException, so its catch must stay first or
			// a missing file would be reported as ERROR_LOADING.
			try
			{
				// The time is taken before loading, so time spent reading the file does not add to
				// the age.
				long now = System.currentTimeMillis();
				
				//Load the playlist file
				this.playlistStore.load(this, filename);

				//Check if loading was cancelled or failed
				if (this.playlistStore.isCancelled() || this.playlistStore.hasError())
				{
					// A failure sets ERROR_LOADING; a cancel is reported by the caller.
					playlist = null;
					if (this.playlistStore.hasError())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example: with a limit of 86,400,000 ms and a save 90,000,000 ms ago, the
					// playlist is STALE. A timestamp in the future gives a negative age, which is
					// also STALE. A stale playlist is not returned.
					final long ageMillisecs = now - this.playlistStore.timestamp;
					
					//Check if the playlist has been saved within a certain period of time.
					//A maximum age of 0 or less disables this check
					if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs) )
					{
						//The playlist is older than maxAgeMilliseconds
						this.setStatus(PlaylistStatus.STALE);
					}
					else
					{
						//Successfully loaded the playlist from a saved file
						playlist = this.playlistStore.getPlaylist(this);
						// Marked FRESH even if getPlaylist() returns null; the caller then
						// broadcasts NOT_LOADED with FRESH.
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException fnfe) 
			{
			    //Playlist never saved, does not exist
				this.setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Save a playlist in internal storage
	 * @param playlist The playlist to save
	 * @param filename The name of the file to save playlist in
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching the store.
		if (playlist == null || filename == null || "".equals(filename))
		{
			//No playlist or file name, error has occurred
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
		else
		{
			//Save the playlist in internal storage
			this.setStatus(PlaylistStatus.SAVING);

			this.playlistStore =
				new Playlist.PlaylistStore(playlist);
			if( this.playlistStore == null)
				return;
			try
			{
				// Save the playlist as a file with the given name
				this.playlistStore.save(this, filename);
				
				// Send broadcast to indicate success
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// Send broadcast to indicate failure
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is set first so that broadcastError() sends the new status name.
		this.status = newStatus;
		this.saveStatus(SHARED_PREFERENCES_FIELD_STATUS, newStatus);
	}

	private void saveStatus(final String fieldName, final PlaylistStatus value)
	{
		//Get a reference to the shared preferences for the PlaylistManager
		final SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			//Save the status to persistent storage
			final SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)
			{
				editor.putString(fieldName, value.name());
				// commit() writes synchronously before returning, so a later loadStatus() from
				// another component sees the value. On the worker thread this blocking does not
				// affect the UI.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the playlist status
	 */
	static PlaylistStatus loadStatus(final ContextWrapper contextWrapper)
	{
		// Initialise the status to UNKNOWN
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Get a reference to the shared preferences for the PlaylistManager
		final SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// The persisted value outlives the process. A status written before the process ended is
		// still returned afterwards.
		if (sharedPrefs != null)
		{
			// Load the status from persisted data
			if (sharedPrefs.contains(SHARED_PREFERENCES_FIELD_STATUS))
			{
				// valueOf() throws IllegalArgumentException for a string that is not a
				// PlaylistStatus name. saveStatus() only ever writes name().
				playlistStatus = PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREFERENCES_FIELD_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
	/**
	 * Check playlist status is expanding
	 * @param contextWrapper The context wrapper taken from an Activity or Fragment object
	 * @return Returns true if the status is EXPANDING
	 */
	static boolean isExpanding(final ContextWrapper contextWrapper)
	{
		return Podcast39541_PlaylistManager.loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check playlist status is loading or expanding
	 * @param contextWrapper The context wrapper taken from an Activity or Fragment object
	 * @return Returns true if the status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = Podcast39541_PlaylistManager.loadStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Check the playlist status is saving or expanding
	 * @param contextWrapper The context wrapper taken from an Activity or Fragment object
	 * @return Returns true if the status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = Podcast39541_PlaylistManager.loadStatus(contextWrapper);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Create a load intent that can be used to start this class.
	 * @param context The context in which the intent is being used
	 * @param filename The file name to load the playlist from
	 * 
	 * @return The actual intent that can be used to start this service
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// The max age is set to 0, which disables the age check, so loads started this way never
		// come back STALE.
		final Intent intent = new Intent(ACTION_LOAD, null, context,
				Podcast39541_PlaylistManager.class);
		//Set the playlist file name
		intent.putExtra(INTENT_EXTRA_FILENAME, filename);

		//Set the maximum allowed age in milliseconds for the saved playlist
		//A maximum age of 0 disables the age check
		intent.putExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Send a broadcast to indicate playlist save has completed successfully
	 */
	private void broadcastSaved(final String filename)
	{
		final Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Send a broadcast to indicate error has occurred
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		// The status name is always included. The filename and playlist id are included only when
		// they are non-null.
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(INTENT_EXTRA_STATUS, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * This prefix covers actions and broadcasts only; the extra keys use their own literal prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.renratia.newsongssinhala.Podcast39541.PlaylistManager.";
	}
}
