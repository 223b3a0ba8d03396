/*
 * Shows a podcast playlist in a RecyclerView and controls it through two bound services:
 * AudioService for playback and AudioCacheService for download and cache status. onCreate either
 * builds the playlist straight from resource arrays or asks Podcast39541_PlaylistManager to load
 * or expand it, and the manager answers with local broadcasts that PlaylistManagerReceiver turns
 * into a new playlist and a rebound adapter. onStart binds both services and registers four
 * receivers, and onStop saves state, cancels the sync task, unbinds and unregisters them again, so
 * the service fields are only usable between the two calls. Each service connection runs a
 * background CacheSyncTask that brings per-item cache statuses in line with files on storage and
 * with what is playing. Menu, context menu and button actions become Intents to the services, and
 * ringtone-type actions pass through a write-settings check and then a storage permission check
 * before SetRingtoneService is started.
 */
package com.renratia.newsongssinhala;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click, audio state, audio mode, item click and item context menu
 * listener, which is why bindAdapter passes this three times to the PlaylistAdapter constructor.
 */
@SuppressWarnings("deprecation")
public class Podcast39541 extends AndromoActivity implements View.OnClickListener, AudioControls.StateListener,
        AudioControls.ModeListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so one value is shared by every instance; it gates the download entries that
     * onCreateItemContextMenu offers for remote items that are not yet cached.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared checker that isParentReachable consults with the "material" key; being static, it
     * outlives any single activity instance.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text written by setStatusText; it is saved under "StatusText" and replayed in onCreate
     * so an error message survives a configuration change.
     */
    private String statusText;

    // Audio service control
    private AudioService audioService;

    // Broadcast receivers
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service control
    private boolean cacheBound;
    /**
     * True from the bindService call in onStart until onStop clears it, so a second onStart before
     * the connection arrives does not bind a second time.
     */
    private boolean cacheBinding;
    /**
     * Service instance taken from the binder in cacheConnection; it is null until the connection
     * arrives and is set back to null in onStop, so every use is guarded.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver field is non-null only while its receiver is registered; onStart creates and
     * registers when the field is null and onStop unregisters and clears it.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    /**
     * Latest CacheSyncTask started by startCacheSync; onStop cancels the task held here and drops
     * the reference.
     */
    private CacheSyncTask cacheTask;

    // Track info popup
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; read from the scroll view in
     * onSaveInstanceState, restored in onCreate, applied by a posted scrollTo in onPrepareDialog,
     * and reset to 0 by showTrackInfo for fresh content.
     */
    int trackInfoScrollY;
    /**
     * These track info strings are what dialog 2 displays; fillTrackInfo writes them, they are
     * carried through the saved instance state, and a null or empty value hides its whole section
     * in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info loading
    AudioItem pendingItem;
    /**
     * Background loader for track info; non-null means a load is in progress. showTrackInfo, the
     * progress dialog's cancel listener and onDestroy clear it.
     */
    LoadTask loadTask;
    /**
     * URI of a live stream whose info lookup ended with ShoutcastInfo.none(); isNewBadHtml
     * compares against it so the same stream is not fetched again. Declared volatile so a write
     * made on one thread is seen by reads on another.
     */
    volatile String lastBadHtml;

    // Playlist expansion status
    private boolean playlistExpandable;
    /**
     * When set, autoPlay starts track 0 once both the playlist and the audio service are present;
     * onCreate and every autoPlay that acts on it reset it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, when the activity is being recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainingInstance;

    // UI widgets
    protected RecyclerView recyclerView;
    /**
     * The layout manager is kept so savePlaybackState can read the first fully visible row and
     * restoreListPosition can scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action found in the inflated menu; it stays null when the menu has not been created
     * yet or needRefreshAction removed the item, and startRefreshAnimation checks it for that
     * reason.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it, and it is saved across recreation under "StartProgressWhenActionReady".
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is on screen; cleared by its OK button or cancel, and saved
     * so onCreate knows to restore the dialog contents.
     */
    boolean showingTrackInfo;

    // Playlist
    private Playlist playlist;

    // Cache data
    private CacheSnapshot cacheData;

    // Seek bar progress updater
    private SeekBar progressSeekBar;
    /**
     * Looked up lazily by setCurrentTime; the blinker toggles its visibility and the progress
     * updater writes the elapsed time into it.
     */
    private TextView currentTimeView;

    // Track info display
    private TextView trackTitleView;

    /**
     * Swatch id delivered through onToolbarSwatchReady; a value of -1 is ignored so the previous
     * id stays.
     */
    private int toolbarSwatch;

    /**
     * -1 means not yet known; onCreate fills it once from AppInfo, and the share actions pass it
     * to AppInfo.getShareName when no track text is available.
     */
    int sourceId = -1;

    // Permission request code and track waiting for it
    private int pendingRequestCode = -1;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist index waiting for
     * permission; -1 in both means nothing is pending. They carry the request across the
     * permission dialog, the system settings screen and the permission result callback.
     */
    private int pendingTrackIndex = -1;

    // Play mode
    private PlayMode playMode = PlayMode.STREAM;

    // Current toast (reused for repeat mode messages)
    private Toast toast = null;

    private int savedX = -536870913;
    private int savedY = -536870913;

    /**
     * playbackBound is true while connected; playbackBinding marks a bind that was requested, so
     * onStart and playTrack do not issue a second bind.
     */
    private boolean playbackBound = false;
    private boolean playbackBinding = false;

    // Optional context menu and share features
    private boolean ringtoneEnabled = false;
    /**
     * These flags start false and decide whether the ringtone, notification, alarm and share
     * entries are offered and acted on; onContextItemSelected checks the same flag again before
     * doing anything.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareContextEnabled = false;
    private boolean shareOptionEnabled = false;

    /**
     * Visibility the blinker applies on its next run; it flips after each run.
     */
    private boolean blinkVisible = false;

    /**
     * Internal handler for scheduled events
     */
    private final Handler handler = new Handler();

    /**
     * The rotation of the activity's display when it was created
     */
    private int initialRotation = -1;

    // Track to auto-play when activity is displayed
    private int autoPlayTrack = -1;

    /**
     * Connection for the playback service; on connect it reconciles which Playlist object the
     * activity and the service share, then starts a cache sync and tries auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service comes from its serviceReference, and
            // a null result is covered by the audioService check that follows.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playbackBound = true;

            // If the service has no playlist, give it ours. If it holds this same playlist,
            // take over the service's copy.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    // Adopting the service's own instance keeps the current index and state the
                    // service updates visible in the list, since the adapter is pointed at that
                    // same object.
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    // The service holds no playlist or an empty one, so it is given ours along
                    // with player type 2 and cache use.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                }

                // Sync the cache after we bind to the service
                startCacheSync();

                // Autoplay if requested via Intent
                autoPlay();
            }

            // Rebuilding the menu makes onPrepareOptionsMenu recompute whether "go to current
            // track" is visible now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared here; audioService keeps its reference until
            // onDestroy sets it to null.
            playbackBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the playback connection, except the result is used without a
            // null check.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache index and this screen's cache file are both selected and loaded; a
            // LOADED broadcast naming either file makes AudioCacheServiceReceiver sync and redraw
            // again.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast39541_cache.dat");

            // Restart playback if we need to transfer to cache streaming mode
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())) {
                audioService.setUseCache(true);
            }

            // Rows start reading cache status from the service once the adapter is given it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }

            // Sync the cache after we bind to the service
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheData = null;

            // Set cache data to (none) so that item widgets know to update
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // The cast to CacheSnapshot picks the overload that accepts a snapshot, so the
                // rows drop their cache status instead of keeping the old one.
                adapter.setCache((CacheSnapshot) null);
            }
        }
    };

    // Toggles the current time display on and off
    private Ticker blinker = new Ticker(new Runnable() {
        // Each run flips the time display: with blinkVisible starting false, the first run hides
        // the view and sets the flag true, the second shows it again, and so on.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Moves the seek bar to the service's position and reposts itself every 1000 ms, but only
        // while the service reports playing, so it stops on its own once playback stops or pauses.
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means no position is available; the bar still receives -1
                    // while the label shows "0:00" rather than a formatted value.
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatTime(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker, with the "material" key, whether the parent activity can
        // be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast39541_activity_title);
    }

    @Override
    protected void setContentView() {
        // Uses the audio_main layout, which has to contain the recycler, contentAdLayout,
        // track_title and time_current views this class looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the activity is created.
     *
     * @param savedInstanceState    state info saved before a screen change (orientation etc)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the list, restores saved state, reads the auto-play request, and then either
        // builds the playlist right away or starts a load through the playlist manager.
        super.onCreate(savedInstanceState);

        // Get a broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Podcast39541_activity_title);

        // Set up content view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Item changes do not resize the RecyclerView itself, which lets it skip a full relayout
        // when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // sourceId starts at -1, so the lookup happens on the first creation of each instance.
        if (sourceId == -1) {
            sourceId = AppInfo.getSourceId(this);
        }

        // Restore the state saved before a configuration change
        boolean gettingTrackInfo = false;
        // Each key read here has to match exactly what onSaveInstanceState writes; a missing
        // boolean reads as false and a missing string as null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pendingItem means a track info load was interrupted by recreation;
            // gettingTrackInfo then changes the max age passed to loadPlaylist below.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // We were in the middle of loading track info
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Writes the restored error text back into the track title view so it is still shown
            // after recreation.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // See if a track should be played right away
        Intent intent = getIntent();
        if (intent != null) {
            // The index of the track to play arrives in the launching Intent, with -1 meaning
            // none; autoPlay consumes it once the playlist and the service both exist.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only a request made later in this instance can trigger the
        // default play of track 0.
        autoPlayPending = false;

        // When the manager is not already busy, this instance decides between loading from storage
        // and building the playlist from resources.
        if (!Podcast39541_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast39541_track_types, R.array.Podcast39541_track_files);
            if (playlistExpandable) {

                // Display an animated refresh icon while playlist loads or expands.
                needRefreshAction = true;

                // Attempt to load a recent playlist, if one exists. If not, the service
                // broadcasts a PLAYLIST_NOT_LOADED, which will trigger an expansion.
                loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0L : 24*60*60*1000L);
            } else {
                // Playlist is not expandable, so we make and display one right here and now
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The id, order, shuffle, repeat and episode activity here are the same settings
                // expandPlaylist uses, so both paths produce playlists set up the same way.
                expander.id = "Podcast39541/podcast_playlist_1";
                Playlist.PlaylistExpander filled = expander.addTracks(this,
                        R.array.Podcast39541_track_files,
                        R.array.Podcast39541_track_titles,
                        R.array.Podcast39541_track_descriptions,
                        R.array.Podcast39541_track_types);
                filled.orderMode = Playlist.OrderMode.MANUAL;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = Playlist.RepeatMode.OFF;
                filled.activityClassName = "com.renratia.newsongssinhala.Podcast39541_Episode";
                playlist = filled.build();
                // At this point the cache service has usually not connected, so the adapter starts
                // without a cache and cacheConnection supplies it later.
                this.bindAdapter();
            }
        } else {
            // The playlist is either loading or expanding
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast39541_track_types, R.array.Podcast39541_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expansion animates the refresh action; a plain load in progress leaves it
            // still.
            if (Podcast39541_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Control volume at the system level
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Finally, show an ad.
        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));

        // Record the initial rotation setting
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Rotation is recorded only when the window manager returns a default display; otherwise
        // it stays -1.
        if (display != null) {
            initialRotation = display.getRotation();
        }
    }

    private static String eventKey() {
        // Lowercasing the literal always yields "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Start and bind the music playback service
     */
    @Override
    public void onStart() {
        // Binds the playback and cache services and registers the four local receivers; onStop
        // undoes all of this, so each step is guarded against being repeated while already done.
        super.onStart();

        // Get the default play mode from preferences. This may have changed.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the playback service if we have not already bound to one
        if (!playbackBound && !playbackBinding) {
            playbackBinding = true;
            // The playback service is only bound here, with BIND_AUTO_CREATE; it is started with
            // startService when playTrack or a button sends it an action.
            Intent intent = new Intent("com.renratia.newsongssinhala.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service, which maintains the status of all files in the cache
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.renratia.newsongssinhala.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds; BIND_ABOVE_CLIENT asks the system to rank it above this activity.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadCache("Podcast39541_cache.dat");
        }

        // Register a receiver for cache events
        if (cacheReceiver == null) {
            // Each filter lists the actions the matching receiver compares against; they go
            // through LocalBroadcastManager, so only broadcasts sent inside this app's process
            // reach them.
            IntentFilter cacheFilter = new IntentFilter("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        // Register a receiver for notifications from the audio service
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.broadcast.STATE_CHANGED");
            filter.addAction("com.renratia.newsongssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renratia.newsongssinhala.broadcast.POSITION_CHANGED");
            filter.addAction("com.renratia.newsongssinhala.broadcast.TRACK_CHANGED");
            filter.addAction("com.renratia.newsongssinhala.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Register a receiver for notifications from the ringtone setter
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renratia.newsongssinhala.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Register a receiver for notifications from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * An activity can be restarted after being stopped (put in background) if it comes to the
     * foreground again.
     */
    @Override
    protected void onRestart() {
        // Receivers are unregistered while stopped, so a finished expansion or save may have gone
        // unnoticed; the manager's status is checked instead.
        super.onRestart();
        if (playlistExpandable) {
            // Resets the interstitial state in AdManager before anything else runs on restart.
            AdManager.resetInterstitial();

            // The expansion finished broadcast may have been missed while stopped, so check
            // the status now and respond accordingly.
            PlaylistStatus loadStatus = Podcast39541_PlaylistManager.loadStatus(this);
            // A finished expansion starts a new expansion; a saved playlist is loaded with the
            // same 86,400,000 ms max age as onCreate.
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(1000*60*60*24);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called when the activity is in background (not necessarily stopped, but not in foreground).
     */
    @Override
    public void onPause() {
        // Saves the list position and playback state each time the activity leaves the foreground,
        // not only when it stops.
        super.onPause();

        // Save current settings
        savePlaybackState();

        // Cleared here, so the flag set just before a configuration change does not carry over.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Shows the banner in the same container onCreate uses once the delayed ad load fires.
        AdManager.showBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Whatever is initialized or restored in onStart() is stopped or saved here.
     */
    @Override
    public void onStop() {
        // Saves and releases everything onStart acquired; the adapter is detached from the cache
        // before the cache is saved and unbound.
        super.onStop();

        // Save the playlist, as long as we are not in the middle of saving or expanding
        if (playlistExpandable && !Podcast39541_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is skipped while the manager is already saving or expanding, which also
            // keeps a half-built expansion from being written out.
            savePlaylist();
        }

        // Cancel the cache sync task
        if (cacheTask != null) {
            // cancel(true) may interrupt the background sync; onPostExecute then does nothing
            // because isCancelled is true.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Cleanup after binding to audio service
        if (playbackBound) {
            // Both flags are reset together so the next onStart binds again.
            unbindService(playbackConnection);
            playbackBound = false;
            playbackBinding = false;
        }

        // Set cache data to (none) so that item widgets know to update
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            // Rows stop reading from the cache service before it is unbound below.
            adapter.setCache((CacheSnapshot) null);
        }

        // Save the cache and unbind from the cache service
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Remove the receiver for cache events
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Remove the receiver for audio service notifications
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Remove the ringtone setter receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Remove the playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Free view references
        trackTitleView = null;
        progressSeekBar = null;

        // An expansion that finishes while stopped will not be reported, so the spinner is stopped
        // rather than left running.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running loader is cancelled so its callback does not try to show a dialog for a
        // destroyed activity.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called just before activity is destroyed due to a configuration change.
     *
     * @return  object to retain
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag lets the rest of the class tell a configuration change apart from a real exit,
        // until onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the state of this activity instance.
     *
     * @param outState  bundle for saving instance state data of this activity instance
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes every key that onCreate reads back; a pending track info item is stored only when
        // a load was in progress.
        super.onSaveInstanceState(outState);

        // Indicate whether we were getting track info
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        // Save the track info dialog's content
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The current scroll offset is captured only while the info dialog is showing; otherwise
        // the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save status of playlist loading
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist.
     */
    private void expandPlaylist() {
        // A template playlist with this screen's id and settings is handed to the manager, and the
        // Intent carries the resource array ids it expands from, the JSON file to save to, and a
        // save-after-expanding flag. The result arrives as PLAYLIST_EXPANDED or ERROR in
        // PlaylistManagerReceiver.
        Intent intent = new Intent("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast39541_PlaylistManager.class);
        Playlist.PlaylistExpander expander
                = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast39541/podcast_playlist_1";
        expander.orderMode = Playlist.OrderMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.renratia.newsongssinhala.Podcast39541_Episode";
        Podcast39541_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast39541_track_files);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast39541_track_titles);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast39541_track_descriptions);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast39541_track_types);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME",
                "Podcast39541_playlist.json");
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Spins the refresh action, or defers the spin until the menu exists.
        startRefreshAnimation();
    }

    /**
     * Create a new adapter from the playlist and bind it.
     */
    private void bindAdapter() {
        // Called after onCreate builds the playlist and after each load or expansion, so it may
        // run before or after the list and the services are ready.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter; later calls swap the playlist into the existing
        // adapter and give it the cache service if that is connected.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, audioCacheService);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        // Each rebind scrolls back to the row stored by savePlaybackState.
        restoreListPosition();

        autoPlay();
    }

    /**
     * An explicit track from the Intent takes priority over the pending default of track 0.
     * Playback starts only when the service is stopped, or paused on another playlist; the request
     * is consumed either way. For example, with autoPlayTrack 3 and the service paused on this
     * same playlist, nothing plays and autoPlayTrack becomes -1.
     */
    private void autoPlay() {
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Called when an item in the list is clicked. Start the track activity.
     *
     * @param indexInPlaylist  position clicked in the current set of track data
     */
    @Override
    public final void openEpisode(int indexInPlaylist) {
        // Negative indexes, such as a row that has no position, are ignored.
        if (indexInPlaylist < 0) {
            return;
        }

        // Get an intent to call the track activity
        Intent intent = new Intent(this, Podcast39541_Episode.class);
        // CLEAR_TOP reuses an episode activity that is already on the back stack instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add the track index selected and activate the activity
        intent.putExtra("TRACK_INDEX", indexInPlaylist);
        // Only the index goes in the Intent; the playlist itself is handed over through the
        // manager's static current playlist.
        Podcast39541_PlaylistManager.setCurrentPlaylist(playlist);
        // The launch is handed to AdManager.showInterstitial wrapped in an ActivityLauncher
        // instead of calling startActivity directly.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Play a track of the current playlist.
     *
     * @param indexInPlaylist   track index to activate within the current playlist
     */
    private void playTrack(int indexInPlaylist) {

        // The playlist's index is moved first, so the row highlight changes even when the service
        // or the item is missing and the method returns early.
        if (playlist != null) {
            playlist.setCurrentIndex(indexInPlaylist);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(indexInPlaylist);
        }

        if (item == null || audioService == null) {
            return;
        }

        // The service is given this playlist and player type 2 before the play action, so the
        // index in the Intent refers to this playlist.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setUseCache(true);
        Intent intent = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
        intent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", indexInPlaylist);

        // Resume from the last saved position
        if (audioCacheService != null) {
            // The saved position of the item comes from the cache index; it is added to the Intent
            // only when it is 0 or more.
            int seekTo = audioCacheService.getItemProgress(item.uri);
            if (seekTo >= 0) {
                intent.putExtra("com.renratia.newsongssinhala.extra.SEEK_TO", seekTo);
            }
        }

        startService(intent);

        // Forces setStatusText to look the title view up again.
        this.trackTitleView = null;

        // Binds with the same play Intent when not yet bound, so the activity also receives the
        // service reference through playbackConnection.
        if (!playbackBound) {
            playbackBinding = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
    }

    // Set the playlist repeat mode and display an action toast.

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service, the playlist and the SoundBoardActivity preferences file;
        // commit writes synchronously, so the value is on disk before the toast shows.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getSharedPreferences("com.renratia.newsongssinhala.SoundBoardActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // A single Toast is reused and its text replaced, so quick repeated taps update one
        // message instead of queueing several.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    // Get the shuffle mode, which is currently always sequential.

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Scroll the list back to the saved position

    private void restoreListPosition() {
        // getPreferences(MODE_PRIVATE) is this activity's private preference file. "listIndex" is the key
        // savePlaybackState writes.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when no position has been saved yet.
            int x = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(x);
            }
        }
    }

    // Save the first visible list index and other playback state

    private void savePlaybackState() {
        // Saves the first fully visible row, plus the playlist's state and current track when a
        // playlist exists.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 is returned when no row is fully visible, for example with an empty list, and is
            // stored as 0 instead.
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The state is stored by enum name, so renaming a PlaybackState constant
                        // changes what is saved.
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Create the options menu.
     *
     * @param m the menu to inflate
     * @return  true if successful, false if not
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, m);

        // The share action is kept in the action bar with its icon only when the share option is
        // enabled; otherwise the item is removed from the menu.
        if (shareOptionEnabled) {
            MenuItem shareMenuItem = m.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            m.removeItem(R.id.share);
        }

        // The refresh item stays only when a refresh action is needed; a spin requested before the
        // menu existed is applied here.
        if (needRefreshAction) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, m, true);
    }

    /**
     * Called before the menu is displayed.
     *
     * @param m menu to prepare
     * @return  true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        // "Go to current track" is visible only when the service holds a playlist that isSameAs
        // this one and the playlist has a current index other than -1.
        MenuItem item = m.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean show = false;
            if (playlist != null && audioService != null) {
                boolean thisPlaylistPlaying =
                        playlist.isSameAs(audioService.getPlaylist());
                int track = playlist.getCurrentIndex();
                if (thisPlaylistPlaying && track != -1) {
                    show = true;
                }
            }
            item.setVisible(show);
        }
        return super.onPrepareOptionsMenu(m);
    }

    /** Handle an item selection from the options menu.
     *
     * @param mi the item selected
     * @return   flag indicating whether it was handled
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem mi) {
        // Each recognised item sets handled; anything left unhandled falls through to the
        // superclass at the end.
        boolean handled = false;

        switch (mi.getItemId()) {
            // When the condition fails the switch falls out of the if to the "no current track"
            // toast, which still counts as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean thisPlaylistPlaying =
                            playlist.isSameAs(audioService.getPlaylist());
                    int track = playlist.getCurrentIndex();
                    if (thisPlaylistPlaying && track != -1) {
                        Intent intent = new Intent(this, Podcast39541_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", track);
                        Podcast39541_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion replaces the playlist, so
                // bindAdapter can scroll back to it afterwards.
                savePlaybackState();
                expandPlaylist();
                eventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // The repeat items count as handled only when a playlist exists; otherwise the
                // superclass decides.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String shareText = "";
                // Share text prefers the service's now-playing title, skipping the no_track
                // placeholder, followed by the item URI; then the playlist's current item; then
                // the app's share name. For example, a title "Talk" with URI u gives
                // listening_to("Talk") followed by " u".
                if (audioService != null && audioService.hasActiveTrack()) {
                    String title = this.audioService.getNowPlayingTitle();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem item = this.audioService.getCurrentItem();
                    if (item != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = this.buildShareText(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppInfo.getShareName(this, sourceId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false for the shuffle items, so the superclass decides what to
                // return.
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                // Stop is sent to whichever service class is bound, using its own stop action.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled || super.onOptionsItemSelected(mi)) {
            return true;
        } else {
            return false;
        }
    }

    // Return whether the playlist is currently being played or not.

    private boolean isPlayingThisPlaylist() {
        // Only checks that both references exist and that the service holds a same playlist; it
        // says nothing about whether audio is actually playing.
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    // Build a context menu for the given item of the playlist.

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int indexInPlaylist) {

        // The group id of each added item encodes the action and the item id holds the playlist
        // index; onContextItemSelected switches on the group and reads the index back from the
        // item id.
        if (playlist == null || !playlist.isValidIndex(indexInPlaylist)) {
            return;
        }

        AudioItem playlistItem = playlist.getItem(indexInPlaylist);
        if (playlistItem != null) {
            menu.setHeaderTitle(playlistItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Create the download, delete, and play menu items as appropriate
        if (audioCacheService != null) {

            // Download options only for a remote item that is not yet downloaded
            if (playlistItem != null && playlistItem.isRemote()
                    && !playlistItem.isStreamOnly()
                    && !audioCacheService.hasFile(playlistItem.uri)) {
                if (downloadEnabled) {
                    boolean showDownloadAndPlay = false;
                    String fileName = playlistItem.uri;
                    if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is also left out while it is streaming.
                        showDownloadAndPlay = status != CacheItem.CacheStatus.QUEUED &&
                                status != CacheItem.CacheStatus.DOWNLOADING &&
                                status != CacheItem.CacheStatus.DOWNLOADED &&
                                status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (showDownloadAndPlay) {
                        if (audioCacheService.getStatus(playlistItem.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, indexInPlaylist, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, indexInPlaylist, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Offer to cancel a download in progress
                if (audioCacheService != null
                        && audioCacheService.getStatus(playlistItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, indexInPlaylist, 0,
                            R.string.audio_context_menu_cancel_download);
                }

                // Add the stream menu item, provided the file is not currently being streamed,
                // downloaded, being downloaded, or playing.
                boolean showStream = false;
                String fileName = playlistItem.uri;
                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    showStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                }
                if (showStream) {
                    menu.add(14, indexInPlaylist, 0,
                            R.string.audio_context_menu_stream);
                }

                // If playing
                boolean playing = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(indexInPlaylist);

                // Pause needs active playback; stop needs playing or paused; rewind appears when
                // the position is past 0, or for a non-current item whose saved progress is past
                // 0.
                if (playing && audioService.isPlaying()) {
                    menu.add(16, indexInPlaylist, 0,
                            R.string.audio_context_menu_pause);
                }
                // Add stop options if playing or paused
                if (playing && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, indexInPlaylist, 0,
                            R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, indexInPlaylist, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getItemProgress(playlistItem.uri) > 0) {
                    menu.add(18, indexInPlaylist, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // If playing
                boolean playing = audioService != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(indexInPlaylist);

                // Add a play item unless this item is already playing
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this very item is current and Playing.
                if (!playing || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, indexInPlaylist, 0,
                            R.string.audio_context_menu_play);
                }

                if (playing) {
                    // Pause also appears while Preparing, so a track that is still loading can be
                    // paused.
                    if (state == AudioService.PlaybackState.Playing ||
                            state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, indexInPlaylist, 0,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, indexInPlaylist, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getCurrentPosition() > 0) {
                        menu.add(18, indexInPlaylist, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getItemProgress(playlistItem.uri) > 0) {
                    menu.add(18, indexInPlaylist, 0,
                            R.string.audio_context_menu_rewind);
                }

                // If the item is downloaded, let the user delete it.
                if (playlistItem != null &&
                        audioCacheService.hasFile(playlistItem.uri)) {
                    menu.add(19, indexInPlaylist, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share
        if (shareContextEnabled) {
            // Group 4 is handled by the share case of onContextItemSelected.
            menu.add(4, indexInPlaylist, 0,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Called when an item in the context menu is selected.
     *
     * @param cmi   menu info that has the selected item
     * @return  flag indicating if we handled the item
     */
    @Override
    public boolean onContextItemSelected(MenuItem cmi) {
        // An item id of -1 has no playlist index, so it is passed to the superclass.
        if (cmi.getItemId() == -1) {
            return super.onContextItemSelected(cmi);
        }

        switch (cmi.getGroupId()) {
            // Stores the item and shows progress dialog 3; onPrepareDialog for that id starts the
            // actual info load.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(cmi.getItemId());
                    if (item != null) {
                        this.pendingItem = item;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Request codes 1, 2 and 3 map to ringtone, notification and alarm sounds. With
                // write-settings access the storage permission is checked next; without it, the
                // system settings screen is opened first and onActivityResult continues the chain.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, cmi.getItemId());
                        break;
                    }
                    ensureWriteSettingsPermission(1, cmi.getItemId());
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, cmi.getItemId());
                        break;
                    }
                    ensureWriteSettingsPermission(2, cmi.getItemId());
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, cmi.getItemId());
                        break;
                    }
                    ensureWriteSettingsPermission(3, cmi.getItemId());
                }
                break;
            case 4:
                // Share
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(cmi.getItemId());
                        if (item != null) {
                            // buildShareText wraps its result in the listening_to string; the app
                            // share name is substituted only when that result is empty.
                            String shareText = buildShareText(item);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        AppInfo.getShareName(this, sourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and auto play the downloaded track
                if (playlist != null) {
                    AudioItem item = playlist.getItem(cmi.getItemId());
                    if (item != null && item.isRemote()
                            && !item.trackType.isLiveStream()) {
                        // A fresh request code per download keeps this PendingIntent from
                        // matching, and so replacing, one created for an earlier download.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildDownloadPendingIntent(this,
                                playlist, cmi.getItemId(), item.title, requestCode);
                        if (playIntent != null) {
                            // The bound service is called directly; without a binding the same
                            // request goes through a DOWNLOAD Intent carrying the URI, the
                            // auto-play flag and the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri,
                                        false, true, playIntent);
                            } else {
                                Intent intent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", item.uri);
                                intent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", true);
                                intent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            }
                            eventKey();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download without auto play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(cmi.getItemId());
                    if (item != null && item.isRemote()
                            && !item.trackType.isLiveStream()) {
                        // Same two paths as download-and-play, but with auto-play false and no
                        // PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri,
                                    false);
                        } else {
                            Intent intent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", item.uri);
                            intent.putExtra("com.renratia.newsongssinhala.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel the download
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(cmi.getItemId());
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
                // Stream this item
                playTrack(cmi.getItemId());
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case 15:
                // Play this item
                playTrack(cmi.getItemId());
                eventKey();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(cmi.getItemId())) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 17:
                // Stop
                if (audioService != null &&
                        playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(cmi.getItemId())) {
                    audioService.playerType = 2;
                    audioService.setUseCache(true);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;
            case 18:
                // Start at beginning
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // The current item is rewound in the service and its saved progress reset; any
                    // other item only has its saved progress reset to 0, and either change redraws
                    // the list.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cmi.getItemId())) {
                        audioService.playerType = 2;
                        audioService.setUseCache(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(
                                    playlist.getItemUri(cmi.getItemId()), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        // Reset saved progress in cache index
                        audioCacheService.setItemProgress(
                                playlist.getItemUri(cmi.getItemId()), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(cmi.getItemId());
                    if (item != null) {
                        // Deletion uses the bound service directly or falls back to a DELETE
                        // Intent carrying the URI.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.renratia.newsongssinhala.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renratia.newsongssinhala.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(cmi);
        }
        return true;
    }

    /**
     * Build the pending intent that plays a track once its download has finished.
     *
     * @param context   context to use
     * @param playlist  the playlist that holds the selected item
     * @param index     index of the selected item within playlist
     * @param track     title of the track
     * @param requestCode   request code to use
     * @return  a pending intent for the audio service
     */
    static PendingIntent buildDownloadPendingIntent(Context context,
                                                    Playlist playlist, int index,
                                                    String track, int requestCode) {
        // Flags 0 means a matching existing PendingIntent is returned unchanged, which is why
        // callers pass a new request code each time.
        return PendingIntent.getService(context, requestCode,
                buildPlayIntent(context, playlist, index, track),
                0);
    }

    /**
     * Build the intent that plays a track.
     *
     * @param context   context to use
     * @param playlist  the playlist that holds the selected item
     * @param index     index of the selected item within playlist
     * @param track     title of the track
     * @return  an intent for the audio service
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int index,
                                          String track) {
        // Explicit PLAY Intent for AudioService carrying the track index, player type 2, the
        // playlist id when there is a playlist, the manager's action prefix and the title when not
        // empty. It also nests a PendingIntent that starts the manager's load of
        // Podcast39541_playlist.json.
        Intent playIntent = new Intent(
                "com.renratia.newsongssinhala.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent.putExtra("com.renratia.newsongssinhala.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast39541_PlaylistManager.getActionPrefix());
        if (track != null && !track.isEmpty()) {
            playIntent.putExtra("com.renratia.newsongssinhala.extra.TITLE", track);
        }
        Intent loadIntent = Podcast39541_PlaylistManager.createLoadIntent(context,
                "Podcast39541_playlist.json");
        playIntent.putExtra(
                "com.renratia.newsongssinhala.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context,
                        RequestCodes.next(), loadIntent, 0));
        return playIntent;
    }

    /**
     * Check for permission to save files, asking for it if needed, then set the sound.
     */
    private void ensureStoragePermission(int requestCode, int trackIndex) {
        // The request is recorded before any dialog so the later callbacks know which sound to
        // set. A granted permission sets the sound right away; otherwise a rationale dialog or the
        // system request follows, and the answer lands in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The field is used here rather than the parameter; it
                                        // still holds the same value unless a newer request
                                        // overwrote it.
                                        ActivityCompat.requestPermissions(Podcast39541.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already granted, so the request code maps straight to its ringtone
            // type and the pending request is cleared.
            switch (requestCode) {
                case 1:
                    setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Show a dialog with a message and two buttons.
     *
     * @param message   the message to show
     * @param clickListener the button click listener
     * @param cancelListener    the cancel listener
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // cancelling with back goes to the cancel listener instead.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Handle user response to permission request dialog.
     *
     * @param requestCode   the code identifying the type of permission request
     * @param permissions   the permission being requested
     * @param grantResults  the user response to the request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request can return an empty results array, so the length is checked
        // first. The pending request is cleared afterwards in every case, including codes handled
        // by the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    // Ask the user to allow writing system settings, which is granted from a settings screen
    // rather than through the runtime permission mechanism
    private void ensureWriteSettingsPermission(int requestCode, int pendingTrackIndex) {
        // Write-settings access is granted on a system screen, so the request is stored and the
        // screen is opened with request code 50, which onActivityResult continues.
        pendingRequestCode = requestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renratia.newsongssinhala"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                Podcast39541.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Podcast39541.this.pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Returns whether or not the app may write system settings.

    private boolean canWriteSettings() {
        // Before API 23 write-settings access comes from the manifest, so the check passes without
        // asking.
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Show the track info dialog for the given item.
     *
     * @param item  track that we've gotten info about
     * @param sci   Shoutcast metadata to include
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo sci) {
        // Clearing loadTask and pendingItem first marks the load as finished, so the progress
        // dialog's cancel listener does nothing and a recreation does not restart the load.
        this.loadTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            // Post the dialog creation on the UI thread
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, the fields filled, and dialog 2 shown;
                    // onPrepareDialog reads those fields when it runs.
                    removeDialog(3);
                    fillTrackInfo(item, sci);

                    // Display the dialog
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream without info failed to load: remember it, so it is not fetched again
                    if (sci == ShoutcastInfo.none() && item.trackType.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Returns true for a non-null URL other than the last failed one; a null URL counts as not
     * new, so the caller shows empty info instead of fetching.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Create a dialog for displaying track info or the getting-track-info progress dialog. The
     * dialog views are set up in {@link #onPrepareDialog}.
     *
     * @param id    id of the dialog to create
     * @return  the dialog
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: 2 is the track info dialog and 3 the loading progress dialog. Each is
        // created once and reused, and onPrepareDialog fills it in before every showing.
        Dialog dialog = null;
        switch (id) {
            case 2:
                // Kept in a field so onPrepareDialog can fill the views and onSaveInstanceState
                // can read the scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(
                                R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // OK and cancel both clear the flag, so a later recreation
                                        // does not bring the dialog back.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(
                                    DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
                dialog = gettingTrackInfoDialog;
                gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingTrackInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog aborts the load only while it is still running,
                // then removes the dialog so the next request builds a new one.
                gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when a dialog is about to be shown. This fills in the dialog's views or starts
     * loading the track info.
     *
     * @param id    id of the dialog being shown
     * @param dialog    the dialog
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the track info fields; dialog 3 starts the load matching the
        // pending item.
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Every section follows one rule: heading, divider and text are shown when the value
            // is non-empty and set to GONE otherwise.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // A missing or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle
                            .length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Fill in artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                // Fill in album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                // Fill in year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                // Fill in Shoutcast metadata
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                // Fill in description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text has been laid
                            // out; scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {

            // The pending item decides which loader starts; every path ends in showTrackInfo or in
            // the progress dialog being removed.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // For live streams, get the Shoutcast info unless this URL failed before
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        LoadTask.Callback trackInfoCallback = new LoadTask.Callback() {
                            @Override
                            public void onTrackInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        TrackInfoLoader loader = new TrackInfoLoader(trackInfoCallback);
                        loadTask = loader;
                        loader.execute(item.uri);
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.none());
                    return;
                }

                // Load the info of a file that is not a live stream
                pendingItem = item;
                LoadTask.Callback callback = new LoadTask.Callback() {
                    @Override
                    public void onTrackInfoLoaded(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }
                };

                // Assets are opened by path inside the playlist folder: with folder "audio" and
                // URI "ep1.mp3" the path is "audio/ep1.mp3"; an empty or null folder uses the URI
                // alone.
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    loadTask = task;
                    try {
                        // Assets are stored in a sub-folder, so we have to include it in the name
                        String fileUri = item.uri;
                        String subfolder = playlist.folder;
                        String fullPath = subfolder != null && !"".equals(subfolder)
                                ? subfolder + "/" + fileUri : fileUri;
                        task.execute(getAssets().openFd(fullPath));
                        return;
                    } catch (IOException e) {
                        // When openFd fails, the load state is cleared and the progress dialog
                        // removal is posted, since this runs while that dialog is being prepared.
                        e.printStackTrace();
                        loadTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }

                // Get the track's info from its remote location
                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                loadTask = remoteTask;
                remoteTask.execute(item.uri);
                return;
            }
            // No pending item, for example after a recreation where nothing was loading, so the
            // progress dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Called when the write settings screen returns control to us.
     *
     * @param requestCode   code given to the activity
     * @param resultCode    result from the returning activity
     * @param data  returned data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen gives no usable result code, so access is checked again; on success
        // the stored request moves on to the storage permission step.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We got permission! Continue with ringtone set operation
                if (pendingRequestCode != -1 &&
                        pendingTrackIndex != -1) {
                    ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns true unless the device reports that it has no phone radio.
     *
     * @return  false if the device has no phone radio
     */
    private boolean isWifiOnly() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE, and true
        // in every other case.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Called to set the ringtone, notification or alarm sound.
     *
     * @param indexInPlaylist   index of the track to set
     * @param type  ringtone type (ringtone, notification, or alarm)
     */
    private void setSound(int indexInPlaylist, int type) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // and the ringtone phone-radio test; only then does SetRingtoneService get the item,
        // folder and type, and it reports back through the broadcasts SetRingtoneReceiver listens
        // for.
        if (isExternalStorageMounted()) {

            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(indexInPlaylist)) {
                    item = playlist.getItem(indexInPlaylist);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        // Cannot set a live stream as a ringtone
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // With the isWifiOnly result above, this refuses a ringtone only on a device
                    // whose TelephonyManager reports no phone radio.
                    if (!isWifiOnly() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renratia.newsongssinhala.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renratia.newsongssinhala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renratia.newsongssinhala.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Get the ringtone type name corresponding to a ringtone type ID
     *
     * @param type  the ID
     * @return  the type name
     */
    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws, and every
        // caller here passes one of the three.
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Checks if external storage is mounted
     *
     * @return  true if available
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only mounts and missing storage both return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    // Build the text shared for an item

    private String buildShareText(AudioItem item) {
        // Builds "title (artist, album, date) uri", leaving out empty parts and their separators,
        // then wraps it in listening_to. For example, title "Talk", artist "Ann" and album "Live"
        // give "Talk (Ann, Live) " followed by the URI. With no title only the URI is used, and a
        // null item gives an empty inner text.
        String separator = ", ";
        String shareText = "";
        if (item != null) {
            String trackName = item.title;
            if (trackName != null && trackName.length() > 0) {
                String artist = item.artist;
                String record = item.album;
                String released = item.dateText;
                boolean showArtist =
                        artist != null && artist.length() > 0;
                boolean showRecord =
                        record != null && record.length() > 0;
                boolean showReleased =
                        released != null && released.length() > 0;
                if (showArtist || showRecord || showReleased) {
                    String parts = trackName + " (";
                    if (showArtist) {
                        parts = parts + artist;
                        if (showRecord) {
                            parts = parts + separator + record;
                        }
                        if (showReleased) {
                            parts = parts + separator + formatReleaseDate(released);
                        }
                    } else if (showRecord) {
                        parts = parts + record;
                        if (showReleased) {
                            parts = parts + separator + formatReleaseDate(released);
                        }
                    } else if (showReleased) {
                        parts = parts + formatReleaseDate(released);
                    }
                    trackName = parts + ")";
                }
                shareText = (trackName.length() > 0 ? trackName + " " : trackName) + item.uri;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    shareText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    private String formatReleaseDate(String released) {
        // DateParser turns the item's date text into a time, which DateUtils formats as a date
        // with abbreviated month and weekday names.
        return DateUtils.formatDateTime(this,
                DateParser.parse(released).getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
    }

    /**
     * Handle onClick events for the buttons in the layout.
     *
     * @param view  the view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Buttons from the player layout send actions to the service; previous and next fall back
        // to moving the local index when this playlist is not the one in the service.
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // The service receives this playlist and starts at its current index, or at 0 when
                // there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 2);
                startService(intent);
                eventKey();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When this playlist is loaded in the service, the service changes track; otherwise
            // only the playlist's index moves and the list redraws to show it.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToPrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast; a missing
            // playlist counts as OFF, so the first tap then sets ONE_TRACK on the service and in
            // the preferences.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Animate the refresh menu item, or remember to do so once the menu exists.
     */
    private void startRefreshAnimation() {
        // The refresh item's action view is swapped for the refresh_progress layout; before the
        // menu exists the request is remembered instead and applied in onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop animating the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // Restores the plain refresh icon, and also drops any deferred request so a later menu
        // build does not start spinning.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Ask the playlist manager to load the saved playlist.
     *
     * @param loadIfOlderThanMillis maximum age of the saved playlist
     */
    private void loadPlaylist(long loadIfOlderThanMillis) {
        // The manager decides from the file age whether the saved JSON is fresh enough and answers
        // with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.action.LOAD", null,
                this, Podcast39541_PlaylistManager.class);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME",
                "Podcast39541_playlist.json");
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS", loadIfOlderThanMillis);
        startService(intent);
    }

    /**
     * Ask the playlist manager to save the current playlist.
     */
    private void savePlaylist() {
        // The Intent names only the file; the playlist itself reaches the manager through
        // setCurrentPlaylist.
        Intent intent = new Intent("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.action.SAVE", null,
                this, Podcast39541_PlaylistManager.class);
        intent.putExtra("com.renratia.newsongssinhala.PlaylistManager.extra.FILENAME",
                "Podcast39541_playlist.json");
        Podcast39541_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored before the view lookup, so it is still saved even when the title view is
     * not present.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchId, int rgb) {
        // A swatch id of -1 is ignored, so an earlier valid id is kept.
        if (swatchId != -1) {
            toolbarSwatch = swatchId;
        }
    }

    // Whether the cached file of the given cache key exists on storage
    private boolean isCachedFilePresent(String fileName) {
        // The file counts as present only with a bound cache service and a non-empty key, and
        // only if the file exists at the path the service gives for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    // Fill in the track info fields from the item and its Shoutcast metadata
    private void fillTrackInfo(AudioItem item, ShoutcastInfo sci) {
        // With real metadata the song title goes under the item title after two line separators,
        // and the server text gets five lines: online or offline (any non-zero serverStatus counts
        // as online), current and unique listeners, peak, maximum, and bitrate. Artist, album and
        // year are cleared in every case, so those sections stay hidden.
        if (sci != null && sci != ShoutcastInfo.none()) {
            String newline = System.getProperty("line.separator");
            if (sci.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newline + newline + sci.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            trackInfoShoutcast = new StringBuilder()
                    .append(getString(sci.serverStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            sci.currentListeners, sci.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            sci.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            sci.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            sci.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setCurrentTime(String time) {
        // The view is looked up lazily because onStop drops view references.
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Start a new cache sync task
    private void startCacheSync() {
        // Each call starts a new task and replaces the reference, so onStop cancels only the most
        // recent one.
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * Internal receiver to handle the ringtone setter service's broadcast notifications
     */
    @SuppressWarnings("WeakerAccess")
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renratia.newsongssinhala.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renratia.newsongssinhala.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Internal receiver to handle the playlist manager's broadcast notifications
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // setToPlaylist is decided against the playlist being replaced, so the service takes
            // the new one only if it had none or held one that isSameAs the old. The loaded
            // playlist gets repeat OFF and the current shuffle mode, is synced and bound, and is
            // saved again.
            if ("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean setToPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    setToPlaylist = true;
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast39541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle settings in the loaded playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    bindAdapter();

                    // Save the playlist again
                    savePlaylist();

                    if (setToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No recent playlist could be loaded, so expand it
                expandPlaylist();
            } else if ("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean setToPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))) {
                    setToPlaylist = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist loadedPlaylist = Podcast39541_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Set the repeat and shuffle settings in the expanded playlist
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncPlaylistWithService(playlist);
                    bindAdapter();
                    if (setToPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();

            } else if ("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is parsed with valueOf, so a name that matches no PlaylistStatus
                // constant throws; only ERROR_EXPANDING stops the spinner.
                String errorStatus = intent.getStringExtra("com.renratia.newsongssinhala.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStatus);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        // Carry the service's current track and state over to the given playlist, then hand
        // the playlist to the service
        private void syncPlaylistWithService(Playlist target) {
            // When the service's playlist does not match but isSameAs the target, the service's
            // current item is located in the target, first by the service's own index, then by
            // item, then by URI, and the index is copied. Any other unmatched playlist returns
            // without handing anything over. Otherwise the service state is copied and the target
            // becomes the service's playlist.
            if (audioService != null && target != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null) {
                    Playlist.logState();
                    if (!p.matches((Object) playlist)) {
                        if (!p.isSameAs(target)) {
                            return;
                        }

                        // The same item may appear twice in one playlist, so check the
                        // service's index first
                        int index = p.getCurrentIndex();
                        // The service's index is trusted only when the item at that index is the
                        // one it is playing; for example an index of 4 whose item differs from
                        // getCurrentItem leads to a search of the target instead.
                        if (index == -1
                                || !AudioItem.areSame(p.getItem(index), audioService.getCurrentItem())) {

                            // Find the current item in the playlist
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = target.indexOf(currentItem);
                                if (index == -1) {
                                    index = target.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }

                        // A search that finds nothing leaves -1, which fails isValidIndex, so the
                        // target keeps its own index.
                        if (target.isValidIndex(index)) {
                            target.setCurrentIndex(index);
                        }
                    }

                    // Use the service's state
                    target.state = audioService.getState();
                }

                audioService.setPlaylist(target);
                audioService.playerType = 2;
            }
        }
    }

    /**
     * Receives broadcast notifications from AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any status change redraws the whole list so each row shows its new cache state.
            if ("com.renratia.newsongssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Redraw to reflect new status.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.renratia.newsongssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fileUri);
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCache.broadcast.DELETED".equals(action)) {
                // Tell the user if the deleted file belongs to this playlist
                String fileUri = intent.getStringExtra("com.renratia.newsongssinhala.extra.FROM_URI");
                if (fileUri != null && fileUri.length() > 0) {
                    if (playlist != null) {
                        if (playlist.indexOfUri(fileUri) != -1) {
                            Toast.makeText(Podcast39541.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCache.broadcast.LOADED"
                    .equals(action)) {
                // See if it's the cache index we loaded or the track cache
                String filename = intent
                        .getStringExtra("com.renratia.newsongssinhala.extra.FILENAME");
                // A reload of either the shared index or this screen's cache file triggers a fresh
                // sync and a redraw.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename.equals("Podcast39541_cache.dat"))) {

                    startCacheSync();

                    // Redraw to reflect new status.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.renratia.newsongssinhala.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
                // Don't need to do anything
            } else if ("com.renratia.newsongssinhala.AudioCache.broadcast.ERROR"
                    .equals(action)) {
                String errorMsg = intent
                        .getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE");
                // Cache errors with a non-empty message are shown as they are in a long toast.
                if (errorMsg != null && errorMsg.length() > 0) {
                    Toast.makeText(Podcast39541.this, errorMsg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcast notifications from audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // All broadcasts are dropped unless the service holds a playlist that isSameAs this
            // one, so another screen's playback does not change this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.renratia.newsongssinhala.broadcast.STATE_CHANGED".equals(action)) {

                // Get the new state and update list
                String stateName = intent
                        .getStringExtra("com.renratia.newsongssinhala.extra.STATE");
                int type = intent.getIntExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", 0);
                // A state change redraws the list so the row of the current track shows the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renratia.newsongssinhala.broadcast.POSITION_CHANGED"
                    .equals(action)) {

                // Update the progress slider if one exists.
                if (progressSeekBar != null) {
                    // The position arrives in the broadcast, so the seek bar moves even while
                    // progressUpdater is not running.
                    int seekPos = intent.getIntExtra(
                            "com.renratia.newsongssinhala.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPos);
                    setCurrentTime(FormatUtils.formatTime(seekPos));
                }
            } else if ("com.renratia.newsongssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.renratia.newsongssinhala.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.renratia.newsongssinhala.broadcast.ERROR"
                    .equals(action)) {
                // Unable to play the selected track
                String errorMsg = intent
                        .getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE");
                // Playback errors are shown in the title area through setStatusText, which also
                // keeps them across recreation.
                if (errorMsg != null)
                    setStatusText(errorMsg);
            }
        }
    }

    /**
     * Brings the cache status of the playlist's items in line with the files on storage and
     * with what the audio service is playing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * This runs on a background thread and reads audioService, audioCacheService and playlist
         * once, as they are when it starts. The rules are: a local copy is marked unavailable when
         * storage is not ready or the file is gone. A DOWNLOADED entry without a local copy
         * becomes available again if its file exists, and is reset to NONE otherwise. A QUEUED
         * download restarts when the policy allows. A PLAYING or STREAMING status on an item that
         * is not actually playing becomes STOPPED.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // A broadcast may replace the playlist, and onStop clear the services, while this runs.
            Playlist current = playlist;
            AudioCacheService audioCacheService = Podcast39541.this.audioCacheService;
            AudioService audioService = Podcast39541.this.audioService;
            // Becomes true when any cache entry is changed; onPostExecute redraws the list only in
            // that case.
            boolean update = false;
            if (current != null && audioCacheService != null) {
                boolean storageReady = NetworkPolicy.canAccessStorage();
                boolean resumeDownloads = NetworkPolicy.canResumeDownloads();
                if (audioService != null) {
                    boolean thisPlaylistPlaying =
                            current.isSameAs(audioService.getPlaylist());
                    // When another playlist is playing, items are compared with AudioItem.empty()
                    // instead, so the current-item updates below apply only to this playlist.
                    AudioItem nowPlayingItem = thisPlaylistPlaying
                            ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = current.size();
                    // The loop checks isCancelled on each item, so cancelling from onStop ends it
                    // between items.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            boolean playingThisItem = item.isSameAs(nowPlayingItem);
                            if (audioCacheService.isInCache(fileUri)) {
                                CacheItem entry = audioCacheService.getItem(fileUri);
                                // A local copy is kept only when storage is ready and the file
                                // exists. A DOWNLOADED entry without a local copy regains it if
                                // the file exists and falls back to NONE otherwise.
                                if (entry.hasLocalCopy) {
                                    // Mark the file missing if it is gone
                                    if (!(storageReady && isCachedFilePresent(fileUri))) {
                                        audioCacheService.setItemFlag(fileUri, false);
                                        update = true;
                                    }
                                } else if (entry.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageReady && isCachedFilePresent(fileUri)) {
                                        audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheStatus status = entry.status;
                                // QUEUED items start downloading again only when NetworkPolicy
                                // allows resuming, and only for remote items that are not live
                                // streams.
                                if (resumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                                    // Restart the item's download
                                    if (item.isRemote() && !item.trackType.isLiveStream()) {
                                        audioCacheService.downloadFile(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!thisPlaylistPlaying || !playingThisItem)) {
                                    // Not playing, so this file can't be playing
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STOPPED);
                                    update = true;
                                }
                            }

                            // Update the currently playing item's status
                            if (thisPlaylistPlaying && playingThisItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.PAUSED);
                                }
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without the playback service only the local-copy checks run; play statuses
                    // are left untouched.
                    int n = current.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = current.getItem(i);
                        if (item != null) {
                            String fileUri = item.uri;
                            if (audioCacheService.isInCache(fileUri)) {
                                CacheItem entry = audioCacheService.getItem(fileUri);
                                if (entry.hasLocalCopy) {
                                    if (storageReady && isCachedFilePresent(fileUri)) {
                                        continue;
                                    }
                                    audioCacheService.setItemFlag(fileUri, false);
                                } else {
                                    if (entry.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && isCachedFilePresent(fileUri)) {
                                        audioCacheService.setItemFlag(fileUri, true);
                                    } else {
                                        audioCacheService.setStatus(fileUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the pass changed something and was not cancelled; a
            // result of false skips the redraw.
            Boolean update = (Boolean)result;
            if (!isCancelled() && update && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
