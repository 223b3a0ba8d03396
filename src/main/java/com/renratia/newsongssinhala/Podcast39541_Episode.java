/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, seek, stream,
 * download, cancel, delete and share it. The activity binds to AudioService for playback and to
 * AudioCacheService for downloaded files. Three local broadcast receivers keep the screen in step;
 * they are registered in onStart and removed in onStop, together with both bindings. loadTrack
 * fills the views for trackIndex from the cache, and syncWithService then lays the live player
 * state over them. Menus are rebuilt from the same service and cache-status checks, and commands
 * go either straight to a bound service or through startService intents carrying the same extras.
 */
package com.renratia.newsongssinhala;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast39541_Episode extends AndromoActivity
{
	/**
	 * Static switch shared by every instance; when false, onPrepareOptionsMenu hides the download,
	 * cancel and delete items and onCreateContextMenu adds no download entries.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * One checker held by the class and used by isParentReachable for every instance.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// context menu item ids
	private static final int MENU_AUDIO_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids 11 to 19 exist only in the context menu built by addContextItem; onContextItemSelected
	 * switches on them and passes any other id to the superclass.
	 */
	private static final int MENU_AUDIO_DOWNLOAD = 12;
	private static final int MENU_AUDIO_CANCEL = 13;
	private static final int MENU_AUDIO_STREAM = 14;
	private static final int MENU_AUDIO_PLAY = 15;
	private static final int MENU_AUDIO_PAUSE = 16;
	private static final int MENU_AUDIO_STOP = 17;
	private static final int MENU_AUDIO_REWIND = 18;
	private static final int MENU_AUDIO_DELETE = 19;

	/**
	 * Passes this activity and the fixed "material" key to the shared checker.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this,
			"material");
	}

	/**
	 * onCreate searches the same string array to find parentClassIndex, which loadTrack passes to
	 * AnalyticsUtils.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast39541_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Inflates audio_episode_main; every later findViewById result is null-checked, so a view
	 * missing from the layout is skipped rather than used.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Position of this podcast's class name in activity_000_classes, or -1 until onCreate finds
	 * it.
	 */
	int parentClassIndex = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	private LocalBroadcastManager broadcastManager;
	/**
	 * Episodes shown here; taken from Podcast39541_PlaylistManager, or replaced by the service's
	 * own copy in onServiceConnected when the two are the same list.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on screen within playlist, or -1 before any track is loaded; saved
	 * under "Track" so it survives recreation.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item from the menu.
	 */
	private boolean showShareItem = false;
	/**
	 * Mode used by the play button and the context menu's play entry; onStart replaces this
	 * default with the preference. startPlayback downloads instead of streaming when it is not
	 * STREAM and the file is not cached.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	/**
	 * Runs the delayed status restore that follows a deleted-file broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Color applied by applyColor to the play and pause icons and the time, status, track and date
	 * texts; this initial value stays until applyColor sets another.
	 */
	private int themeColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * Both listeners are kept so that updatePlayPauseButtons can swap the click handler of the
	 * buttons container between them.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Looked up lazily; onCreate and updatePlayPauseButtons search for each view only while the
	 * field is still null.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;


	/**
	 * Sets the color of icons and text to the given color
	 *
	 * @param color the color to use. If the color is -1, uses the toolbar theme color
	 */
	private void applyColor(int color)
	{
		// -1 is a sentinel meaning the color is read from the toolbar_theme attribute; if that
		// attribute resolves to id 0, themeColor keeps its previous value.
		if (color == -1)
		{
			int id = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
			if (id != 0)
			{
				themeColor = ThemeUtils.getColor(ThemeUtils.getTheme(this,
					id));
			}
		}
		else
		{
			themeColor = color;
		}

		// SRC_IN tints the play and pause images with themeColor while keeping their shapes.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor,
				PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
		{
			imageView.setColorFilter(themeColor,
				PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
		{
			textView.setTextColor(themeColor);
		}
	}

	/**
	 * A toolbarColor of -1 leaves the control and header backgrounds unchanged, but the text color
	 * is always applied; a text color of -1 makes applyColor fall back to the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColorToBeUsed)
	{
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
			musicControls = (LinearLayout) findViewById(R.id.episode_header);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}
		applyColor(toolbarTextColorToBeUsed);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The manager must exist before onStart registers the three receivers with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast39541_activity_title);

		// Replaces the music_controls stub with the episode_controls layout; if inflation yields
		// no view, the stub is hidden.
		ViewStub buttonBarContainer = (ViewStub) findViewById(R.id.music_controls);
		if (buttonBarContainer != null)
		{
			buttonBarContainer.setLayoutResource(R.layout.episode_controls);
			// The inflated view keeps the id given in its own layout.
			buttonBarContainer.setInflatedId(View.NO_ID);
			View view = buttonBarContainer.inflate();
			if (view == null)
			{
				buttonBarContainer.setVisibility(View.GONE);
			}
		}

		// Each control is fetched only if not already held, gets its click listener and is
		// registered for the context menu, so a long press opens the menu built in
		// onCreateContextMenu.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Finds the position of this podcast's class in the parent array by prefixing each entry
		// with the package name. With package com.renratia.newsongssinhala and entries {"Main",
		// "Podcast39541"}, the second entry matches, so parentClassIndex becomes 1 and the loop
		// stops; with no match it stays -1.
		if (parentClassIndex == -1)
		{
			for (int arrayId: new int[]{ R.array.activity_000_classes })
			{
				String list[] = getResources().getStringArray(arrayId);
				String prefix = getPackageName() + ".";
				int i = 0;
				for (String item: list)
				{
					if ("com.renratia.newsongssinhala.Podcast39541".equals(prefix + item))
					{
						parentClassIndex = i;
						break;
					}
					i++;
				}
			}
		}

		// Restores the index saved by onSaveInstanceState; the track is loaded here only if a
		// playlist is already set, otherwise onStart loads it.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		// Without a saved index, the TRACK_INDEX extra of the launching intent picks the episode
		// from the manager's current playlist.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX",
					-1);
				playlist = Podcast39541_PlaylistManager.getCurrentPlaylist();
				loadTrack(index);
			}
		}

		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));

		// Hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Gives icons and texts the toolbar theme color until onToolbarSwatchReady supplies a
		// specific one.
		applyColor(-1);
	}

	/**
	 * audioService is set only between onServiceConnected and onServiceDisconnected or onStop;
	 * playerBindPending stops onStart from binding again while a bind request is still in flight.
	 */
	private AudioService audioService;
	private boolean audioServiceBound;
	private boolean playerBindPending;
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service)
		{
			// The binder holds a reference to the service; if the reference no longer yields one,
			// the connection is ignored and audioServiceBound stays false.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null)
			{
				return;
			}
			audioServiceBound = true;
			refreshSeekBar();
			// When this screen has a playlist, this decides which list the service plays. The
			// service's copy is reused if it isSameAs ours. Ours replaces the service's only when
			// the service is not preparing, playing or paused, and an empty service list is always
			// replaced.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					if (playlist.isSameAs(servicePlaylist))
					{
						// playlist matches, use the one from the service
						playlist = servicePlaylist;
					}
					else
					{
						if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused)
						{
							// playlists don't match and the service is idle, so use ours
							audioService.setPlaylist(playlist);
							// Player type 2 is the value this activity sends in its PLAYER_TYPE
							// extras and requires in STATE_CHANGED broadcasts before it updates
							// its controls.
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					// service has no playlist, use ours
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				// Rebuilds the options menu so the go-to-current and download items reflect the
				// new service state.
				supportInvalidateOptionsMenu();
				// If the shown track is the playlist's current one and the service is paused on
				// that same item, the time display stops blinking.
				if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
				{
					if (audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							if (currentItem.isSameAs(audioService.getCurrentItem()))
							{
								stopBlink();
							}
						}
					}
				}
			}
			else
			{
				// Without its own playlist, the screen adopts the service's list when the service
				// reports player type 2 and the list records this class, by full name or as a name
				// containing its simple name; it then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String className = getClass().getName();
					if (className.equals(servicePlaylist.className) || (className.contains(servicePlaylist.classSimpleName)))
					{
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Dropping the reference makes every later check see no service; onStop handles the
			// normal unbind path.
			audioServiceBound = false;
			audioService = null;
		}
	};

	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService cacheService;
	/**
	 * Once bound, the cache service is told which cache file to use and which podcast cache to
	 * load. The status of the shown track is then read from the cache, and so is its saved
	 * position unless the player is on that track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheServiceBound = true;
			if (cacheService != null)
			{
				cacheService.selectFile("audio_cache.dat");
				cacheService.loadCache("Podcast39541_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateStatusFromCache(item.uri);
						// When the player is on this very track, the seek bar follows the player,
						// so the cached position is read only for other tracks.
						boolean matchesCurrentItem = false;
						if (audioService != null)
						{
							if (playlist.isSameAs(audioService.getPlaylist()))
							{
								if (audioService.currentTrackIndex == trackIndex)
								{
									matchesCurrentItem = true;
								}
							}
						}
						if (!matchesCurrentItem)
						{
							updateProgressFromCache(item.uri);
						}
					}
					updateDownloadItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private boolean statusVisible;
	/**
	 * Each run of the ticker flips the current-time text between visible and invisible, and
	 * statusVisible records which state the next run applies. Blinking is started for playing,
	 * stopped and preparing states and stopped for paused.
	 */
	private Ticker blinkTimer = new Ticker(new Runnable()
	{
		@Override
		public void run()
		{
			// toggles the current time display on and off
			if (currentTimeText != null)
			{
				if (statusVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});


	/**
	 * Pausing reaches the service only when the service is on the shown track; see pausePlayback.
	 */
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Starts the shown track in the play mode read from preferences in onStart.
	 */
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(playMode);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * While the service plays, copies its position into the seek bar and reposts itself every 1000
	 * ms. The bar changes only when the service is on this playlist and track. The runnable stops
	 * reposting as soon as the service is no longer playing, so refreshSeekBar has to post it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null)
			{
				if (audioService != null)
				{
					if (audioService.isPlaying() || audioService.isPaused())
					{
						boolean matchesCurrentItem = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
						matchesCurrentItem = (matchesCurrentItem && (audioService.currentTrackIndex == trackIndex));
						if (matchesCurrentItem)
						{
							int seekPosition = audioService.getCurrentPosition();
							// Positions of 0 or less reset the bar to 0 and the text to 0:00.
							if (seekPosition > 0)
							{
								seekBar.setProgress(seekPosition);
								setCurrentTime(FormatUtils.formatTime(seekPosition));
							}
							else
							{
								seekBar.setProgress(0);
								setCurrentTime("0:00");
							}
						}
						if (audioService.isPlaying())
						{
							seekBar.postDelayed(this,
								1000L);
						}
					}
				}
			}
		}
	};

	/**
	 * Handles player broadcasts. STATE_CHANGED updates the controls only for player type 2, when
	 * the playlist's current index is the shown track and the broadcast item matches it. Any other
	 * state change resets the bar, shows the play button and starts the blink.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			if ("com.renratia.newsongssinhala.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.renratia.newsongssinhala.extra.STATE");
				int playerId = intent.getIntExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE",
					0);
				AudioItem currentItem = intent.getParcelableExtra("com.renratia.newsongssinhala.extra.CURRENT_ITEM");
				if (playerId == 2 && playlist != null && currentItem != null
					&& playlist.getCurrentIndex() == trackIndex
					&& currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the name of a PlaybackState constant; Enum.valueOf
					// throws otherwise.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);
					if (state == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						startBlink();
						// The cache's status wins when it has one, such as DOWNLOADED; only a NONE
						// status falls back to PLAYING.
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
							CacheItem.CacheStatus.PLAYING);
						setStatus(status);
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						stopBlink();
						setStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						startBlink();
						CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
							CacheItem.CacheStatus.STOPPED);
						setStatus(status);
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						// While preparing, the buffering text appears only for downloadable items
						// whose file the cache service does not hold, or when no cache service is
						// bound.
						startBlink();
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null)
							{
								if (item.isDownloadable())
								{
									if (cacheService == null || !cacheService.hasFile(item.uri))
									{
										setStatusText(getString(R.string.buffering));
									}
								}
							}
						}
					}
					// Once playback starts, the go-to-current item may need to appear or
					// disappear.
					if (state == AudioService.PlaybackState.Playing)
					{
						updateGotoItem();
					}
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
					startBlink();
				}
			}
			else if ("com.renratia.newsongssinhala.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are matched by their FILE extra against the shown track's uri.
				// The position is shown and also stored in the cache, where
				// updateProgressFromCache and refreshSeekBar read it later.
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILE");
				if (isCurrentUri(fromUri))
				{
					int seekPosition = intent.getIntExtra("com.renratia.newsongssinhala.extra.SEEK_POSITION",
						0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					if (cacheService != null)
					{
						cacheService.setItemProgress(fromUri,
							seekPosition);
					}
				}
			}
			else if ("com.renratia.newsongssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.renratia.newsongssinhala.broadcast.TRACK_CHANGED".equals(action))
			{
				// A track change shows the new track unless it is already on screen; loadTrack
				// ignores an index for which the playlist returns no item.
				int index = intent.getIntExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX",
					-1);
				if (index != trackIndex)
				{
					loadTrack(index);
				}
			}
			else if ("com.renratia.newsongssinhala.broadcast.ERROR".equals(action))
			{
				// Player errors are shown only while a player is bound.
				if (audioService != null)
				{
					setStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * Handles cache-service broadcasts. Every branch except LOADED acts only when the uri extra
	 * equals the shown track's uri, so events for other episodes are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			if ("com.renratia.newsongssinhala.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
				if (filename != null)
				{
					// Only reloads of the two cache files this screen selected and loaded refresh
					// the download items.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast39541_cache.dat"))
					{
						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.renratia.newsongssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// A finished or already cached download hides the progress bar and marks
						// the item DOWNLOADED. If a player is bound, its current position is
						// stored together with that status; otherwise only the status is written.
						hideDownloadProgress();
						updateDownloadItems();
						setStatus(CacheItem.CacheStatus.DOWNLOADED);
						if (fromUri != null)
						{
							if (cacheService != null)
							{
								if (playlist != null)
								{
									// -1 marks that no player position is known.
									int seekPosition = -1;
									if (audioService != null)
									{
										seekPosition = audioService.getCurrentPosition();
									}
									if (seekPosition != -1)
									{
										cacheService.setItem(fromUri,
											seekPosition,
											CacheItem.CacheStatus.DOWNLOADED);
									}
									else
									{
										cacheService.setStatus(fromUri,
											CacheItem.CacheStatus.DOWNLOADED);
									}
								}
							}
						}
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						// The deleted message stays for 4500 ms, after which the status is
						// recomputed: PLAYING or PAUSED from a bound player, otherwise the cache's
						// status for the shown uri.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatus(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatus(CacheItem.CacheStatus.PAUSED);
										}
										else
										{
											if (cacheService != null)
											{
												CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
												setStatus(status);
											}
										}
									}
									else
									{
										if (cacheService != null)
										{
											CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
											setStatus(status);
										}
									}
									updateDownloadItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast39541_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatus(CacheItem.CacheStatus.CANCELLED);
						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR".equals(action))
			{
				// Cache errors name the file in the FILE extra, not FROM_URI. A non-empty
				// ERROR_MESSAGE is shown through the error_message format; otherwise the generic
				// ERROR label appears.
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILE");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message,
								errorMessage));
						}
						else
						{
							setStatus(CacheItem.CacheStatus.ERROR);
						}

						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String filename = intent.getStringExtra("com.renratia.newsongssinhala.extra.FILE");
				if (filename != null && filename.length() > 0)
				{
					if (filename.equals(getCurrentUri()))
					{
						// A missing STATUS extra is ignored; a present one must name a CacheStatus
						// constant for valueOf.
						String statusValue = intent.getStringExtra("com.renratia.newsongssinhala.extra.STATUS");
						if (statusValue != null)
						{
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusValue);
							setStatus(status);
							updateDownloadItems();
						}
					}
				}
			}
		}
	}

	private AudioCacheServiceReceiver cacheServiceReceiver;

	/**
	 * Handles download progress, cancellation and errors, always matched by FROM_URI against the
	 * shown track's uri.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context,
							  Intent intent)
		{
			String action = intent.getAction();
			if ("com.renratia.newsongssinhala.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						long progressBytes = intent.getLongExtra("com.renratia.newsongssinhala.extra.PROGRESS_BYTES",
							0L);
						long totalBytes = intent.getLongExtra("com.renratia.newsongssinhala.extra.TOTAL_BYTES",
							0L);
						// With a known total, the text shows bytes done of total, and the bar is
						// sized from both counts converted by FormatUtils.toKilobytes. The bar
						// hides once progress reaches max, for example 2048 of 2048. With a total
						// of 0 or less, only the byte count so far is shown and the bar is left
						// alone.
						if (totalBytes > 0)
						{
							String progressMessage = FormatUtils.formatProgress(context,
								progressBytes,
								totalBytes,
								context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(progressMessage);
							int progress = FormatUtils.toKilobytes(progressBytes);
							int max = FormatUtils.toKilobytes(totalBytes);
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								downloadProgress.setVisibility((progress < max) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							String progressMessage = FormatUtils.formatProgress(context,
								progressBytes,
								context.getString(R.string.downloading_x_bytesize));
							setStatusText(progressMessage);
						}
						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						setStatus(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadItems();
					}
				}
			}
			else if ("com.renratia.newsongssinhala.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentUri()))
					{
						String errorMessage = intent.getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusText(context.getString(R.string.error_message,
								errorMessage));
						}
						else
						{
							setStatus(CacheItem.CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateDownloadItems();
					}
				}
			}
		}
	}

	private FileDownloaderReceiver fileDownloaderReceiver;

	@Override
	public void onStart()
	{
		super.onStart();

		// The manager's playlist is taken only if none is set. An existing trackIndex is reloaded
		// to refresh the views; otherwise the intent's TRACK_INDEX picks the track, and -1 leaves
		// the views untouched.
		if (playlist == null)
		{
			playlist = Podcast39541_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int index = intent.getIntExtra("TRACK_INDEX",
						-1);
					if (index != -1)
					{
						loadTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Binding is skipped when already bound or when a bind is pending; the START intent
		// carries player type 2, and BIND_AUTO_CREATE creates the service if needed.
		if (!audioServiceBound)
		{
			if (!playerBindPending)
			{
				playerBindPending = true;
				Intent intent = new Intent("com.renratia.newsongssinhala.audio.action.START", null,
					getApplicationContext(), AudioService.class);
				intent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
		// The cache service is started before it is bound, so under Android's started-service
		// rules it keeps running after onStop unbinds it. If still bound, only the cache file is
		// reselected and the podcast cache reloaded.
		if (!cacheServiceBound)
		{
			if (!cacheServiceStarted)
			{
				cacheServiceStarted = true;
				Intent intent = new Intent("com.renratia.newsongssinhala.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
				startService(intent);
				bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (cacheService != null)
		{
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadCache("Podcast39541_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so each start registers one of each.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.broadcast.STATE_CHANGED");
			filter.addAction("com.renratia.newsongssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renratia.newsongssinhala.broadcast.POSITION_CHANGED");
			filter.addAction("com.renratia.newsongssinhala.broadcast.TRACK_CHANGED");
			filter.addAction("com.renratia.newsongssinhala.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver,
					filter);
			}
		}
		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.renratia.newsongssinhala.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				broadcastManager.registerReceiver(fileDownloaderReceiver,
					filter);
			}
		}
		if (cacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.DELETED");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.LOADED");
			filter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null)
			{
				broadcastManager.registerReceiver(cacheServiceReceiver,
					filter);
			}
		}

		// Picks up live player state when the service was already bound; with no service the
		// method changes nothing.
		refreshSeekBar();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Replaces the stored intent so later getIntent calls see it, takes the manager's current
	 * playlist if there is one, and loads the requested index; -1 keeps the current track.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			Playlist intentPlaylist = Podcast39541_PlaylistManager.getCurrentPlaylist();
			if (intentPlaylist != null)
			{
				playlist = intentPlaylist;
			}
			int index = intent.getIntExtra("TRACK_INDEX",
				-1);
			if (index != -1)
			{
				loadTrack(index);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Saves the cache while cacheService is still set; it is cleared below.
		AudioCacheService.saveCache(this,
			cacheService);

		// Unbinding clears the bound and pending flags so the next onStart binds again; for the
		// cache, cacheServiceStarted is also reset so onStart starts the service again before
		// binding.
		if (audioServiceBound)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			playerBindPending = false;
			audioService = null;
		}
		if (cacheServiceBound)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			cacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			broadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		// Both views are looked up again on next use by setStatus, setStatusText, getSeekBar or
		// refreshSeekBar.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Stops the blink ticker once the activity is destroyed.
		stopBlink();
	}

	@Override
	public void onBackPressed()
	{
		// Finishes the activity first, then lets the superclass run its own back handling.
		finish();
		super.onBackPressed();
	}

	/**
	 * Shows the banner again when the base class reports a delayed ad load.
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.showBanner(this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// onCreate reads this value back under the same "Track" key.
		outState.putInt("Track",
			trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();

		inflater.inflate(R.menu.podcast_episode_options_menu,
			menu);
		// Keeps the four items so updateGotoItem and updateDownloadItems can change their
		// visibility later.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			// we'll have to remove the "Share" option from the menu
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater,
			menu,
			true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-current shows only when the service plays this playlist and the playlist's current
		// index is neither -1 nor the shown track; for example, current 3 while showing 1 makes it
		// visible.
		if (gotoCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean matchesCurrentItem = playlist.isSameAs(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(matchesCurrentItem && (currentIndex != -1 && currentIndex != trackIndex));
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}
		// Download shows for a downloadable item that is not cached and not queued, downloading,
		// downloaded or playing. Cancel shows while it is queued or downloading, and delete shows
		// when the cache holds the file. Without downloads allowed, a cache service or a playlist,
		// all three are hidden.
		if (downloadAllowed && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable());
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadable && !cacheService.hasFile(fromUri) && canDownload(fromUri));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(fromUri));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(downloadable && cacheService.hasFile(getCurrentUri()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case R.id.preferences:
				Intent settingsActivity = new Intent(this,
						PodcastPreferences.class);
				startActivity(settingsActivity);
				return true;
			case R.id.share:
				// Without a playlist, the share text uses the activity title.
				String subject = getTitle().toString();
				if (playlist != null)
				{
					String shareText = "";
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						String title = item.title;
						String artist = item.artist;
						String album = item.album;
						String dateText = item.dateText;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDatePublished = (dateText != null && dateText.length() > 0);
						// Builds "title (artist, album, date) uri", leaving out missing parts.
						// Title E1 with only album B gives "E1 (B) " followed by the uri. A date
						// that DateParser cannot parse is dropped, so E1 with only such a date
						// gives "E1 () ".
						if (hasArtist || hasAlbum || hasDatePublished)
						{
							title = title + " (";
							if (hasArtist)
							{
								title = title + artist;
								if (hasAlbum)
								{
									title = title + ", " + album;
								}
								if (hasDatePublished)
								{
									Date datePublished = DateParser.parse(dateText);
									if (datePublished != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title = title + album;
								if (hasDatePublished)
								{
									Date datePublished = DateParser.parse(dateText);
									if (datePublished != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDatePublished)
							{
								Date datePublished = DateParser.parse(dateText);
								if (datePublished != null)
								{
									title = title + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							title = title + ")";
						}
						title = title + " ";
						shareText = title + item.uri;
					}
					// A null item leaves shareText empty, and the empty text still replaces the
					// title as the subject.
					subject = shareText;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				// The subject is placed into the listening_to string and sent as a plain-text
				// share.
				sendIntent.putExtra(Intent.EXTRA_TEXT,
					getString(R.string.listening_to,
						subject));
				startActivity(sendIntent);
				return true;
			// Shows the playlist's current track, or a toast when there is no current track or no
			// playlist.
			case R.id.goto_current_track:
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						loadTrack(currentIndex);
					}
					else
					{
						Toast.makeText(this,
							R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
				return true;
			// Rewind works only when the service plays this playlist. It seeks to 0 and clears the
			// saved progress of the playlist's current item, and it resets the bar only if the
			// service is on the shown track.
			case R.id.rewind:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							cacheService.setItemProgress(item.uri,
								0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isPlayingThisTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			// Stop is sent as a STOP action through startService rather than as a direct call on
			// the bound service.
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.renratia.newsongssinhala.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			// Delete and download call the bound cache service directly; without one, they start
			// it with an action intent carrying FROM_URI, and for download also AUTOPLAY false.
			case R.id.delete:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			case R.id.download:
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(),
						false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(menuItem);
		}
	}

	/**
	 * Adds the item only if no item with that id is already in the menu, so an id never appears
	 * twice.
	 */
	private static void addContextItem(ContextMenu menu,
									   int id,
									   int labelId)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(Menu.NONE,
				id,
				Menu.NONE,
				labelId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu,
									View v,
									ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu,
			v,
			menuInfo);

		if (menu == null)
		{
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Entries are added only when a cache service and a playlist are available; otherwise the
		// menu keeps just its header.
		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			// First branch: a downloadable track whose file is not cached offers download, cancel,
			// stream, pause and stop as the cache status and player allow. The else branch covers
			// cached or non-downloadable tracks and offers play unless this track is already
			// playing, plus pause and stop for the running track.
			if (item != null && item.isDownloadable() && !cacheService.hasFile(getCurrentUri()))
			{
				// downloads available
				if (downloadAllowed && canDownload(getCurrentUri()))
				{
					// not already downloaded
					addContextItem(menu, MENU_AUDIO_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addContextItem(menu, MENU_AUDIO_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isQueuedOrDownloading(getCurrentUri()))
				{
					// could cancel download
					addContextItem(menu, MENU_AUDIO_CANCEL, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentUri();
				// Streaming is offered unless the cache already reports the uri as streaming,
				// downloading, downloaded, playing or paused.
				boolean canStream = true;
				if (cacheService != null)
				{
					CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
					if ((status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.PAUSED))
					{
						// already streaming or downloaded
						canStream = false;
					}
				}
				if (canStream)
				{
					// not already streaming
					addContextItem(menu, MENU_AUDIO_STREAM, R.string.audio_context_menu_stream);
				}
				// only show pause if playing
				if (isPlayingThisTrack() && audioService.isPlaying())
				{
					addContextItem(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
				}
				// only show stop if playing or paused
				if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addContextItem(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// not downloadable or already cached
				if (audioService != null)
				{
					// only show play if not playing or not current track
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addContextItem(menu, MENU_AUDIO_PLAY, R.string.audio_context_menu_play);
					}
					// only show pause if playing
					if (isPlayingThisTrack() && audioService.isPlaying())
					{
						addContextItem(menu, MENU_AUDIO_PAUSE, R.string.audio_context_menu_pause);
					}
					// only show stop if playing or paused
					if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addContextItem(menu, MENU_AUDIO_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// only show play if not playing
					if (!isPlayingThisTrack() || !audioService.isPlaying())
					{
						addContextItem(menu, MENU_AUDIO_PLAY, R.string.audio_context_menu_play);
					}
				}
			}

			// show rewind once there is progress
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addContextItem(menu, MENU_AUDIO_REWIND, R.string.audio_context_menu_rewind);
			}
			// Delete is offered whenever the file is cached, in either branch.
			if (cacheService.hasFile(getCurrentUri()))
			{
				addContextItem(menu, MENU_AUDIO_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		switch (menuItem.getItemId())
		{
			case MENU_AUDIO_STREAM:
				// Streaming here ignores the play mode from preferences.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case MENU_AUDIO_DOWNLOAD:
			{
				if (cacheService != null)
				{
					cacheService.downloadFile(getCurrentUri(),
						false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;
			}
			// Download-and-play builds a pending intent for this playlist and track with a new
			// request code from RequestCodes.next(). It hands that intent to the bound cache
			// service, or else puts it in the AUTOPLAY_INTENT extra with AUTOPLAY set to true.
			case MENU_AUDIO_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						int requestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast39541.buildDownloadPendingIntent(this,
							playlist,
							trackIndex,
							item.title,
							requestCode);
						if (cacheService != null)
						{
							cacheService.startDownload(getCurrentUri(),
								false,
								true,
								pendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				return true;
			case MENU_AUDIO_CANCEL:
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentUri());
				}
				return true;
			case MENU_AUDIO_PLAY:
				startPlayback(playMode);
				getActivityTitleForAnalytics();
				return true;
			// Pause applies only when the service is on the shown track.
			case MENU_AUDIO_PAUSE:
				if (isPlayingThisTrack())
				{
					pausePlayback();
				}
				return true;
			case MENU_AUDIO_STOP:
				if (isPlaylistActive())
				{
					Intent stopIntent = new Intent("com.renratia.newsongssinhala.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			case MENU_AUDIO_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem item = playlist.getCurrentItem();
						if (item != null)
						{
							cacheService.setItemProgress(item.uri,
								0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isPlayingThisTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;
			case MENU_AUDIO_DELETE:
				if (cacheService != null)
				{
					cacheService.deleteCachedFile(getCurrentUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;
			default:
				break;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Finds the seek bar on first use and keeps it; onStop clears the field, so the bar is found
	 * again after a restart.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when a bound service holds a playlist that isSameAs this one, whatever track it is on.
	 */
	private boolean isPlaylistActive()
	{
		if (audioService != null)
		{
			if (playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the playlist's own current index, not the service's, with the shown track, so no
	 * service is needed.
	 */
	private boolean isCurrentTrack()
	{
		if (playlist != null)
		{
			if (playlist.getCurrentIndex() == trackIndex)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when the service plays this playlist and its currentTrackIndex is the shown track.
	 */
	private boolean isPlayingThisTrack()
	{
		if (audioService != null && playlist != null)
		{
			if (playlist.isSameAs(audioService.getPlaylist()))
			{
				if (audioService.currentTrackIndex == trackIndex)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * False without a cache service. Otherwise it is true unless the uri is queued, downloading,
	 * downloaded or playing, so a cancelled or failed download can be started again.
	 */
	private boolean canDownload(String fromUri)
	{
		boolean result = (cacheService != null);
		if (result)
		{
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
			result = (cacheStatus != CacheItem.CacheStatus.QUEUED && cacheStatus != CacheItem.CacheStatus.DOWNLOADING && cacheStatus != CacheItem.CacheStatus.DOWNLOADED && cacheStatus != CacheItem.CacheStatus.PLAYING);
		}
		return result;
	}

	/**
	 * Narrower than isQueuedOrDownloading: a uri that is only queued gives false here.
	 */
	private boolean isDownloading(String fromUri)
	{
		boolean result = (cacheService != null);
		if (result)
		{
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
			result = (cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
		}
		return result;
	}

	private boolean isQueuedOrDownloading(String fromUri)
	{
		boolean result = (cacheService != null);
		if (result)
		{
			CacheItem.CacheStatus cacheStatus = cacheService.getStatus(fromUri);
			result = (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING);
		}
		return result;
	}

	/**
	 * Marks the uri PAUSED in the cache before asking the service to pause, and does nothing when
	 * the service is on another list or track.
	 */
	private void pausePlayback()
	{
		boolean matchesThisList = ((audioService != null)
			&& ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex)
		));
		if (matchesThisList)
		{
			if (cacheService != null)
			{
				cacheService.setStatus(getCurrentUri(),
					CacheItem.CacheStatus.PAUSED);
			}
			Intent pauseIntent = new Intent("com.renratia.newsongssinhala.audio.action.PAUSE", null,
				getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Returns 0 when there is no seek bar, so SEEK_TO is then 0.
	 */
	private int getSeekProgress()
	{
		int progress = 0;
		if (getSeekBar() != null)
		{
			progress = seekBar.getProgress();
		}
		return progress;
	}

	private void startPlayback(PlayMode playMode)
	{
		// Requires a playlist with a valid trackIndex. The bound service first receives this
		// playlist and player type 2, so the PLAY intents' TRACK_INDEX refers to the same list.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.refreshNotification(true);
			}
			AudioItem item = playlist.getItem(trackIndex);
			// Only local or offline items and downloadable, non-embedded items start anything; any
			// other item starts nothing beyond the playlist handover above.
			if (item != null)
			{
				// Local or offline items play from the seek bar's position, and that position is
				// also stored as the item's progress.
				if (item.isLocal() || item.isOffline())
				{
					// play offline item
					Intent playIntent = new Intent("com.renratia.newsongssinhala.audio.action.PLAY", null,
						getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", trackIndex);
					playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekProgress();
					playIntent.putExtra("com.renratia.newsongssinhala.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
					{
						cacheService.setItemProgress(item.uri, seekPosition);
					}
					setStatus(CacheItem.CacheStatus.PLAYING);
					startAndBindService(playIntent);
				}
				else if (!item.isEmbedded() && item.isDownloadable())
				{
					// downloadable item
					if (cacheService != null)
					{
						// A cached file plays at once and STREAM mode plays without waiting for a
						// download. Otherwise the file is queued with downloadFile(uri, true),
						// provided canDownload allows it and storage is accessible.
						if (cacheService.hasFile(item.uri))
						{
							// play cached item
							Intent playIntent = new Intent("com.renratia.newsongssinhala.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							playIntent.putExtra("com.renratia.newsongssinhala.extra.SEEK_TO", seekPosition);
							cacheService.setItemProgress(item.uri, seekPosition);
							// The label depends on whether the service already reports this uri as
							// its current item and isCached().
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isCached())
							{
								setStatus(CacheItem.CacheStatus.STREAMING);
							}
							else
							{
								setStatus(CacheItem.CacheStatus.PLAYING);
							}
							startAndBindService(playIntent);
						}
						else if (playMode == PlayMode.STREAM)
						{
							// stream cache item
							Intent playIntent = new Intent("com.renratia.newsongssinhala.audio.action.PLAY", null,
								getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", trackIndex);
							playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekProgress();
							playIntent.putExtra("com.renratia.newsongssinhala.extra.SEEK_TO", seekPosition);
							cacheService.setItemProgress(item.uri, seekPosition);
							if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming())
							{
								setStatus(CacheItem.CacheStatus.PLAYING);
							}
							else
							{
								setStatus(CacheItem.CacheStatus.STREAMING);
							}
							startAndBindService(playIntent);
						}
						else
						{
							// download item
							if (canDownload(item.uri))
							{
								String fromUri = item.uri;
								if (fromUri != null && fromUri.length() > 0)
								{
									// Inaccessible storage, and a false return from downloadFile,
									// are each reported by a toast.
									boolean isExternalStorageMounted = NetworkPolicy.canAccessStorage();
									if (isExternalStorageMounted)
									{
										cacheService.setItemProgress(item.uri, getSeekProgress());
										boolean downloadQueued = cacheService.downloadFile(fromUri,
											true);
										if (!downloadQueued)
										{
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
										}
									}
									else
									{
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					else
					{
						// Downloadable items can be neither played nor fetched without the bound
						// cache service.
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Returns the empty string when there is no playlist or no item at trackIndex; isCurrentUri
	 * never matches that value.
	 */
	private String getCurrentUri()
	{
		String fromUri = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				fromUri = item.uri;
			}
		}
		return fromUri;
	}

	/**
	 * Null and empty uris never match, so broadcasts without a uri are ignored.
	 */
	private boolean isCurrentUri(String fromUri)
	{
		return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
	}

	/**
	 * STOPPED and READY clear the text; every other status shows its label.
	 */
	private void setStatus(CacheItem.CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * NONE when no cache service is bound.
	 */
	private CacheItem.CacheStatus getCacheStatus(String fromUri)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
		{
			status = cacheService.getStatus(fromUri);
		}
		return status;
	}

	private void setStatusText(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int index)
	{
		if (playlist != null)
		{
			// An index with no item changes nothing, not even trackIndex.
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				trackIndex = index;
				String title = item.title;
				String description = item.description;
				String date = "";
				// A parsable date is shown relative to now at minute resolution with abbreviated
				// units; an unparsable one is shown as given.
				if (item.dateText != null && item.dateText.length() > 0)
				{
					Date datePublished = DateParser.parse(item.dateText);
					Date currentDate = new Date();
					if (datePublished != null)
					{
						date = DateUtils.getRelativeTimeSpanString(datePublished.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else
					{
						// just use the raw string if unable to parse it as a date
						date = item.dateText;
					}
				}
				TextView textView = (TextView) findViewById(R.id.title_text);
				if (textView != null)
				{
					textView.setText(title);
				}
				textView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null)
				{
					// x_of_y gets the 1-based position and the playlist size, so index 0 of 5
					// items gives 1 and 5.
					String text = getString(R.string.x_of_y,
						trackIndex + 1,
						playlist.size());
					if (textView != null)
					{
						textView.setText(text);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.date_text);
				if (date != null && date.length() > 0)
				{
					if (textView != null)
					{
						textView.setText(date);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				textView = (TextView) findViewById(R.id.description_text);
				if (textView != null)
				{
					if (description != null)
					{
						textView.setText(description);
					}
					else
					{
						textView.setText(getString(R.string.no_description));
					}
				}

				TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
				View artistLine = (View) findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				// artistName starts empty, so the else branch runs and hides the heading, divider
				// and artist text.
				String artistName = "";
				if (artistName.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				// The cache status comes first, then the download bar is hidden unless this uri is
				// downloading, then the saved progress is restored. syncWithService runs last so
				// that live player state replaces the cached status.
				updateStatusFromCache(item.uri);
				CacheItem.CacheStatus status = getCacheStatus(item.uri);
				if (status != CacheItem.CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress();
				}

				updateProgressFromCache(item.uri);

				// The bar's maximum is the duration times 1000, so 180 gives 180000. Without a
				// positive duration, the previous maximum and total text stay.
				if (item.duration > 0)
				{
					String duration = FormatUtils.formatDuration(item.duration);
					setTotalTime(duration);
					if (getSeekBar() != null)
					{
						seekBar.setMax(item.duration * 1000);
					}
				}

				updateGotoItem();
				updateDownloadItems();

				syncWithService();

				String activityName = getActivityTitleForAnalytics();
				String analyticsPage = "Podcast (" + AnalyticsUtils.getParentClassNameForAnalytics(this, parentClassIndex) + ")";
			}
		}
	}

	/**
	 * Visible when a bound service plays this playlist and the playlist's current track is not the
	 * shown one; the menu is invalidated only when the visibility actually changes.
	 */
	private void updateGotoItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean initialVisibility = gotoCurrentItem.isVisible();
			boolean desiredVisibility = ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && (!isCurrentTrack()));
			if (initialVisibility != desiredVisibility)
			{
				gotoCurrentItem.setVisible(desiredVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same download and delete rules as onPrepareOptionsMenu, with cancel tied to
	 * isDownloading. It collects changes first and invalidates the menu once, only if some item's
	 * visibility changed.
	 */
	private void updateDownloadItems()
	{
		boolean invalidateMenu = false;
		if (cacheService != null && playlist != null)
		{
			String fromUri = getCurrentUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null && item.isDownloadable());
			if (downloadItem != null)
			{
				boolean visible = downloadItem.isVisible();
				boolean desiredVisibility = (downloadable && !cacheService.hasFile(fromUri) && canDownload(fromUri));
				if (visible != desiredVisibility)
				{
					downloadItem.setVisible(desiredVisibility);
					invalidateMenu = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean visible = cancelDownloadItem.isVisible();
				boolean desiredVisibility = (downloadable && isDownloading(fromUri));
				if (visible != desiredVisibility)
				{
					cancelDownloadItem.setVisible(desiredVisibility);
					invalidateMenu = true;
				}
			}
			if (deleteItem != null)
			{
				boolean visible = deleteItem.isVisible();
				boolean desiredVisibility = (downloadable && cacheService.hasFile(getCurrentUri()));
				if (visible != desiredVisibility)
				{
					deleteItem.setVisible(desiredVisibility);
					invalidateMenu = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && (downloadItem.isVisible()))
			{
				downloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible()))
			{
				cancelDownloadItem.setVisible(false);
				invalidateMenu = true;
			}
			if ((deleteItem != null) && (deleteItem.isVisible()))
			{
				deleteItem.setVisible(false);
				invalidateMenu = true;
			}
		}
		if (invalidateMenu)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * With the cache at NONE and default PLAYING, the result is PLAYING; with the cache at
	 * DOWNLOADED, it is DOWNLOADED; no cache service counts as NONE.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fromUri,
													 CacheItem.CacheStatus defaultValue)
	{
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
		{
			cacheStatus = cacheService.getStatus(fromUri);
		}
		if (cacheStatus == CacheItem.CacheStatus.NONE)
		{
			cacheStatus = defaultValue;
		}

		return cacheStatus;
	}

	// updates buttons, progress and status from the audio service's state
	private void syncWithService()
	{
		// Without a bound service nothing changes, so the cached status set earlier by loadTrack
		// remains.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				startBlink();
				setStatus(resolveCacheStatus(getCurrentUri(),
					CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();
				setStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
				startBlink();
				setStatus(resolveCacheStatus(getCurrentUri(),
					CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.hasFile(item.uri)))
					{
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Does nothing without a cache service.
	 */
	private void updateStatusFromCache(String fromUri)
	{
		if (cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
			setStatus(status);
		}
	}

	/**
	 * Only positive saved positions move the bar; 0 leaves the bar as it is.
	 */
	private void updateProgressFromCache(String fromUri)
	{
		if (cacheService != null)
		{
			int seekPosition = cacheService.getItemProgress(fromUri);
			if (seekPosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatTime(seekPosition));
				}
			}
		}
	}

	/**
	 * Zeroes only the progress and the time text; the bar's maximum and the total time stay.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshSeekBar()
	{
		// The bar is looked up on every call, replacing the held reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// Nothing happens without a bound service, not even installing the seek listener.
		if ((seekBar != null) && (audioService != null))
		{
			boolean matchesThisList = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
			// Live values are used only when the player is prepared on this playlist and track.
			// The bar's maximum then becomes the player's duration, and the updater is posted
			// while it plays.
			if (audioService.isPrepared() && matchesThisList)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getCurrentPosition();
				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTime(FormatUtils.formatTime(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				if (totalTime > 0)
				{
					setTotalTime(FormatUtils.formatTime(totalTime));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater,
						1000L);
				}
			}
			else
			{
				// Otherwise the saved cache progress for the shown item is shown; with no cache
				// service or item, only the bar is zeroed.
				AudioItem offlineItem = null;
				if (playlist != null)
				{
					offlineItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && offlineItem != null)
				{
					int seekPosition = cacheService.getItemProgress(offlineItem.uri);
					if (seekPosition > 0)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(FormatUtils.formatTime(seekPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}
			// The listener is reinstalled on every refresh. A drag by the user seeks the player
			// only when it is on this track, but the time text and the cache's saved progress are
			// always updated.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar bar)
				{
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onProgressChanged(SeekBar seekBar,
											  int progress,
											  boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						boolean matchesThisList = ((playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
						if (matchesThisList)
						{
							audioService.seekTo(progress);
						}
						setCurrentTime(FormatUtils.formatTime(progress));
						if (cacheService != null)
						{
							cacheService.setItemProgress(getCurrentUri(),
								progress);
						}
					}
				}
			});

			// Pause shows only when the player is playing this very track.
			updatePlayPauseButtons(audioService.isPlaying() && matchesThisList);
		}
	}

	/**
	 * Play and pause buttons are never both visible. Tapping the surrounding buttons view calls
	 * the listener for the current state, which is pause while playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{
			View.OnClickListener clickListener = playClickListener;
			if (isPlaying)
			{
				clickListener = pauseClickListener;
			}
			buttonsView.setOnClickListener(clickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}

	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}

	/**
	 * startService runs first so the service keeps running once this activity unbinds; a new bind
	 * sets playerBindPending just as onStart does.
	 */
	private void startAndBindService(Intent intent)
	{
		startService(intent);
		if (!audioServiceBound)
		{
			playerBindPending = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			// already bound, so the seek bar is not refreshed by onServiceConnected
			refreshSeekBar();
		}
	}

	/**
	 * Called for the paused state, from onServiceConnected and in onDestroy.
	 */
	private void stopBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}

	/**
	 * Blinking starts only once setCurrentTime has looked up the current-time view; the view is
	 * made visible as the ticker starts.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			if (currentTimeText != null)
			{
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
}
