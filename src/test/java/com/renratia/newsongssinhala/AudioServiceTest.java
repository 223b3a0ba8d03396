/*
 * Robolectric tests of AudioService using a three-track playlist whose URIs ShadowMediaPlayer
 * knows as playable media. Intents carrying a track index drive play, pause, stop, next and
 * previous. The service's private MediaPlayer is read by reflection to check which source it was
 * given: the stream URI, or a cached file registered under audio_cache.dat. Further tests cover
 * the repeat modes at the end of the last track, and a play request that names another playlist,
 * which loads it first.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String EXTRA = "com.renratia.newsongssinhala.extra.";
	private Services services;
	private AudioService service;
	private Playlist playlist;

	/**
	 * Builds a playlist with URIs of the form id plus index, for example "songs1.mp3" for id
	 * "songs" and index 1. Each URI is registered as 60000 ms media with no preparation delay, so
	 * the shadow player can play it.
	 */
	static Playlist playlist(String id, int size) {
		List<AudioItem> items = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			String uri = "http://localhost:8177/" + id + i + ".mp3";
			items.add(new AudioItem(uri, "Track " + i, AudioItem.TrackType.REMOTE));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		Playlist playlist = new Playlist(items);
		playlist.id = id;
		return playlist;
	}

	@Before
	public void setUp() {
		services = new Services("com.renratia.newsongssinhala.broadcast.STATE_CHANGED");
		service = services.get(AudioService.class);
		playlist = playlist("songs", 3);
		service.setPlaylist(playlist);
	}

	private void send(String action, int index) {
		// Commands that take no track pass -1 as TRACK_INDEX.
		services.start(new Intent(action, null, services.app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", index));
		services.pump();
	}

	private ShadowMediaPlayer player() {
		// Reads the private field named "player" by reflection, so renaming that field breaks
		// these tests.
		return shadowOf((MediaPlayer) ReflectionHelpers.getField(service, "player"));
	}

	@Test
	public void playPauseAndStop() {
		send(service.getPlayAction(), 1);
		assertTrue(service.isPlaying());
		assertEquals(1, service.currentTrackIndex);
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(DataSource.toDataSource("http://localhost:8177/songs1.mp3"), player().getDataSource());
		assertTrue(service.isStreaming());
		// Index 1 is the second STATE_CHANGED broadcast, which must report "Playing" along with
		// the current item.
		Intent changed = services.sent("com.renratia.newsongssinhala.broadcast.STATE_CHANGED").get(1);
		assertEquals("Playing", changed.getStringExtra(EXTRA + "STATE"));
		assertEquals("Track 1", ((AudioItem) changed.getParcelableExtra(EXTRA + "CURRENT_ITEM")).title);

		send(service.getPauseAction(), -1);
		assertTrue(service.isPaused());
		// A pause is also recorded in the playlist's state.
		assertEquals(AudioService.PlaybackState.Paused, playlist.state);
		send(service.getStopAction(), -1);
		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
	}

	@Test
	public void theEndOfTheLastTrackFollowsTheRepeatMode() {
		// Indexed by mode ordinal. -1 means playback stopped after the last track completed.
		int[] next = new int[3];
		for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
			service.setRepeatMode(mode);
			send(service.getPlayAction(), 2);
			player().invokeCompletionListener();
			services.pump();
			next[mode.ordinal()] = service.isPlaying() ? service.currentTrackIndex : -1;
		}
		// After track 2, the last track: OFF stops, ONE_TRACK replays 2 and ALL_TRACKS wraps to 0.
		assertEquals(-1, next[Playlist.RepeatMode.OFF.ordinal()]);
		assertEquals(2, next[Playlist.RepeatMode.ONE_TRACK.ordinal()]);
		assertEquals(0, next[Playlist.RepeatMode.ALL_TRACKS.ordinal()]);

		// With the repeat mode left over from the loop, next from the last track wraps to 0 and
		// previous from 0 wraps back to 2.
		send(service.getPlayAction(), 2);
		send(service.getNextAction(), -1);
		assertEquals(0, service.currentTrackIndex);
		send(service.getPreviousAction(), -1);
		assertEquals(2, service.currentTrackIndex);
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws Exception {
		File file = File.createTempFile("songs0", ".mp3");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Capacity 10 with no eviction listener. It is registered under audio_cache.dat, the name
		// the service looks it up by.
		AudioCacheMap cache = new AudioCacheMap(10, null);
		cache.setFilePath(playlist.getItemUri(0), file.getPath());
		cache.setDownloaded(playlist.getItemUri(0), true);
		AudioCacheService.registerCache("audio_cache.dat", cache);

		send(service.getPlayAction(), 0);
		assertEquals(DataSource.toDataSource(file.getPath()), player().getDataSource());
		assertTrue(service.isCached());
		assertFalse(service.isStreaming());
		// Turning the cache off makes the same track stream from its URI again.
		service.setUseCache(false);
		send(service.getPlayAction(), 0);
		assertEquals(DataSource.toDataSource(playlist.getItemUri(0)), player().getDataSource());
		assertTrue(service.isStreaming());
	}

	@Test
	public void aPlayForAnotherPlaylistLoadsItFirst() throws Exception {
		Playlist saved = playlist("saved", 2);
		// The playlist is stored as saved.json. The play intent names PLAYLIST_ID "saved", which
		// differs from the current "songs", and carries a PendingIntent that loads it, so the
		// service must load that playlist before playing index 1.
		new Playlist.PlaylistStore(saved).save(services.app, "saved.json");
		services.start(new Intent(service.getPlayAction(), null, services.app, AudioService.class)
				.putExtra(EXTRA + "TRACK_INDEX", 1)
				.putExtra(EXTRA + "PLAYLIST_ID", "saved")
				.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(services.app, 1,
						Podcast39541_PlaylistManager.createLoadIntent(services.app, "saved.json"), 0)));
		services.pump();
		assertEquals("saved", service.getPlaylist().id);
		assertTrue(service.isPlaying());
		assertEquals("http://localhost:8177/saved1.mp3", service.getCurrentItem().uri);
	}
}
