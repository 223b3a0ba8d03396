/*
 * Drives the playlist managers as services under Robolectric, against a local test server that
 * stands in for the hosts named in the app's resources. Each test serves a feed or a PLS file,
 * starts a manager with an intent, runs the queued work with services.pump(), and then checks two
 * things: the broadcasts recorded since the last check, and the playlist the manager holds. The
 * podcast tests depend on an order of calls: the expansion saves the playlist, and a later LOAD
 * intent reads that save back. A last test checks date parsing and time formatting on their own.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Three items, where the middle one has no enclosure. The expansion must drop that item, which
	 * leaves two episodes in feed order (Episode 2 first). The channel title must become every
	 * episode's album.
	 */
	static final String FEED = "<?xml version=\"1.0\"?>"
			+ "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
			+ "<title>Sinhala Hits</title>"
			+ "<item><title>Episode 2</title><description>The second</description>"
			+ "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate><itunes:author>Kasun</itunes:author>"
			+ "<itunes:duration>1:02:03</itunes:duration>"
			+ "<enclosure url=\"http://localhost:8177/ep2.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>"
			+ "<item><title>A note without audio</title></item>"
			+ "<item><title>Episode 1</title><description>The first</description>"
			+ "<pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate><itunes:duration>95</itunes:duration>"
			+ "<enclosure url=\"http://localhost:8177/ep1.mp3\" type=\"audio/mpeg\" length=\"100\"/></item>"
			+ "</channel></rss>";
	/**
	 * Every action and broadcast name is one of these prefixes followed by "action." or
	 * "broadcast." and a name, and every intent extra is named EXTRA plus its key.
	 */
	static final String PODCAST = "com.renratia.newsongssinhala.Podcast39541.PlaylistManager.";
	static final String RADIO = "com.renratia.newsongssinhala.Shoutcastradio_1602900325_406e579f4a.PlaylistManager.";
	static final String EXTRA = "com.renratia.newsongssinhala.PlaylistManager.extra.";
	private Services services;
	private TestServer server;

	/**
	 * hold is passed through to the server for the feed's path; the cancel test sets it so that
	 * the feed request waits until server.release().
	 */
	private void open(String feedType, String feed, boolean hold) throws Exception {
		services = new Services(PODCAST + "broadcast.PLAYLIST_LOADED", PODCAST + "broadcast.PLAYLIST_NOT_LOADED",
				PODCAST + "broadcast.PLAYLIST_EXPANDED", PODCAST + "broadcast.PLAYLIST_SAVED", PODCAST + "broadcast.ERROR",
				RADIO + "broadcast.PLAYLIST_EXPANDED");
		// The feed address is the first entry of the podcast's track files array, so the server
		// answers at that URL's path with the given content type and body.
		String url = services.app.getResources().getStringArray(R.array.Podcast39541_track_files)[0];
		server = new TestServer().standFor(url).serve(URI.create(url).getPath(), 200, feedType, feed.getBytes("UTF-8"), hold);
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.close();
		}
	}

	/** As Podcast39541 asks for an expansion: a playlist with the settings only, then EXPAND. */
	private void expand() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(services.app);
		expander.id = "Podcast39541/podcast_playlist_1";
		expander.activityClassName = "com.renratia.newsongssinhala.Podcast39541_Episode";
		// The manager is handed a playlist that holds only the id and the episode screen's class,
		// through setCurrentPlaylist, before the EXPAND intent starts it.
		Podcast39541_PlaylistManager.setCurrentPlaylist(expander.build());
		services.start(new Intent(PODCAST + "action.EXPAND", null, services.app, Podcast39541_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast39541_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast39541_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast39541_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast39541_track_types)
				.putExtra(EXTRA + "FILENAME", "Podcast39541_playlist.json")
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * Reduces each recorded broadcast to the last segment of its action, plus its STATUS extra if
	 * it has one, so "...broadcast.PLAYLIST_NOT_LOADED" with status STALE becomes
	 * "PLAYLIST_NOT_LOADED STALE".
	 */
	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : services.broadcasts) {
			String status = intent.getStringExtra(EXTRA + "STATUS");
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
		}
		// Clearing the record makes each assertion see only the broadcasts sent since the previous
		// call.
		services.broadcasts.clear();
		return actions;
	}

	@Test
	public void expandsTheFeedSavesItAndLoadsTheSave() throws Exception {
		open("application/rss+xml", FEED, false);
		expand();
		services.pump();
		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), actions());
		Playlist expanded = Podcast39541_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, expanded.size());
		AudioItem item = expanded.getItem(0);
		assertEquals("http://localhost:8177/ep2.mp3", item.uri);
		assertEquals("Episode 2", item.title);
		assertEquals("The second", item.description);
		assertEquals("Tue, 15 Dec 2026 10:00:00 +0000", item.dateText);
		assertEquals("Kasun", item.artist);
		assertEquals("Sinhala Hits", item.album);
		// "1:02:03" is read as hours, minutes and seconds: 1×3600 + 2×60 + 3 = 3723. The bare "95"
		// of the other episode stays 95 seconds.
		assertEquals(3723, item.duration);
		assertEquals(95, expanded.getItem(1).duration);
		assertEquals(AudioItem.TrackType.REMOTE, item.trackType);
		// Only the simple name of the activityClassName given to the expander is kept.
		assertEquals("Podcast39541_Episode", expanded.classSimpleName);

		// Clearing the current playlist ensures that whatever is there after the LOAD came from
		// the saved file.
		Podcast39541_PlaylistManager.setCurrentPlaylist(null);
		services.start(Podcast39541_PlaylistManager.createLoadIntent(services.app, "Podcast39541_playlist.json"));
		services.pump();
		assertEquals(List.of("PLAYLIST_LOADED"), actions());
		assertEquals(PlaylistStatus.FRESH, Podcast39541_PlaylistManager.loadStatus(services.app));
		// The second item's album is checked on its own below, which shows that the channel-level
		// album also survives the save and reload.
		assertTrue(Podcast39541_PlaylistManager.getCurrentPlaylist().matches(expanded));
		assertEquals("Sinhala Hits", Podcast39541_PlaylistManager.getCurrentPlaylist().getItem(1).album);

		// a save older than the age the screen accepts is stale
		Thread.sleep(20);
		// After the 20 ms sleep the save is at least 20 ms old. That is past the 10 ms maximum
		// age, so the load is refused as STALE rather than reloaded.
		services.start(Podcast39541_PlaylistManager.createLoadIntent(services.app, "Podcast39541_playlist.json")
				.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		services.pump();
		assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"), actions());
	}

	@Test
	public void aMissingSaveIsNotFound() throws Exception {
		open("application/rss+xml", FEED, false);
		// No expansion ran in this test, so this file name has no save behind it.
		services.start(Podcast39541_PlaylistManager.createLoadIntent(services.app, "never_saved.json"));
		services.pump();
		assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), actions());
	}

	@Test
	public void aPageThatIsNotAFeedFailsTheExpansion() throws Exception {
		// The server answers with an HTML page, so the expansion cannot read a feed from it and
		// reports ERROR_EXPANDING in place of PLAYLIST_EXPANDED.
		open("text/html", "<html><body>Not here</body></html>", false);
		expand();
		services.pump();
		assertEquals(List.of("ERROR ERROR_EXPANDING"), actions());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// The XML comment lengthens the body but keeps the feed valid, and the held response keeps
		// the request open while the cancel is sent.
		open("application/rss+xml", FEED + "<!--" + "x".repeat(2000) + "-->", true);
		expand();
		// Waits, for at most 500 × 10 ms, until the server has seen the feed request, so that
		// CANCEL reaches a running expansion.
		for (int i = 0; i < 500 && server.requests.get() == 0; i++) {
			Thread.sleep(10);
		}
		services.start(new Intent(PODCAST + "action.CANCEL", null, services.app, Podcast39541_PlaylistManager.class));
		// The server is released only after CANCEL is queued, so the pump finds the expansion
		// cancelled and broadcasts CANCELLED_EXPANDING with no PLAYLIST_EXPANDED.
		server.release();
		services.pump();
		assertEquals(List.of("ERROR CANCELLED_EXPANDING"), actions());
	}

	@Test
	public void theRadioManagerExpandsAPlsIntoItsStreams() throws Exception {
		open("application/rss+xml", FEED, false);
		String url = services.app.getResources().getStringArray(R.array.Shoutcastradio_1602900325_406e579f4a_track_files)[0];
		// The radio manager's PLS lives on the same test server, at the path of the first radio
		// track file.
		server.serve(URI.create(url).getPath(), 200, "audio/x-scpls",
				("[playlist]\nNumberOfEntries=2\nFile1=http://localhost:8177/stream\nTitle1=(#1) Sinhala\n"
						+ "File2=http://localhost:8177/stream?backup=1\nLength2=-1\nVersion=2\n").getBytes());
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(services.app);
		expander.id = "Shoutcastradio_1602900325_406e579f4a/radio_playlist_1";
		Shoutcastradio_1602900325_406e579f4a_PlaylistManager.setCurrentPlaylist(expander.build());
		services.start(new Intent(RADIO + "action.EXPAND", null, services.app, Shoutcastradio_1602900325_406e579f4a_PlaylistManager.class)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Shoutcastradio_1602900325_406e579f4a_track_types));
		services.pump();
		assertEquals(List.of("PLAYLIST_EXPANDED"), actions());
		Playlist stations = Shoutcastradio_1602900325_406e579f4a_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, stations.size());
		assertEquals("http://localhost:8177/stream?backup=1", stations.getItem(1).uri);
		// The second entry has no Title line, yet its title is "Sinhala Radio", so the station
		// title comes from somewhere other than the entry's own Title line.
		assertEquals("Sinhala Radio", stations.getItem(1).title);
		assertTrue(stations.getItem(0).trackType.isLiveStream());
	}

	@Test
	public void datesAndTimes() {
		// All four forms name the same instant. The last one is 12:00 at an offset of +02:00,
		// which is 10:00 in UTC, the same time the first three give.
		assertEquals(1765792800000L, DateParser.parse("Mon, 15 Dec 2025 10:00:00 +0000").getTime());
		assertEquals(1765792800000L, DateParser.parse("Mon, 15 Dec 2025 10:00:00 GMT").getTime());
		assertEquals(1765792800000L, DateParser.parse("2025-12-15T10:00:00Z").getTime());
		assertEquals(1765792800000L, DateParser.parse("2025-12-15T12:00:00.000+02:00").getTime());
		// Text in none of the accepted forms, and null, both give null rather than throwing.
		assertNull(DateParser.parse("last Tuesday"));
		assertNull(DateParser.parse(null));

		// formatTime takes milliseconds and drops the fraction: 999 ms is 0 s, and 65000 ms is 65
		// s, shown as "1:05".
		assertEquals("0:00", FormatUtils.formatTime(999));
		assertEquals("1:05", FormatUtils.formatTime(65000));
		// formatDuration takes seconds and adds an hour field only from 3600 up.
		assertEquals("59:59", FormatUtils.formatDuration(3599));
		assertEquals("1:00:00", FormatUtils.formatDuration(3600));
		// Integer.MAX_VALUE bytes / 1024 is 2097151.999, which is truncated to 2097151.
		assertEquals(2097151, FormatUtils.toKilobytes(2147483648L - 1));
	}
}
