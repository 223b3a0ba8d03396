/*
 * Robolectric tests of the episode screen as opened from the podcast list, against the podcast
 * host from PodcastScreenTest, using the real AudioService and AudioCacheService. They check the
 * fields shown, streaming with position tracking and seeking, and the DEFAULT_PLAY_MODE preference
 * that downloads before playing. They also cover the menu's download, cancel, delete, rewind,
 * share, stop and navigation actions, following the service to the next track, and how download
 * errors reach the toast and the status text. In the list, index 0 is Episode 2 and index 1 is
 * Episode 1.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {
	private TestServer server;
	private Services services;
	private AudioService player;
	private AudioCacheService cache;
	private ActivityController<Podcast39541_Episode> episodeScreen;
	private Podcast39541_Episode episode;

	@Before
	public void setUp() throws Exception {
		// Only DOWNLOADING is recorded, because it is the one broadcast that await() waits for.
		services = new Services("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING");
		server = PodcastScreenTest.podcastHost(services, true);
		player = services.get(AudioService.class);
		cache = services.get(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.close();
	}

	/**
	 * Opens the list, then the episode at the index as a tap on its row does; the screens that
	 * these cover stop.
	 */
	private void open(int index) {
		// The previous episode screen is paused and stopped first, as happens when a new screen
		// covers it.
		if (episodeScreen != null) {
			episodeScreen.pause().stop();
		}
		ActivityController<Podcast39541> list = Robolectric.buildActivity(Podcast39541.class).setup();
		services.pump();
		list.get().openEpisode(index);
		list.pause().stop();
		services.pump();
		// The episode screen is built from the intent the list actually started, so its extras are
		// those a tap would send.
		episodeScreen = Robolectric.buildActivity(Podcast39541_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
		episode = episodeScreen.get();
		services.pump();
	}

	private String text(int id) {
		return ((TextView) episode.findViewById(id)).getText().toString();
	}

	private void click(int id) {
		episode.findViewById(id).performClick();
		// Pumping after each click lets the service work the click starts finish before the
		// assertions run.
		services.pump();
	}

	private void menu(int id) {
		shadowOf(episode).clickMenuItem(id);
		services.pump();
	}

	private void playMode(String mode) {
		// commit() writes synchronously, so the screen reads the new mode when it opens.
		PreferenceManager.getDefaultSharedPreferences(services.app).edit().putString("DEFAULT_PLAY_MODE", mode).commit();
	}

	@Test
	public void showsTheEpisodeOpenedFromTheList() {
		open(1);
		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("The first", text(R.id.description_text));
		// Index 1 is shown as one-based position "2" of the two episodes.
		assertEquals("2 of 2", text(R.id.track_text));
		assertEquals("1:35", text(R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertFalse(text(R.id.date_text).isEmpty());
		// with no ad shown, the player sits at the bottom, below the header
		View player = episode.findViewById(R.id.player);
		assertTrue(player.getTop() > episode.findViewById(R.id.episode_header).getBottom());
		assertEquals(((View) player.getParent()).getHeight(), player.getBottom());
	}

	@Test
	public void streamsPausesAndFollowsThePosition() {
		open(1);
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertEquals(PodcastScreenTest.EPISODE_1, player.getCurrentItem().uri);
		assertEquals(View.VISIBLE, episode.findViewById(R.id.pause).getVisibility());

		// The shadow player jumps to 30000 ms. Advancing the main looper by one second lets the
		// screen's periodic updates run, so the seek bar shows at least 30000 and less than 35000,
		// and the cache stores that progress.
		shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).setCurrentPosition(30000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		SeekBar seekBar = episode.findViewById(R.id.seekbar);
		int position = seekBar.getProgress();
		assertTrue(position >= 30000 && position < 35000);
		assertEquals(FormatUtils.formatTime(position), text(R.id.time_current));
		assertTrue(cache.getItemProgress(PodcastScreenTest.EPISODE_1) >= 30000);

		// A user seek to 45000, with fromUser true, moves the player there and stores exactly
		// 45000 as the cache progress.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 45000, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player.getCurrentPosition() >= 45000 && player.getCurrentPosition() < 50000);
		assertEquals(45000, cache.getItemProgress(PodcastScreenTest.EPISODE_1));

		click(R.id.pause);
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void inDownloadModeThePlayButtonDownloadsFirst() {
		playMode("DOWNLOAD");
		open(0);
		// In DOWNLOAD mode the first press only downloads Episode 2. The second press plays it
		// from the cached file.
		click(R.id.play);
		assertFalse(player.isPlaying());
		assertTrue(cache.hasFile(PodcastScreenTest.EPISODE_2));
		assertEquals(episode.getString(R.string.status_downloaded), text(R.id.status_text));
		click(R.id.play);
		assertTrue(player.isPlaying());
		assertTrue(player.isCached());
	}

	@Test
	public void theMenuDownloadsCancelsAndDeletes() {
		open(0);
		// The download runs to its end during the pump. Afterwards the menu shows delete and hides
		// download.
		menu(R.id.download);
		File file = new File(cache.getFilePath(PodcastScreenTest.EPISODE_2));
		assertTrue(file.exists());
		assertEquals(episode.getString(R.string.status_downloaded), text(R.id.status_text));
		assertEquals(View.GONE, episode.findViewById(R.id.download_progress).getVisibility());
		Menu options = ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu();
		assertTrue(options.findItem(R.id.delete).isVisible());
		assertFalse(options.findItem(R.id.download).isVisible());
		menu(R.id.delete);
		assertFalse(file.exists());
		assertEquals(episode.getString(R.string.status_deleted), text(R.id.status_text));

		open(1);
		// No pump here: the download is only started and held, so the status can be read as
		// downloading before the cancel, the release and the final pump.
		shadowOf(episode).clickMenuItem(R.id.download);
		services.startPending();
		services.await("com.renratia.newsongssinhala.AudioCache.broadcast.DOWNLOADING");
		assertEquals(episode.getString(R.string.status_downloading), text(R.id.status_text));
		shadowOf(episode).clickMenuItem(R.id.cancel_download);
		services.startPending();
		server.release();
		services.pump();
		assertEquals(episode.getString(R.string.status_cancelled), text(R.id.status_text));
		assertFalse(cache.hasFile(PodcastScreenTest.EPISODE_1));
	}

	@Test
	public void theMenuRewindsStopsSharesAndGoesToTheCurrentTrack() {
		open(0);
		click(R.id.play);
		shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "player")).setCurrentPosition(20000);
		// Rewind returns to 0 from 20000 and also resets the cached progress to 0.
		menu(R.id.rewind);
		// the player goes on from the start (a few milliseconds pass while the test runs)
		assertTrue(player.getCurrentPosition() < 1000);
		assertEquals(0, cache.getItemProgress(PodcastScreenTest.EPISODE_2));

		menu(R.id.share);
		Intent share = shadowOf(episode).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		// The share text begins with "Listening to" and the title, author and podcast name, and
		// ends with the episode URI.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to Episode 2 (Kasun, Sinhala Hits, "));
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(") " + PodcastScreenTest.EPISODE_2));

		open(1);
		// While Episode 2 plays, going to the current track from Episode 1's screen shows Episode
		// 2.
		menu(R.id.goto_current_track);
		assertEquals("Episode 2", text(R.id.title_text));
		menu(R.id.stop);
		assertTrue(player.isStopped());
		menu(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void followsTheServiceToTheNextTrack() {
		open(0);
		click(R.id.play);
		// The next action goes straight to the service; the screen must follow it to Episode 1,
		// shown as "2 of 2".
		services.start(new Intent(player.getNextAction(), null, services.app, AudioService.class));
		services.pump();
		assertEquals("Episode 1", text(R.id.title_text));
		assertEquals("2 of 2", text(R.id.track_text));
	}

	@Test
	public void downloadErrorsReachTheStatus() {
		playMode("DOWNLOAD");
		open(0);
		// With external storage removed, a download-mode play reports the storage error by toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		click(R.id.play);
		assertEquals(episode.getString(R.string.error_external_storage_not_available), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Serving /ep2.mp3 as 404 makes the download fail, and the status shows the HTTP message.
		server.serve("/ep2.mp3", 404, "audio/mpeg", new byte[0]);
		click(R.id.play);
		assertEquals("Error: HTTP 404 Not Found", text(R.id.status_text));
	}
}
