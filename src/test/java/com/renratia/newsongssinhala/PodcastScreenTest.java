/*
 * Opens the podcast screen under Robolectric on a local test server that serves the feed and two
 * episode files, then works it the way a user would. The tests use row taps, context menus, the
 * options menu and the control buttons, and check the shared AudioService and AudioCacheService
 * after each step. Most steps run the queued service work at once with services.pump(). The tests
 * about timing instead hold a response on the server, start the pending services by hand, and
 * release the server later. Opening the screen a second time must reuse the saved playlist and not
 * fetch the feed again.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class PodcastScreenTest {
	static final String EPISODE_2 = "http://localhost:8177/ep2.mp3";
	static final String EPISODE_1 = "http://localhost:8177/ep1.mp3";
	private TestServer server;
	private Services services;
	private AudioService player;
	private AudioCacheService cache;
	private Podcast39541 screen;
	private ActivityController<Podcast39541> lifecycle;

	/** The podcast host with its feed, and the device's media info for its episodes. */
	static TestServer podcastHost(Services services, boolean holdEpisode1) throws IOException {
		// The feed is served at the path of the podcast's first track file, with the same feed
		// that PlaylistManagerTest parses.
		String feed = services.app.getResources().getStringArray(R.array.Podcast39541_track_files)[0];
		// The episode bodies are 3000 zero bytes; only their arrival is checked, not their
		// content.
		byte[] audio = new byte[3000];
		// the episodes, streamed or downloaded, are a minute long
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Only the request for Episode 1 can be held. That lets a download stay in progress until
		// release(), while Episode 2 always completes within a pump.
		return new TestServer().standFor(feed)
				.serve(URI.create(feed).getPath(), 200, "application/rss+xml", PlaylistManagerTest.FEED.getBytes("UTF-8"))
				.serve("/ep2.mp3", 200, "audio/mpeg", audio)
				.serve("/ep1.mp3", 200, "audio/mpeg", audio, holdEpisode1);
	}

	@Before
	public void setUp() throws IOException {
		// These broadcasts are the ones the tests count or await: the save, the load, and a
		// download in progress.
		services = new Services("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_SAVED",
				"com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_LOADED",
				"com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING");
		server = podcastHost(services, true);
		player = services.get(AudioService.class);
		cache = services.get(AudioCacheService.class);
		// Opening the screen here means every test starts with the feed already expanded and saved
		// once.
		screen = open();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private Podcast39541 open() {
		// setup() takes the activity through to resumed, and the pump then runs the playlist work
		// that the screen started.
		lifecycle = Robolectric.buildActivity(Podcast39541.class).setup();
		services.pump();
		return lifecycle.get();
	}

	private RecyclerView list() {
		return screen.findViewById(R.id.recycler);
	}

	private View row(int index) {
		return Services.row(screen, index);
	}

	private String status(int index) {
		return ((TextView) row(index).findViewById(R.id.status_text)).getText().toString();
	}

	private boolean contextMenu(int index, int title) {
		return contextMenu(index, title, true);
	}

	/** Picks an entry of a row's context menu; false when the menu has no such entry. */
	private boolean contextMenu(int index, int title, boolean pump) {
		// The menu is built for the given row and searched by title. The result is null when the
		// current state leaves that entry out.
		MenuItem item = Services.contextMenuItem(screen, row(index), title);
		if (item != null) {
			screen.onContextItemSelected(item);
			// The download and cancel steps skip the pump, so their service intents stay pending
			// until the test chooses to start them.
			if (pump) {
				services.pump();
			}
		}
		return item != null;
	}

	private void menu(int id) {
		assertTrue(shadowOf(screen).clickMenuItem(id));
		services.pump();
	}

	private void button(int id) {
		screen.findViewById(id).performClick();
		services.pump();
	}

	private ShadowMediaPlayer media() {
		// AudioService keeps its MediaPlayer in a private field named "player", which is read by
		// reflection to drive its shadow.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player"));
	}

	@Test
	public void opensWithTheFeedAndNextTimeWithItsSave() {
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals("Episode 2", ((TextView) row(0).findViewById(R.id.title_text)).getText().toString());
		assertEquals("Episode 1", ((TextView) row(1).findViewById(R.id.title_text)).getText().toString());
		// The first open expanded the feed and saved it once.
		assertEquals(1, services.sent("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_SAVED").size());
		MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
		// Once the expansion is done, no action view remains on the refresh item.
		assertNull(MenuItemCompat.getActionView(refresh));
		int requests = server.requests.get();

		// The second open loads the save: one PLAYLIST_LOADED is broadcast and the server request
		// count does not change.
		screen = open();
		assertEquals(1, services.sent("com.renratia.newsongssinhala.Podcast39541.PlaylistManager.broadcast.PLAYLIST_LOADED").size());
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals(requests, server.requests.get());
	}

	@Test
	public void refreshExpandsAgain() {
		int requests = server.requests.get();
		// Refresh always fetches the feed, even though a save exists, which is why exactly one
		// more request is expected.
		menu(R.id.refresh);
		assertEquals(requests + 1, server.requests.get());
		assertEquals(PlaylistStatus.SAVED, Podcast39541_PlaylistManager.loadStatus(screen));
		assertEquals(2, list().getAdapter().getItemCount());
	}

	@Test
	public void leavingTheListDuringARefreshKeepsTheNextEpisode() throws InterruptedException {
		button(R.id.play);
		int requests = server.requests.get();
		// The menu is clicked without a pump, so the EXPAND stays pending until startPending()
		// runs it.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
		// the manager has started on the feed when the list is left
		services.startPending();
		// Waits up to 500 × 10 ms for the feed request, so the screen is left while the expansion
		// is under way.
		for (int i = 0; i < 500 && server.requests.get() == requests; i++) {
			Thread.sleep(10);
		}
		lifecycle.pause().stop();
		services.pump();
		// Ending the first episode must move the player on to index 1 even though the list was
		// left during the refresh.
		media().invokeCompletionListener();
		services.pump();
		assertTrue(player.isPlaying());
		assertEquals(1, player.currentTrackIndex);
	}

	@Test
	public void theContextMenuPlaysPausesRewindsAndStops() {
		assertTrue(contextMenu(0, R.string.audio_context_menu_stream));
		assertTrue(player.isPlaying());
		assertEquals(EPISODE_2, player.getCurrentItem().uri);
		// The row of the playing episode is drawn with a bold title.
		assertEquals(android.graphics.Typeface.BOLD,
				((TextView) row(0).findViewById(R.id.title_text)).getTypeface().getStyle());

		// Rewinding from 5000 ms must reset both the player position and the progress stored in
		// the cache to 0.
		media().setCurrentPosition(5000);
		assertTrue(contextMenu(0, R.string.audio_context_menu_rewind));
		assertEquals(0, player.getCurrentPosition());
		assertEquals(0, cache.getItemProgress(EPISODE_2));
		assertTrue(contextMenu(0, R.string.audio_context_menu_pause));
		assertTrue(player.isPaused());
		assertTrue(contextMenu(0, R.string.audio_context_menu_stop));
		assertTrue(player.isStopped());
		// Once playback has stopped, the menu no longer offers Stop, so the helper returns false.
		assertFalse(contextMenu(0, R.string.audio_context_menu_stop));
	}

	@Test
	public void theContextMenuDownloadsCancelsAndDeletes() {
		// Episode 2 is not held, so its download ends within the helper's pump.
		assertTrue(contextMenu(0, R.string.audio_context_menu_download));
		assertTrue(cache.hasFile(EPISODE_2));
		assertEquals(screen.getString(R.string.status_downloaded), status(0));
		// The path is kept before the delete, so the file's removal from disk can be checked
		// afterwards.
		File file = new File(cache.getFilePath(EPISODE_2));
		assertTrue(contextMenu(0, R.string.audio_context_menu_delete));
		assertFalse(file.exists());
		assertEquals(screen.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());

		// the download of the second episode holds until the server is released
		assertTrue(contextMenu(1, R.string.audio_context_menu_download, false));
		services.startPending();
		// Blocks until the held download of Episode 1 has broadcast that it is downloading, so the
		// row is checked mid-download.
		services.await("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING");
		assertEquals(screen.getString(R.string.status_downloading), status(1));
		// The cancel is queued while the server still holds the response, and the server is
		// released only after it has started.
		assertTrue(contextMenu(1, R.string.audio_context_menu_cancel_download, false));
		services.startPending();
		server.release();
		services.pump();
		// The release lets the held request finish, but the cancelled download leaves no file and
		// the row shows cancelled.
		assertEquals(screen.getString(R.string.status_cancelled), status(1));
		assertFalse(cache.hasFile(EPISODE_1));

		// The server was released above, so this download completes, and playback uses the cached
		// copy.
		assertTrue(contextMenu(1, R.string.audio_context_menu_download_and_play));
		assertTrue(cache.hasFile(EPISODE_1));
		assertTrue(player.isPlaying());
		assertTrue(player.isCached());
		assertEquals(EPISODE_1, player.getCurrentItem().uri);
	}

	@Test
	public void aTapOpensTheEpisode() {
		row(1).performClick();
		Intent episode = shadowOf(screen).getNextStartedActivity();
		assertEquals(Podcast39541_Episode.class.getName(), episode.getComponent().getClassName());
		// The tapped row's index reaches the episode screen as the TRACK_INDEX extra, and the
		// playlist stays in place.
		assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
		assertEquals(2, Podcast39541_PlaylistManager.getCurrentPlaylist().size());
	}

	@Test
	public void theOptionsMenu() {
		// Nothing has played yet, so going to the current track shows a toast instead of opening a
		// screen.
		menu(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
		contextMenu(1, R.string.audio_context_menu_stream);
		menu(R.id.goto_current_track);
		assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));

		// Each repeat entry sets the mode on the player's playlist, and the last one chosen is
		// stored under REPEAT_MODE in the shared preferences.
		menu(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_single);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		menu(R.id.repeat_mode_off);
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
		assertEquals("OFF", screen.getSharedPreferences("com.renratia.newsongssinhala.SoundBoardActivity", 0)
				.getString("REPEAT_MODE", null));

		menu(R.id.share);
		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The shared text is "Listening to", then the current item's title, then its URI.
		assertEquals("Listening to Episode 1 " + EPISODE_1, share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.stop);
		assertTrue(player.isStopped());
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theControlButtons() {
		button(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(0, player.currentTrackIndex);
		button(R.id.next);
		assertEquals(1, player.currentTrackIndex);
		button(R.id.prev);
		assertEquals(0, player.currentTrackIndex);
		button(R.id.pause);
		assertTrue(player.isPaused());
		button(R.id.stop);
		assertTrue(player.isStopped());
		// Starting from OFF, the repeat button cycles through ONE_TRACK, ALL_TRACKS and back to
		// OFF, with a toast for the single-track mode.
		button(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getPlaylist().repeatMode);
		assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		button(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
		button(R.id.indicator_repeat);
		assertEquals(Playlist.RepeatMode.OFF, player.getPlaylist().repeatMode);
	}

	@Test
	public void theCacheSyncForgetsAFileThatIsGone() {
		// The cache entry claims a downloaded file that was never written to disk.
		cache.setItemFlag(EPISODE_2, true);
		cache.setStatus(EPISODE_2, CacheItem.CacheStatus.DOWNLOADED);
		// broadcastLoaded is private, so it is called by reflection with the cache file's name to
		// run the sync that follows a load.
		ReflectionHelpers.callInstanceMethod(cache, "broadcastLoaded",
				ReflectionHelpers.ClassParameter.from(String.class, "audio_cache.dat"));
		services.pump();
		// With no file on disk, the sync clears the entry's local copy.
		assertFalse(cache.getItem(EPISODE_2).hasLocalCopy);
	}

	@Test
	public void aPlaybackErrorShowsItsMessage() {
		// The shadow player throws this IOException when Episode 1 is set as its data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE_1), new IOException("No such episode"));
		contextMenu(1, R.string.audio_context_menu_stream);
		// The error's message takes the place of the track title in the player bar.
		assertEquals("No such episode", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
	}
}
