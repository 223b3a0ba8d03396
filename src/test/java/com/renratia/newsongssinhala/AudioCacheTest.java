/*
 * Robolectric tests of the audio cache service and the file downloader, driven by intents against
 * a local TestServer. The server serves a normal file, a file whose body waits for release(), an
 * HTML page and a 404. Commands are sent as intents, and results are checked through the
 * broadcasts recorded by Services, the cache's status and progress, and the files on disk.
 * AudioCacheMap's capacity eviction is also tested directly.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
	/**
	 * Prefixes that action, broadcast and extra names are built from by concatenation.
	 */
	private static final String CACHE = "com.renratia.newsongssinhala.AudioCache.";
	private static final String EXTRA = "com.renratia.newsongssinhala.extra.";
	/**
	 * 5000 bytes, filled with 7 in setUp; downloaded file lengths are compared with this length.
	 */
	private final byte[] audio = new byte[5000];
	private TestServer server;
	private Services services;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(audio, (byte) 7);
		// Only /held.mp3 passes true. The cancel tests call server.release() so its download can
		// end, which keeps the download in progress until then.
		server = new TestServer()
				.serve("/episode.mp3", 200, "audio/mpeg", audio)
				.serve("/held.mp3", 200, "audio/mpeg", audio, true)
				.serve("/page.mp3", 200, "text/html; charset=utf-8", "<html></html>".getBytes())
				.serve("/missing.mp3", 404, "audio/mpeg", new byte[0]);
		// These are the broadcast actions the tests later read with sent() or await().
		services = new Services(CACHE + "broadcast.DOWNLOADING", CACHE + "broadcast.DOWNLOADED",
				CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED", CACHE + "broadcast.ERROR",
				CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED",
				FileDownloader.ACTION_CANCELLED, FileDownloader.ACTION_DOWNLOADED, FileDownloader.ACTION_ERROR);
		cache = services.get(AudioCacheService.class);
		cache.selectFile("audio_cache.dat");
		// Lets selectFile's work finish. The clear then drops its broadcasts, so each test's
		// get(0) is its own broadcast.
		services.pump();
		services.broadcasts.clear();
	}

	@After
	public void tearDown() {
		server.close();
	}

	private void command(String action, String uri) {
		// An explicit intent whose action is the cache prefix plus a command name, with the source
		// in FROM_URI.
		services.start(new Intent(CACHE + "action." + action, null, services.app, AudioCacheService.class)
				.putExtra(EXTRA + "FROM_URI", uri));
	}

	@Test
	public void downloadThenDelete() {
		String uri = server.url("/episode.mp3");
		command("DOWNLOAD", uri);
		services.pump();

		File file = new File(cache.getFilePath(uri));
		assertTrue(file.exists());
		assertEquals(audio.length, file.length());
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
		assertTrue(cache.hasFile(uri));
		// The DOWNLOADED broadcast names its source in FROM_URI.
		assertEquals(uri, services.sent(CACHE + "broadcast.DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));

		command("DELETE", uri);
		services.pump();
		assertFalse(file.exists());
		assertFalse(cache.hasFile(uri));
		// DELETED reports the removed file's path under TO_PATH, not the URI.
		assertEquals(file.getPath(), services.sent(CACHE + "broadcast.DELETED").get(0).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void savedIndexLoadsAgain() {
		String uri = server.url("/episode.mp3");
		// Progress 4200 and PAUSED are set directly, so the reload must restore both values
		// exactly.
		cache.setItem(uri, 4200, CacheItem.CacheStatus.PAUSED);
		services.start(new Intent(CACHE + "action.SAVE_CACHE", null, services.app, AudioCacheService.class)
				.putExtra(EXTRA + "FILENAME", "saved.dat"));
		services.pump();
		assertEquals("saved.dat", services.sent(CACHE + "broadcast.SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));

		// a new process: nothing is registered any more, and the index comes from its file
		services = new Services(CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR");
		AudioCacheService next = services.get(AudioCacheService.class);
		next.selectFile("saved.dat");
		services.pump();
		assertEquals(1, services.sent(CACHE + "broadcast.LOADED").size());
		assertEquals(CacheItem.CacheStatus.PAUSED, next.getStatus(uri));
		assertEquals(4200, next.getItemProgress(uri));

		// Loading a file that does not exist records notfound_never.dat=true in the
		// "AudioCacheService" preferences. The second loadCache then starts no service, so a
		// known-missing file is not tried again.
		next.loadCache("never.dat");
		services.pump();
		assertTrue(services.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_never.dat", false));
		next.loadCache("never.dat");
		assertNull(services.shadowApp.getNextStartedService());
	}

	@Test
	public void unacceptableAnswersEndInErrorWithTheirMessage() {
		// An HTML content type and a 404 status must both end in ERROR. Each ERROR broadcast
		// carries the URI in FILE and a non-empty message, and no file is left behind.
		for (String path : new String[]{"/page.mp3", "/missing.mp3"}) {
			String uri = server.url(path);
			command("DOWNLOAD", uri);
			services.pump();
			assertEquals(CacheItem.CacheStatus.ERROR, cache.getStatus(uri));
			Intent error = services.sent(CACHE + "broadcast.ERROR").get(0);
			assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
			assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").length() > 0);
			assertFalse(new File(cache.getFilePath(uri)).exists());
			// Clearing here makes get(0) in the next pass that path's own error.
			services.broadcasts.clear();
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		String uri = server.url("/held.mp3");
		command("DOWNLOAD", uri);
		// The download is only started, not run to its end, so the held body keeps it in
		// DOWNLOADING while the cancel arrives.
		services.startPending();
		// the downloader's thread has started the request and holds in the body
		services.await(CACHE + "broadcast.DOWNLOADING");
		assertEquals(CacheItem.CacheStatus.DOWNLOADING, cache.getStatus(uri));
		cache.cancelDownload(uri);
		services.startPending();
		// The body is released only after the cancel is sent, so the downloader meets the cancel
		// mid-transfer.
		server.release();
		services.pump();

		assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri));
		assertFalse(services.sent("com.renratia.newsongssinhala.FileDownloader.broadcast.CANCELLED").isEmpty());
		assertFalse(new File(cache.getFilePath(uri)).exists());
		// Both the final file and the temporary file must be gone.
		assertFalse(new File(cache.getTempPath(uri)).exists());
	}

	@Test
	public void aCancelOfAnotherFileLeavesTheRunningDownload() {
		String uri = server.url("/held.mp3");
		command("DOWNLOAD", uri);
		services.startPending();
		services.await(CACHE + "broadcast.DOWNLOADING");
		// The cancel goes straight to FileDownloader for a different URI. The running download
		// must still finish as DOWNLOADED, with no CANCELLED or ERROR broadcast.
		services.start(new Intent(FileDownloader.ACTION_CANCEL, null, services.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", server.url("/episode.mp3")));
		server.release();
		services.pump();
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getStatus(uri));
		assertTrue(services.sent(FileDownloader.ACTION_CANCELLED).isEmpty());
		assertTrue(services.sent(FileDownloader.ACTION_ERROR).isEmpty());
	}

	@Test
	public void aDownloadIntoAFolderIsNamedAfterItsSource() {
		File folder = new File(services.app.getFilesDir(), "episodes");
		folder.mkdirs();
		// An intent with no action, whose TO_PATH is a directory. The file must be named after the
		// last segment of the source, here "episode.mp3".
		services.start(new Intent(services.app, FileDownloader.class)
				.putExtra(EXTRA + "FROM_URI", server.url("/episode.mp3")).putExtra(EXTRA + "TO_PATH", folder.getPath()));
		services.pump();
		File file = new File(folder, "episode.mp3");
		assertEquals(file.getPath(), services.sent(FileDownloader.ACTION_DOWNLOADED).get(0).getStringExtra(EXTRA + "TO_PATH"));
		assertEquals(audio.length, file.length());
	}

	@Test
	public void aCachedFileIsNotFetchedAgain() {
		String uri = server.url("/episode.mp3");
		command("DOWNLOAD", uri);
		services.pump();
		// Snapshot of the request count. The second DOWNLOAD must add no request and must answer
		// ALREADY_IN_CACHE with status READY.
		int requests = server.requests.get();

		command("DOWNLOAD", uri);
		services.pump();
		assertEquals(requests, server.requests.get());
		assertEquals(uri, services.sent(CACHE + "broadcast.ALREADY_IN_CACHE").get(0).getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.CacheStatus.READY, cache.getStatus(uri));
		// no download started, so no download notification stays
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void capacityEvictsTheOldestEntryAndItsFile() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2. The listener records key, path and success for each eviction.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + path + " " + success));
		File file = File.createTempFile("first", ".mp3");
		map.setFilePath("first", file.getPath());
		map.setDownloaded("first", true);
		// "second" has only a status and no file.
		map.setStatus("second", CacheItem.CacheStatus.READY);
		assertTrue(deleted.isEmpty());

		// A third key exceeds the capacity of 2, so the oldest key, "first", is evicted, its file
		// is deleted and the listener receives true.
		map.setStatus("third", CacheItem.CacheStatus.READY);
		assertFalse(map.contains("first"));
		assertTrue(map.contains("second") && map.contains("third"));
		assertFalse(file.exists());
		assertEquals(Arrays.asList("first " + file.getPath() + " true"), deleted);
	}
}
