/*
 * When it is created, the screen asks the playlist manager to load the saved stations. When it
 * starts, it listens for the manager's and the audio service's local broadcasts and binds
 * AudioService. A loaded or expanded playlist reaches the list through showStations, and
 * syncWithService copies the service's station and state onto it when the service is playing this
 * screen's list. Taps, transport buttons and the context menu all end in command, which hands the
 * list to the service and starts an action. Track info goes from the menu to dialog 3's
 * preparation, then a TrackInfoLoader, then showLoadedTrackInfo, and the dialog fields survive
 * recreation.
 */
package com.renratia.newsongssinhala;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The radio: the stations of the playlist file that the resources name, played by AudioService,
 * with the track info that each station's Shoutcast server gives. Dialog 2 shows the track info,
 * dialog 3 waits for it; the nested classes TrackInfoCallback, TrackInfoDisplay, StationInfoDisplay
 * and TrackInfoFailure carry the track info from the loader to dialog 2.
 */
@SuppressWarnings("deprecation")
public class Shoutcastradio_1602900325_406e579f4a extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/** The player type of this screen's playback, so the podcast screens leave it alone. */
	private static final int PLAYER_TYPE = 3;
	/**
	 * Name of the saved station file, used both for the load request and for saving after an
	 * expand.
	 */
	private static final String PLAYLIST_FILE = "Shoutcastradio_1602900325_406e579f4a_playlist.json";
	/**
	 * Prefix of the manager's action strings, for both the requests sent and the broadcasts
	 * received.
	 */
	private static final String MANAGER = Shoutcastradio_1602900325_406e579f4a_PlaylistManager.getActionPrefix();
	private static final String EXTRA = "com.renratia.newsongssinhala.PlaylistManager.extra.";
	/**
	 * Static, so every instance of this screen shares one checker.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Track info: the load's error, and what dialog 2 shows
	String lastTrackInfoError;
	String dialogStationName;
	String dialogArtist;
	String dialogSongTitle;
	String dialogAlbum;
	String dialogExtraInfo;
	String dialogStationDescription;
	/**
	 * True from the moment dialog 2 is filled until it is closed; the scroll offset is read from
	 * the dialog only while it is true.
	 */
	boolean trackInfoShown;
	/**
	 * Dialog 2's scroll offset. It is read when state is saved, applied by a post in
	 * onPrepareDialog, and reset to 0 for each new result.
	 */
	private int trackInfoScrollY;
	private View trackInfoView;
	/**
	 * The station that dialog 3 waits for. It is saved across recreation and cleared when the load
	 * ends or is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * The running load, kept so that dialog 3's cancel or onDestroy can stop it; null when no load
	 * runs.
	 */
	LoadTask loadTask;

	/**
	 * Created with the activity, so it posts to the main thread; loader results and dialog
	 * removals go through it.
	 */
	private final Handler handler = new Handler();
	private LocalBroadcastManager broadcastManager;
	private final Receiver receiver = new Receiver();
	private Playlist playlist;
	private AudioService audioService;
	private RecyclerView recyclerView;
	private TextView trackTitleView;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The weak reference may already be cleared, which leaves audioService null;
			// playingIndex checks for that before any use.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			syncWithService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Android calls this only when the service's process is lost, not on a normal unbind,
			// so onStop clears the field itself.
			audioService = null;
		}
	};

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Shoutcastradio_1602900325_406e579f4a_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Shoutcastradio_1602900325_406e579f4a_activity_title);
		// a live station has no repeat and no shuffle
		findViewById(R.id.indicator_repeat).setVisibility(View.GONE);
		findViewById(R.id.indicator_shuffle).setVisibility(View.GONE);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		trackTitleView = (TextView) findViewById(R.id.track_title);
		// A managed dialog shown before recreation comes back on its own, and its onPrepareDialog
		// then reads these restored values.
		if (savedInstanceState != null) {
			trackInfoShown = savedInstanceState.getBoolean("TrackInfoShown");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY");
			dialogStationName = savedInstanceState.getString("StationName");
			dialogArtist = savedInstanceState.getString("Artist");
			dialogSongTitle = savedInstanceState.getString("SongTitle");
			dialogAlbum = savedInstanceState.getString("Album");
			dialogExtraInfo = savedInstanceState.getString("ExtraInfo");
			dialogStationDescription = savedInstanceState.getString("StationDescription");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
		}
		// The saved stations are loaded; when there are none, PLAYLIST_NOT_LOADED expands them.
		// While the manager is at work, its broadcast brings them.
		if (!Shoutcastradio_1602900325_406e579f4a_PlaylistManager.isLoadingOrExpanding(this)) {
			startService(Shoutcastradio_1602900325_406e579f4a_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
		// While this screen is up, the volume keys change the music volume.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart() {
		super.onStart();
		IntentFilter filter = new IntentFilter();
		// The PLAYLIST_* actions come from the manager. STATE_CHANGED and NOW_PLAYING_TEXT_CHANGED
		// fall through to the receiver's last branch, which only refreshes the title and rows.
		for (String action : new String[]{MANAGER + "broadcast.PLAYLIST_LOADED", MANAGER + "broadcast.PLAYLIST_NOT_LOADED",
				MANAGER + "broadcast.PLAYLIST_EXPANDED", "com.renratia.newsongssinhala.broadcast.STATE_CHANGED",
				"com.renratia.newsongssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED", "com.renratia.newsongssinhala.broadcast.ERROR"}) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered in onStart and removed in onStop, so broadcasts sent while the screen is
		// hidden are missed. The syncWithService call on reconnect brings playback back in line.
		broadcastManager.registerReceiver(receiver, filter);
		bindService(new Intent("com.renratia.newsongssinhala.audio.action.START", null, this, AudioService.class)
				.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", PLAYER_TYPE), connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onStop() {
		super.onStop();
		broadcastManager.unregisterReceiver(receiver);
		if (audioService != null) {
			unbindService(connection);
			// Cleared by hand, because unbinding does not call onServiceDisconnected.
			audioService = null;
		}
	}

	@Override
	public void onDestroy() {
		// a load that goes on could not show its dialog on this screen any more
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The offset is read from the live dialog only while it shows; otherwise the last stored
		// value is saved.
		if (trackInfoShown && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
		}
		outState.putBoolean("TrackInfoShown", trackInfoShown);
		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		outState.putString("StationName", dialogStationName);
		outState.putString("Artist", dialogArtist);
		outState.putString("SongTitle", dialogSongTitle);
		outState.putString("Album", dialogAlbum);
		outState.putString("ExtraInfo", dialogExtraInfo);
		outState.putString("StationDescription", dialogStationDescription);
		// Saving the pending station lets a dialog 3 that comes back after recreation start its
		// load again.
		outState.putParcelable("GettingTrackInfo", pendingItem);
	}

	/**
	 * Asks the playlist manager to expand the station playlist and save it.
	 */
	private void expandPlaylist() {
		// The expander gets this screen's fixed id and class name and becomes the manager's
		// current playlist before the EXPAND request goes out. That request carries the four
		// resource arrays and asks for the result to be saved to PLAYLIST_FILE.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Shoutcastradio_1602900325_406e579f4a/radio_playlist_1";
		expander.activityClassName = getClass().getName();
		Shoutcastradio_1602900325_406e579f4a_PlaylistManager.setCurrentPlaylist(expander.build());
		startService(new Intent(MANAGER + "action.EXPAND", null, this, Shoutcastradio_1602900325_406e579f4a_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_types)
				.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private void showStations(Playlist stations) {
		playlist = stations;
		// The adapter is created once and gets no cache snapshot, so rows show no cache status;
		// later playlists only replace its data.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, null));
		} else {
			((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
		}
		syncWithService();
	}

	/**
	 * Carries the station that the service plays from these stations, and its state, over to
	 * stations loaded anew, then hands them to the service.
	 */
	private void syncWithService() {
		// The new list takes the service's index and state only when the service is playing this
		// screen's playlist, and then the service is given the new list.
		int index = playingIndex();
		if (index != -1) {
			playlist.setCurrentIndex(index);
			playlist.state = audioService.getState();
			audioService.setPlaylist(playlist);
		}
		showNowPlaying();
	}

	/** The station playing for this screen, or -1. */
	private int playingIndex() {
		// All of these must hold: a bound service, this screen's player type, an active track,
		// loaded stations, and isSameAs the service's playlist. For example, a track playing under
		// another player type gives -1 and a blank title.
		return audioService != null && audioService.getPlayerType() == PLAYER_TYPE && audioService.hasActiveTrack()
				&& playlist != null && playlist.isSameAs(audioService.getPlaylist()) ? audioService.currentTrackIndex : -1;
	}

	private void showNowPlaying() {
		// Every row is rebound so that the bold row follows the service.
		trackTitleView.setText(playingIndex() != -1 ? audioService.getNowPlayingTitle() : "");
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	private void command(String action, int index) {
		// Nothing happens until the service is bound and the stations are loaded. The playlist and
		// player type are set on the service object before the start intent, so the action acts on
		// this list.
		if (audioService != null && playlist != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE;
			startService(new Intent(action, null, this, AudioService.class)
					.putExtra("com.renratia.newsongssinhala.extra.TRACK_INDEX", index)
					.putExtra("com.renratia.newsongssinhala.extra.PLAYER_TYPE", PLAYER_TYPE));
		}
	}

	/** A tap on a station plays it. */
	@Override
	public void openEpisode(int indexInPlaylist) {
		if (indexInPlaylist >= 0) {
			command("com.renratia.newsongssinhala.audio.action.PLAY", indexInPlaylist);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// Maps the five transport buttons to action suffixes, and any other view id gives null and
		// does nothing.
		String action = id == R.id.play ? "PLAY" : id == R.id.pause ? "PAUSE" : id == R.id.stop ? "STOP"
				: id == R.id.prev ? "PREVIOUS" : id == R.id.next ? "NEXT" : null;
		if (action != null) {
			// The current index is sent; the 0 used with no playlist never goes out, because
			// command then does nothing.
			command("com.renratia.newsongssinhala.audio.action." + action, playlist != null ? playlist.getCurrentIndex() : 0);
		}
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int indexInPlaylist) {
		AudioItem item = playlist != null ? playlist.getItem(indexInPlaylist) : null;
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// The item id carries the station index and the group separates play/stop from track
			// info. The label is Stop only when this index is the one playing.
			menu.add(0, indexInPlaylist, 0, playingIndex() == indexInPlaylist
					? R.string.audio_context_menu_stop : R.string.audio_context_menu_play);
			menu.add(1, indexInPlaylist, 0, R.string.audio_context_menu_track_info);
		}
	}

	/**
	 * Group 0 plays or stops the station, group 1 gets its track info.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is read as a station index, and ids with no station go to the superclass.
		if (playlist == null || playlist.getItem(item.getItemId()) == null) {
			return super.onContextItemSelected(item);
		}
		if (item.getGroupId() == 1) {
			pendingItem = playlist.getItem(item.getItemId());
			// The station is stored before showDialog so that onPrepareDialog(3) can start its
			// load.
			showDialog(3);
		} else if (playingIndex() == item.getItemId()) {
			// The same entry stops a playing station and plays any other, which matches the label
			// chosen when the menu was built.
			command("com.renratia.newsongssinhala.audio.action.STOP", item.getItemId());
		} else {
			command("com.renratia.newsongssinhala.audio.action.PLAY", item.getItemId());
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// Kept in a field so that onPrepareDialog and onSaveInstanceState can reach its text
			// and scroll views; the managed dialog is built once and reused.
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			// One listener object handles both the OK button and back.
			TrackInfoClosed closed = new TrackInfoClosed();
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, closed)
					.setOnCancelListener(closed)
					.create();
		}
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			// Indeterminate, because the load reports no progress.
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// the load stops, so its result cannot open dialog 2 afterwards
					if (loadTask != null) {
						loadTask.cancel(true);
					}
					endTrackInfoLoad();
					// removeDialog drops the managed dialog, so it does not come back when the
					// activity is recreated.
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows the dialog fields; dialog 3 starts the load of the pending station's track
	 * info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && trackInfoView != null) {
			// The title is the station name, with the song title two line breaks below it when
			// there is one.
			String newline = System.getProperty("line.separator");
			((TextView) trackInfoView.findViewById(R.id.title_text)).setText(dialogSongTitle != null && dialogSongTitle.length() > 0
					? dialogStationName + newline + newline + dialogSongTitle : dialogStationName);
			showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, dialogArtist);
			showField(R.id.album_heading, R.id.album_line, R.id.album_text, dialogAlbum);
			// The year row is always hidden.
			showField(R.id.year_heading, R.id.year_line, R.id.year_text, null);
			showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, dialogExtraInfo);
			showField(R.id.description_heading, R.id.description_line, R.id.description_text, dialogStationDescription);
			final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
			// Posted so that the scroll runs after layout, once the content height is known;
			// before layout, scrollTo is clamped.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.scrollTo(0, trackInfoScrollY);
				}
			});
		} else if (id == 3) {
			// Cleared first so that an error from an earlier load cannot turn this load's none()
			// into a failure toast.
			lastTrackInfoError = null;
			AudioItem item = pendingItem;
			if (item != null) {
				// Each load gets a callback tied to its own item, so the result names the station
				// it was asked for.
				TrackInfoLoader loader = new TrackInfoLoader(new TrackInfoCallback(this, item));
				loadTask = loader;
				loader.execute(item.uri);
			} else {
				// nothing to load (a restore with no load pending): the dialog goes, once it is up
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	private void showField(int heading, int line, int text, String value) {
		// A null or empty value hides the heading, the line and the text together.
		boolean shown = value != null && value.length() > 0;
		for (int view : new int[]{heading, line, text}) {
			trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		((TextView) trackInfoView.findViewById(text)).setText(value);
	}

	/**
	 * Shows the loaded track info on the UI thread: a song title ("artist - title") in dialog 2,
	 * the station alone when there is none, and a toast when the server could not be read.
	 */
	void showLoadedTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		// The load is marked ended before the UI work is posted, so a cancel or onDestroy no
		// longer targets it.
		endTrackInfoLoad();
		Runnable show;
		// For example, none() after onError(msg, -1) gives the toast, and none() after
		// onError(msg, -2) gives the station-only dialog. A non-empty title is split by
		// TrackInfo.fromSongTitle and shown by TrackInfoDisplay.
		if (info == ShoutcastInfo.none() && lastTrackInfoError != null) {
			show = new TrackInfoFailure(this);
		} else if (info == ShoutcastInfo.none() || info.getSongTitle().length() == 0) {
			show = new StationInfoDisplay(this, item);
		} else {
			show = new Runnable() {
				@Override
				public void run() {
					new TrackInfoDisplay(Shoutcastradio_1602900325_406e579f4a.this, item).onTrackInfo(TrackInfo.fromSongTitle(info.getSongTitle()));
				}
			};
		}
		// Posted rather than run at once, so the dialogs change after the current callback has
		// returned.
		handler.post(show);
	}

	/** The load has ended. */
	void endTrackInfoLoad() {
		loadTask = null;
		// With pendingItem null, a dialog 3 that comes back removes itself instead of loading.
		pendingItem = null;
	}

	/** Dialog 2 opens at its top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The track info was had, so no error stands. */
	void clearTrackInfoError() {
		lastTrackInfoError = null;
	}

	/** Closing dialog 2, by its button or by back, ends the showing of the track info. */
	final class TrackInfoClosed implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			trackInfoShown = false;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			trackInfoShown = false;
		}
	}

	/**
	 * The playlist manager's and the audio service's broadcasts.
	 */
	final class Receiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Both broadcasts read the manager's current playlist, and a null one is ignored.
			if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				Playlist stations = Shoutcastradio_1602900325_406e579f4a_PlaylistManager.getCurrentPlaylist();
				if (stations != null) {
					showStations(stations);
				}
			} else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// With no saved stations, they are built from the resources.
				expandPlaylist();
			} else if ("com.renratia.newsongssinhala.broadcast.ERROR".equals(action)) {
				// Shown only while the service plays for this screen's player type, so another
				// player's error does not overwrite the title.
				if (audioService != null && audioService.getPlayerType() == PLAYER_TYPE) {
					trackTitleView.setText(intent.getStringExtra("com.renratia.newsongssinhala.extra.ERROR_MESSAGE"));
				}
			} else {
				showNowPlaying();
			}
		}
	}

	/**
	 * Track info loader callback bound to one item.
	 */
	static final class TrackInfoCallback implements TrackInfoLoader.Callback
	{
		final Shoutcastradio_1602900325_406e579f4a			outer;
		final AudioItem		item;

		TrackInfoCallback (
			final Shoutcastradio_1602900325_406e579f4a outer,
			final AudioItem item
		) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded (
				final ShoutcastInfo shoutcastInfo
		) {
			outer.showLoadedTrackInfo(item, shoutcastInfo);
		}

		@Override
		public final void onError (
				final String errorMessage,
				final int error
		) {
			// Only error codes -3 and -1 record the message; any other code leaves lastTrackInfoError
			// as it was.
			if (
				   error == -3
				|| error == -1
			) {
				// Written to the outer field, where showLoadedTrackInfo reads it when the result
				// is none().
				outer.lastTrackInfoError = errorMessage;
			}
		}

	}

	static final class TrackInfoDisplay implements TrackInfoListener
	{
		final Shoutcastradio_1602900325_406e579f4a			outer;
		final AudioItem		item;

		TrackInfoDisplay (
			final Shoutcastradio_1602900325_406e579f4a outer,
			final AudioItem item
		) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo (
				final TrackInfo trackInfo
		) {
			// Dialog 3 is removed before dialog 2 is shown.
			outer.removeDialog(3);
			outer.endTrackInfoLoad();
			// The station's own title and description always fill those fields, whatever trackInfo
			// holds.
			outer.dialogStationName = item.title;
			// A null trackInfo blanks the fields, so every dialog field is overwritten and nothing
			// from an earlier item carries into dialog 2.
			if (trackInfo != null) {
				outer.dialogArtist = trackInfo.artist;
				outer.dialogSongTitle = trackInfo.title;
				outer.dialogAlbum = trackInfo.album;
			} else {
				outer.dialogArtist = "";
				outer.dialogSongTitle = "";
				outer.dialogAlbum = "";
			}
			// Left blank, so the Shoutcast row is hidden.
			outer.dialogExtraInfo = "";
			outer.dialogStationDescription = item.description;
			outer.resetTrackInfoScroll();
			// Set before showDialog, so a state save while the dialog is up reads its scroll
			// offset.
			outer.trackInfoShown = true;
			outer.clearTrackInfoError();
			// Showing dialog 2 runs onPrepareDialog, which copies these fields into the views.
			outer.showDialog(2);
		}

	}

	/**
	 * Fills dialog 2 with station data only; artist, title, album and extra info are always blank.
	 */
	static final class StationInfoDisplay implements Runnable
	{
		final Shoutcastradio_1602900325_406e579f4a			outer;
		final AudioItem		item;

		StationInfoDisplay (
			final Shoutcastradio_1602900325_406e579f4a outer,
			final AudioItem item
		) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run() {
			// Removed first, so the waiting dialog is gone before the info dialog opens.
			outer.removeDialog(3);
			outer.endTrackInfoLoad();
			// Unlike the trackInfo listener, clearTrackInfoError runs here before the dialog fields are set.
			outer.clearTrackInfoError();
			outer.dialogStationName = item.title;
			outer.dialogArtist = "";
			outer.dialogSongTitle = "";
			outer.dialogAlbum = "";
			outer.dialogExtraInfo = "";
			outer.dialogStationDescription = item.description;
			outer.resetTrackInfoScroll();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}

	}

	static final class TrackInfoFailure implements Runnable
	{
		final Shoutcastradio_1602900325_406e579f4a			outer;

		TrackInfoFailure (
			final Shoutcastradio_1602900325_406e579f4a outer
		) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Only the waiting dialog is removed; the dialog fields and trackInfoShown keep their
			// earlier values.
			outer.removeDialog(3);
			// Dialog 3 is dismissed before the toast.
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}

	}
}
